/*
 * Shows the leaderboard: the current member's GPA, class count, total score and rank in a header,
 * with up to 100 ranked members in a list. onCreateView applies the saved language, starts a
 * HandlerThread that onDestroyView quits, records the previous page, fills the header from the
 * static Member fields and the Rank.rankingMap entry "99999", then builds the list. The list
 * adapter reads Rank.rankingMap by five-digit zero-padded rank keys. onDestroy asks AQuery to
 * clean its cache when the activity is the task root.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Profile;
import valrilio.horizons.objects.Rank;

public class RankingFragment extends Fragment {

    private JSONObject jsonObject1 = new JSONObject();
    private Dialog daloading;

    private AQuery aq;

    private int folderId = 0;
    private final int GOTOCOURSE = 999123;
    private final int STAY = 999887;

    private HandlerThread mThread;
    private Handler mThreadHandler;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Resources resources = getResources();

        // The language is chosen the same way as in ProductFragment: an exact match for the two
        // Chinese codes, a two-letter prefix for the others, and Locale.US otherwise.
        SharedPreferences pref = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
        String current_locale = pref.getString("current_locale","");
        Log.i("locale", current_locale);

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        // For example "ro_RO" matches the "ro" prefix, while "en_GB" matches nothing and ends as
        // Locale.US.
        if (current_locale.equals("zh_TW"))
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        else if (current_locale.equals("zh_CN"))
            configuration.locale = Locale.SIMPLIFIED_CHINESE;

        else if (current_locale.startsWith("th"))
            configuration.locale = new Locale("th", "th", "TH");
        else if (current_locale.startsWith("ro"))
            configuration.locale = new Locale("ro", "ro", "RO");
        else if (current_locale.startsWith("es"))
            configuration.locale = new Locale("es", "es", "ES");
        else if (current_locale.startsWith("pt"))
            configuration.locale = new Locale("pt", "pt", "PT");
        else if (current_locale.startsWith("de"))
            configuration.locale = new Locale("de", "de", "DE");

        else if (current_locale.startsWith("fr"))
            configuration.locale = new Locale("fr", "fr", "FR");
        else if (current_locale.startsWith("it"))
            configuration.locale = new Locale("it", "it", "IT");
        else if (current_locale.startsWith("cs"))
            configuration.locale = new Locale("cs", "cs", "CS");
        else if (current_locale.startsWith("sk"))
            configuration.locale = new Locale("sk", "sk", "SK");
        else if (current_locale.startsWith("hu"))
            configuration.locale = new Locale("hu", "hu", "HU");

        else if (current_locale.startsWith("ru"))
            configuration.locale = new Locale("ru", "ru", "RU");
        else if (current_locale.startsWith("lt"))
            configuration.locale = new Locale("lt", "lt", "LT");
        else if (current_locale.startsWith("lv"))
            configuration.locale = new Locale("lv", "lv", "LV");
        else if (current_locale.startsWith("vi"))
            configuration.locale = new Locale("vi", "vi", "VI");

        else
            configuration.locale = Locale.US;

        // Done before inflation so that both the layout and the getString calls below use the
        // chosen language.
        resources.updateConfiguration(configuration, displayMetrics);

        // A new thread for each view; onDestroyView quits it.
        mThread = new HandlerThread("name");
        mThread.start();

        // 要注意的是，mThreadHandler 不能在還沒執行 mThread.start() 前就先建立喔
        mThreadHandler = new Handler(mThread.getLooper());

        // The current page is saved as the back target only if it is backable, and this must
        // happen before setCurrentPage overwrites it.
        if(PageControl.isBackablePage(PageControl.getCurrentPage())) {
            PageControl.setPreviousPage(PageControl.getCurrentPage());
        }
        PageControl.setCurrentPage(PageControl.RANKING);

        View view = inflater.inflate(R.layout.ranking, container, false);





        IndexActivity.viewActionsContentView.setSwipingType(0);

        ImageView arrowleft = (ImageView)view.findViewById(R.id.leftmenuimage);
        // Toggles the side panel: content if the actions pane is open, actions otherwise.
        arrowleft.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {


                if (IndexActivity.viewActionsContentView.isActionsShown()) {
                    IndexActivity.viewActionsContentView.showContent();
                } else {
                    IndexActivity.viewActionsContentView.showActions();
                }


            }

        });

        // Stays 0 if Member.gpa cannot be parsed, which makes the total score 0.00.
        double gpa =0;

        ImageView localuserprofilePic = (ImageView) view.findViewById(R.id.rankingUserPic);
        TextView localusername = (TextView) view.findViewById(R.id.usernametop);
        TextView localuserGPA = (TextView) view.findViewById(R.id.userGPA);
        TextView localuserrank = (TextView) view.findViewById(R.id.selfRank);
        TextView localuserTotalScore = (TextView) view.findViewById(R.id.tv_score);


        aq = new AQuery(getActivity(), view);
        // Arguments are no memory cache, no file cache, no target width, and default_pic as the
        // fallback when the load fails.
        aq.id(R.id.rankingUserPic).image(
                Link.getProfilePicURL(Member.memberId),
                false, false, 0, R.drawable.default_pic);
        localusername.setText(Member.name);


        try
        {
            // Rounds to two decimals: "3.456" gives 345.6, rounds to 346, and 346.0 / 100 gives
            // 3.46. The cast applies before the division; without it the long division 346 / 100
            // would give 3.
            gpa = (double) Math
                    .round(Double.parseDouble(Member.gpa) * 100) / 100;

        }catch (Exception e)
        {
            // A null or non-numeric Member.gpa throws here (parseDouble rejects both), and only a
            // log line is written.
            Log.i("RankingFragment"," parseDouble Exception Member.gpa= "+Member.gpa);
        }



        // Concatenation prints the double as Java renders it, so 3.5 shows as "3.5", unlike the
        // fixed two decimals of the total score.
        String gpaString = gpa + "";

        // The sum of the two counts is the fallback; if there is no "99999" entry, get returns
        // null, the call throws, and the fallback is kept.
        int classTaken = Member.ccount + Member.ecount;
        try
        {
            classTaken = Rank.rankingMap
                    .get("99999")
                    .getFinishedCourseCount();
        }
        catch(Exception e)
        {

        }
        // String.format with no Locale uses the JVM default, not the resource configuration set
        // above; for example gpa 3.46 with 5 classes gives "17.30".
        String totalScoreString = ""+
                String.format("%.2f",gpa*classTaken);
        localuserGPA.setText(
                getActivity().getResources().getString(R.string.gpa) +" "+
                gpaString + "\n"+
                getActivity().getResources().getString(R.string.class_taken) +" "+
                classTaken);
        localuserTotalScore.setText(
                getActivity().getResources().getString(R.string.total_score) +" "+
                totalScoreString);
        // The rank shown is Member.ranking as a plain number, with no padding, unlike the list
        // rows.
        localuserrank.setText(Member.ranking+"");



        ListView listView = (ListView) view.findViewById(R.id.rankingListView);
        createList(listView);


        return view;
    }


    /**
     * The adapter reads Rank.rankingMap on each call, so it shows the map as it stands when each
     * row is drawn.
     */
    private void createList(ListView listView) {

        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // One fewer row than the map has entries, capped at 100; for example 250 entries
                // give 100 rows and 40 entries give 39.
                return Math.min(Rank.rankingMap.size() - 1, 100);
            }

            @Override
            public Object getItem(int arg0) {
                return null;
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }

            @Override
            public View getView(int arg0, View converView, ViewGroup arg2) {


                View rankingCell;
                // Reuses the recycled cell when one is given, which is why every field and colour
                // below is set on each call.
                if (converView == null) {
                    final LayoutInflater inflater = getActivity()
                            .getLayoutInflater();


                    rankingCell = inflater.inflate(
                            R.layout.ranking_cell, arg2, false);
                } else {


                    rankingCell = converView;
                }


                String rankKey;
                // Builds a five-digit key from position + 1: position 0 gives "00001", 9 gives
                // "00010" and 99 gives "00100". With getCount capped at 100, the last branch is
                // never reached.
                if (arg0 < 9) {
                    rankKey = "0000" + (arg0 + 1);
                } else if (arg0 < 99 && arg0 >= 9) {
                    rankKey = "000" + (arg0 + 1);
                } else if (arg0 < 999 && arg0 >= 99) {
                    rankKey = "00" + (arg0 + 1);
                } else if (arg0 < 9999 && arg0 >= 999) {
                    rankKey = "0" + (arg0 + 1);
                } else {
                    rankKey = (arg0 + 1) + "";
                }


                Log.i("key", rankKey);

                LinearLayout rankings = (LinearLayout) rankingCell.findViewById(R.id.ranking_cell_LL);
                ImageView profilePic = (ImageView) rankingCell.findViewById(R.id.profilepicp6rank);
                TextView ranername = (TextView) rankingCell
                        .findViewById(R.id.personname);
                TextView ranktakenscoreandGPA = (TextView) rankingCell
                        .findViewById(R.id.rankmark);
                TextView ranktimesandNum = (TextView) rankingCell
                        .findViewById(R.id.userRanking);
                TextView tv_score = (TextView) rankingCell
                        .findViewById(R.id.tv_cell_score);


                //Single-digit ranks get a leading "0"
                if (arg0 < 9) {
                    // The displayed rank differs from the map key: position 8 shows "09" while its
                    // key is "00009".
                    ranktimesandNum.setText("0" + (arg0 + 1));
                }
                else if(arg0>=9){
                    ranktimesandNum.setText((arg0 + 1) + "");
                }



                // Every key from "00001" up to the row count must exist in the map;
                // getTempusername is called on the result without a null check.
                if (Rank.rankingMap.get(rankKey).getTempusername() != null) {
                    ranername.setText(Rank.rankingMap.get(rankKey)
                            .getTempusername());
                } else {

                    ranername.setText("");

                }
                //4捨5入
                double gpa = (double) Math
                        .round(Rank.rankingMap.get(rankKey)
                                .getTempmark() * 100) / 100;




                // The total score uses the rounded GPA; a mark of 3.456 with 4 courses gives 3.46
                // × 4 = "13.84".
                int classTaken = Rank.rankingMap.get(rankKey).getFinishedCourseCount();

                String totalScoreString = ""+String.format("%.2f",
                        classTaken * gpa);
                ranktakenscoreandGPA
                        .setText(
                                getActivity().getResources().getString(R.string.gpa) +" "+gpa+"\n"+
                                getActivity().getResources().getString(R.string.class_taken) +" "+
                                classTaken+"");

                tv_score.setText(
                        getActivity().getResources().getString(R.string.total_score) +" "+
                totalScoreString);


                // A new AQuery is scoped to this cell so that id(R.id.profilepicp6rank) finds this
                // row's image view.
                aq = new AQuery(getActivity(), rankingCell);
                // The picture URL is built from the member's id and stored image URL. It loads
                // with the file cache on and the memory cache off, and default_pic is the
                // fallback.
                aq.id(R.id.profilepicp6rank).image(  Link
                                .getProfilePicURL(
                                        Rank.rankingMap.get(rankKey)
                                                .getTempmemberId()+"",
                                        Rank.rankingMap.get(rankKey)
                                                .getImgUrl()),
                        false,
                        true,
                        0,
                        R.drawable.default_pic);



                // The user's own row gets a grey background and white text; other rows get the
                // cell's own colours back, since cells are reused.
                if(arg0+1 == Member.ranking) {
                    // Highlighting is decided by comparing the 1-based position with
                    // Member.ranking, so it follows the member's position in the list, not a key
                    // in the map.
                    rankings.setBackgroundColor(Color.parseColor("#cecbc4"));
                    ranername.setTextColor(Color.WHITE);
                    ranktakenscoreandGPA.setTextColor(Color.WHITE);
                    ranktimesandNum.setTextColor(Color.WHITE);
                } else {
                    rankings.setBackgroundColor(Color.WHITE);
                    ranername.setTextColor(Color.parseColor("#333333"));
                    ranktakenscoreandGPA.setTextColor(Color.parseColor("#555555"));
                    ranktimesandNum.setTextColor(Color.parseColor("#333333"));
                }

                return rankingCell;
            }

        };

        listView.setDrawingCacheEnabled(true);
        // The adapter is set only after drawing cache is enabled on the list.
        listView.setAdapter(adapter);

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Stops the looper of the thread started in onCreateView.
        mThread.quit();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // getActivity must still be attached here; the cache is cleaned only when this activity is
        // the task root, and the cleaning runs in the background.
        if(getActivity().isTaskRoot()){
            AQUtility.cleanCacheAsync(getActivity());
        }
    }



}
