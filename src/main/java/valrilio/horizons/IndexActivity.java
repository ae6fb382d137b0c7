/*
 * Hosts the signed-in screen: a sliding left menu beside a content area, where menu clicks and
 * back-key presses choose a PageControl constant that showFragment turns into a fragment placed in
 * the content area. Network work runs as Runnables posted to a private HandlerThread. Each fills
 * static fields on shared model classes (Rank, Course, Member, msgList, workshops) and then calls
 * showFragment, which moves to the main thread and closes the loading dialog for pages reached
 * after a fetch. Network failures go to noConnectionDialog, whose reconnect button posts the same
 * Runnable again. onCreate applies the saved locale before reading any menu string, and Logout
 * clears the stored preferences and returns to LoginActivity.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.adapters.LeftmenuExpAdapter;
import valrilio.horizons.fcm.FCMService;
import valrilio.horizons.functions.FileManager;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.UploadLogs;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.AudioPlayer;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.FolderOrder;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.PushMsg;
import valrilio.horizons.objects.Rank;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.utils.UpdateUtil;

import shared.ui.actionscontentview.ActionsContentView;

public class IndexActivity extends FragmentActivity {
    /**
     * Group titles for the left menu, one per group; onCreate fills them before LeftmenuExpAdapter
     * is built from them.
     */
    static String arrGroupelements[];
    /**
     * Child row labels, one array per group, in the same order as arrGroupelements; the position
     * arithmetic in onChildClick depends on this order.
     */
    static String arrChildelements[][] = null;

    /**
     * Sliding container holding the menu and the content; showFragment and onKeyDown call
     * showContent on it to close the menu.
     */
    public static ActionsContentView viewActionsContentView;

    /**
     * Alias for this, used as the Context inside anonymous listeners and runnables, where plain
     * this would refer to the inner object.
     */
    IndexActivity indexActivity = IndexActivity.this;
    /**
     * Exit confirmation dialog for the index page; any earlier instance is dismissed before a new
     * one is built.
     */
    private Dialog daExit = null;
    /**
     * Shared non-cancelable loading dialog. Whoever starts a fetch shows it, and showFragment,
     * noConnectionDialog or the fetch itself dismisses it.
     */
    private Dialog daloading = null;
    /**
     * Confirmation dialog shown when leaving an exam page; terminateExam dismisses it once the
     * server answers.
     */
    private Dialog daExamExit = null;

    /**
     * Confirmation dialog for leaving the workshop exam pages; it is not cancelable, so only its
     * two buttons close it.
     */
    private Dialog ws_back_dialog=null;

    private Resources r;
    /**
     * Set to false in onCreate when both course lists are empty and again on logout; no code here
     * sets it to true.
     */
    public static boolean isCourseDataReady = false;

    /**
     * Registered on the active Facebook session in onCreate and removed in onStop; it copies the
     * access token into Member once the session is open.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Worker thread for the network runnables. Everything is posted to its single looper, so
     * fetches run one after another and never overlap.
     */
    private HandlerThread mThread;
    /**
     * Handler bound to mThread's looper; posting here is how menu clicks and the reconnect button
     * start work off the main thread.
     */
    private Handler mThreadHandler;


    /**
     * Notification list read by the notification page; getPushMsgList sets it before that page is
     * shown and uses an empty list when the server reports no success.
     */
    public static ArrayList<PushMsg> msgList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With both course lists empty, course data is treated as not loaded and the start page is
        // forced back to the index before anything is shown.
        if (Course.fullCourseListArray.size() == 0 && Course.courseListArray.size() == 0) {
            isCourseDataReady = false;
            // Both course lists are empty, which happens after a fresh process start, so any
            // stored page is discarded and showFragment at the end of onCreate opens the index.
            PageControl.setCurrentPage(PageControl.INDEX);

        }
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // hardware acceleration
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setContentView(R.layout.activity_index);

        // The Facebook session is only touched for members who logged in with Facebook; a null
        // LoginType skips this block.
        if (Member.LoginType != null && Member.LoginType.equals("facebook")) {
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            Session session = Session.getActiveSession();
            if (session == null) {
                if (savedInstanceState != null) {
                    // A session saved in the instance state is restored first; a new one is
                    // created only when none can be restored.
                    session = Session.restoreSession(indexActivity, null, statusCallback, savedInstanceState);
                }
                if (session == null) {
                    session = new Session(indexActivity);
                }
                Session.setActiveSession(session);
                // A session that already holds a cached token is opened for reading without
                // showing a login UI, and statusCallback receives the token.
                if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                    session.openForRead(new Session.OpenRequest(indexActivity).setCallback(statusCallback));

                }
            }

            // When no active session exists, the NullPointerException is caught and logged and
            // onCreate continues.
            try {
                Session.getActiveSession().addCallback(statusCallback);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        r = getResources();

        // The locale code chosen earlier is read from the "ValriLio" preferences; a missing value
        // reads as "" and falls through to Locale.US below.
        SharedPreferences sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
        String localeCode = sp.getString("current_locale", "");
        Log.i("locale", localeCode);
        Configuration config = getResources().getConfiguration();

        // zh_TW and zh_CN must match exactly, while the other languages match by prefix. For
        // example "th_TH" gives Locale("th", "th", "TH"), and "zh_HK" matches no branch and ends
        // as Locale.US.
        if (localeCode.equals("zh_TW"))
            config.locale = Locale.TRADITIONAL_CHINESE;
        else if (localeCode.equals("zh_CN"))
            config.locale = Locale.SIMPLIFIED_CHINESE;
        else if (localeCode.startsWith("th"))
            config.locale = new Locale("th", "th", "TH");
        else if (localeCode.startsWith("ro"))
            config.locale = new Locale("ro", "ro", "RO");
        else if (localeCode.startsWith("es"))
            config.locale = new Locale("es", "es", "ES");
        else if (localeCode.startsWith("pt"))
            config.locale = new Locale("pt", "pt", "PT");
        else if (localeCode.startsWith("de"))
            config.locale = new Locale("de", "de", "DE");
        else if (localeCode.startsWith("fr"))
            config.locale = new Locale("fr", "fr", "FR");
        else if (localeCode.startsWith("it"))
            config.locale = new Locale("it", "it", "IT");
        else if (localeCode.startsWith("cs"))
            config.locale = new Locale("cs", "cs", "CS");
        else if (localeCode.startsWith("sk"))
            config.locale = new Locale("sk", "sk", "SK");
        else if (localeCode.startsWith("hu"))
            config.locale = new Locale("hu", "hu", "HU");
        else if (localeCode.startsWith("ru"))
            config.locale = new Locale("ru", "ru", "RU");
        else if (localeCode.startsWith("lt"))
            config.locale = new Locale("lt", "lt", "LT");
        else if (localeCode.startsWith("lv"))
            config.locale = new Locale("lv", "lv", "LV");
        else if (localeCode.startsWith("vi"))
            config.locale = new Locale("vi", "vi", "VI");
        else
            config.locale = Locale.US;

        // The resources are updated with the new locale before any menu string is read, so every
        // r.getString call below returns text in the chosen language.
        getResources().updateConfiguration(config, null);


        Log.i("Index", getResources().getString(R.string.index));
        // Groups 0 and 3 have empty titles, group 1 shows the member's name and group 2 the
        // keyword label.
        String[] group1 = {"", Member.name, r.getString(R.string.keyword), ""};

        // Full settings list with seven rows, used only when workshops are available; the
        // workshops row sits at position 3.
        String[] child2 = {
                r.getString(R.string.average_result_point),
                r.getString(R.string.courseWord),
                r.getString(R.string.ranking),
                r.getString(R.string.workshops),
                r.getString(R.string.language),
                r.getString(R.string.personal_setting),
                r.getString(R.string.notification_center)};

        /**a option for workshop user without setting page*/
        String[] child21 = null;
        // Without workshops the workshops row is removed, so every later row moves up one place:
        // language is position 3 instead of 4. onChildClick checks workshopAvailable again in
        // cases 3 to 5 to undo this shift.
        if (Member.workshopAvailable == true) {
            child21 = child2;
        } else {
            child21 = new String[]{
                    r.getString(R.string.average_result_point),
                    r.getString(R.string.courseWord),
                    r.getString(R.string.ranking),
                    r.getString(R.string.language),
                    r.getString(R.string.personal_setting),
                    r.getString(R.string.notification_center)};
        }

        // Group 2 gets no rows from this array; its clicks are resolved by child position against
        // Bookmark.userBookmark.
        String[] child3 = new String[0];
        String[] child4 = {
                r.getString(R.string.privactpolicy),
                r.getString(R.string.login_out)};

        // Group 0 holds a single index row and group 3 holds privacy policy then logout;
        // onChildClick uses these positions.
        String[][] child = {{r.getString(R.string.index)}, child21, child3, child4};

        // The statics are assigned before the adapter is built from them at setAdapter below.
        arrGroupelements = group1;
        arrChildelements = child;

        /**acquire a HandlerThread instance*/
        mThread = new HandlerThread("name");
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that has not started.
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());

        /**set up the left menu*/
        viewActionsContentView = (ActionsContentView) findViewById(R.id.actionsContentView);
        // The search box, its cancel button and the result list sit inside the menu layout, so
        // they are looked up from LeftMenu.
        RelativeLayout LeftMenu = (RelativeLayout) findViewById(R.id.leftmenu);
        final ExpandableListView expandableListView1 = (ExpandableListView) LeftMenu.findViewById(R.id.expandableListView1);
        final EditText searchKeyWord = (EditText) LeftMenu.findViewById(R.id.searchKeyWord);
        final Button cancelSearchKeyWord = (Button) LeftMenu.findViewById(R.id.cancelSearchKeyWord);
        final ListView searchKeywordlv = (ListView) LeftMenu.findViewById(R.id.searchKeywordlv);

        searchKeyWord.setHint(r.getString(R.string.search));
        cancelSearchKeyWord.setText(r.getString(R.string.cancel));

        searchKeywordlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes Bookmark.searchBookmark, which afterTextChanged rebuilds
                // each time the text changes, so the list and the data always agree.
                Bookmark.currentBookmarkIndex = position;
                // 0 marks a bookmark opened from search results; group 2 clicks set 1 for the
                // user's own bookmarks, which tells ShowBookmarkFragment which list the index
                // belongs to.
                Bookmark.isUserBookmark = 0;

                // Both the search text and the opened bookmark id are logged before the page
                // changes.
                Logs.addToLogs(Logs.SEARCH_KEYWORD, searchKeyWord.getText().toString(), IndexActivity.this);
                Logs.addToLogs(Logs.VIEW_KEYWORD_DETAIL, Bookmark.searchBookmark.get(position).getTid() + "", IndexActivity.this);

                showFragment(PageControl.SHOWBOOKMARK);
            }
        });


        cancelSearchKeyWord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires the TextWatcher, whose beforeTextChanged shows the
                // search list again. The three visibility calls after it must come after setText
                // to return the menu to its normal state.
                searchKeyWord.setText("");
                cancelSearchKeyWord.setVisibility(View.GONE);
                searchKeywordlv.setVisibility(View.GONE);
                expandableListView1.setVisibility(View.VISIBLE);

            }
        });

        searchKeyWord.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Any edit, including one that empties the box, switches the menu into search mode
                // by hiding the menu list and showing the result list.
                cancelSearchKeyWord.setVisibility(View.VISIBLE);
                expandableListView1.setVisibility(View.GONE);
                searchKeywordlv.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The match is a case-sensitive substring test over Bookmark.allBookmarkTag. "art"
                // matches "Smart" but not "Art", and an empty text matches every tag.
                String search = searchKeyWord.getText().toString();

                ArrayList<Bookmark> searchArray = new ArrayList<Bookmark>();
                for (int i = 0; i < Bookmark.allBookmarkTag.size(); i++) {
                    if (Bookmark.allBookmarkTag.get(i).contains(search)) {
                        Bookmark bMark = new Bookmark();
                        // allBookmarkTag and allBookmarkTid are read at the same index, so the two
                        // lists must stay the same length and in the same order.
                        bMark.setTag(Bookmark.allBookmarkTag.get(i));
                        bMark.setTid(Bookmark.allBookmarkTid.get(i));
                        // The description comes from Bookmark.AllBookmark looked up by tid, so
                        // every tid in allBookmarkTid needs an entry there.
                        bMark.setTagDesc(Bookmark.AllBookmark.get(Bookmark.allBookmarkTid.get(i)).getTagDesc());
                        searchArray.add(bMark);
                    }
                }
                // Stored statically so the item click handler and ShowBookmarkFragment resolve the
                // same positions against this list.
                Bookmark.searchBookmark = searchArray;
                createList(searchKeywordlv, Bookmark.searchBookmark);
            }
        });


        expandableListView1.setAdapter(new LeftmenuExpAdapter(this, arrChildelements, arrGroupelements));
        // Groups 0, 1 and 3 start expanded; group 2 starts collapsed.
        expandableListView1.expandGroup(0);
        expandableListView1.expandGroup(1);
        expandableListView1.expandGroup(3);

        expandableListView1.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                Log.i("expandableListView1", "onGroupClick groupPosition= " + groupPosition);
                // Returning true consumes the click, so groups 0 and 3 can never be collapsed;
                // groups 1 and 2 expand and collapse normally.
                if (groupPosition == 0) {
                    return true;
                }
                if (groupPosition == 3) {
                    return true;
                }
                return false;
            }
        });
        expandableListView1.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent,
                                        View v, int groupPosition, int childPosition,
                                        long id) {
                if (groupPosition == 0) {
                    // Folder.isIndex is set before the index page is shown, as on every other path
                    // in this file that returns to the index.
                    Folder.isIndex = true;
                    showFragment(PageControl.INDEX);

                }
                if (groupPosition == 1) {
                    switch (childPosition) {
                        case 0:
                            // Each fetch case shows the non-cancelable loading dialog and then
                            // posts its runnable. The dialog is closed when the runnable reaches
                            // showFragment for its page or noConnectionDialog.
                            if (daloading != null)
                                daloading.dismiss();
                            daloading = new Dialog(indexActivity);
                            daloading.requestWindowFeature(daloading.getWindow().FEATURE_NO_TITLE);
                            daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            daloading.setContentView(R.layout.loading);
                            daloading.setCancelable(false);
                            daloading.show();
                            mThreadHandler.post(getAveragePointData);
                            break;
                        case 1:
                            if (daloading != null)
                                daloading.dismiss();
                            daloading = new Dialog(indexActivity);
                            daloading.requestWindowFeature(daloading.getWindow().FEATURE_NO_TITLE);
                            daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            daloading.setContentView(R.layout.loading);
                            daloading.setCancelable(false);
                            daloading.show();
                            mThreadHandler.post(getCourseResult);
                            break;
                        case 2:
                            if (daloading != null)
                                daloading.dismiss();
                            daloading = new Dialog(indexActivity);
                            daloading.requestWindowFeature(daloading.getWindow().FEATURE_NO_TITLE);
                            daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            daloading.setContentView(R.layout.loading);
                            daloading.setCancelable(false);
                            daloading.show();
                            mThreadHandler.post(getRankings);
                            break;
                        case 3:
                            // Position 3 is workshops only when that row exists; otherwise it is
                            // the language row, as built in onCreate.
                            if (Member.workshopAvailable == true) {
                                if (daloading != null)
                                    daloading.dismiss();
                                daloading = new Dialog(indexActivity);
                                daloading.requestWindowFeature(daloading.getWindow().FEATURE_NO_TITLE);
                                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                daloading.setContentView(R.layout.loading);
                                daloading.setCancelable(false);
                                daloading.show();
                                mThreadHandler.post(getWorkshopInfo);

                            } else {
                                showFragment(PageControl.LANGUAGE_SETTING);
                            }

                            break;
                        case 4:
                            // Position 4 is language with workshops and personal settings without
                            // them.
                            if (Member.workshopAvailable == true) {
                                showFragment(PageControl.LANGUAGE_SETTING);
                            } else {
                                showFragment(PageControl.PERSONAL_SETTING);
                            }
                            break;
                        case 5:
                            // Position 5 is personal settings with workshops and the notification
                            // center without them.
                            if (Member.workshopAvailable == true) {
                                showFragment(PageControl.PERSONAL_SETTING);
                            } else {
                                showLoading();
                                mThreadHandler.post(getPushMsgList);
                            }
                            break;
                        case 6:
                            // Position 6 exists only in the seven-row list with workshops, where
                            // it is the notification center.
                            showLoading();
                            mThreadHandler.post(getPushMsgList);
                            break;
                        case 7:
                            break;
                    }
                } else if (groupPosition == 2) {
                    // Here the child position indexes the user's own bookmarks, and isUserBookmark
                    // 1 tells the bookmark page to use that list.
                    Bookmark.currentBookmarkIndex = childPosition;
                    Bookmark.isUserBookmark = 1;
                    Logs.addToLogs(Logs.VIEW_KEYWORD_DETAIL, Bookmark.userBookmark.get(childPosition).getTid() + "", IndexActivity.this);
                    showFragment(PageControl.SHOWBOOKMARK);
                } else if (groupPosition == 3) {
                    switch (childPosition) {
                        case 0:
                            Log.i("LeftMenu G3", "1 privactpolicy click");
                            showFragment(PageControl.PRIVACTPOLICY);
                            break;
                        case 1:
                            Log.i("LeftMenu G3", "3 login_out click");
                            if (daloading != null) {
                                daloading.dismiss();
                            }
                            daloading = new Dialog(indexActivity);
                            daloading.requestWindowFeature(daloading.getWindow().FEATURE_NO_TITLE);
                            daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            daloading.setContentView(R.layout.loading);
                            daloading.setCancelable(false);
                            daloading.show();
                            // Folder order and logs are uploaded before the logout request is
                            // sent, so they still carry the member's credentials: the logout
                            // queues behind the upload task on the same serial executor.
                            FolderOrder.putFolderOrderJSONStringTOLog(indexActivity);
                            UploadLogs uploadLogs = new UploadLogs(indexActivity);
                            uploadLogs.uploadLogs();

                            // Logout runs on the AsyncTask serial executor rather than
                            // mThreadHandler, so the removeCallbacks calls in onPause and
                            // onDestroy do not affect it.
                            AsyncTask.SERIAL_EXECUTOR.execute(Logout);
                            break;
                        default:
                            Log.i("LeftMenu G3", "default click");
                            break;
                    }
                }

                Log.i("groupPosition", "" + groupPosition);
                Log.i("childPosition", "" + childPosition);
                // Returning false leaves the default child-click handling to the list.
                return false;
            }
        });

        Log.i("currentPage", "" + PageControl.getCurrentPage());
        // Reopens the page recorded in PageControl; after the reset at the top of onCreate this is
        // the index.
        showFragment(PageControl.getCurrentPage());

    }


    @Override
    public void onPause() {
        super.onPause();
        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacks(getSpider);
            mThreadHandler.removeCallbacks(getRankings);
            mThreadHandler.removeCallbacks(getAveragePointData);
            mThreadHandler.removeCallbacks(getCourseResult);
            mThreadHandler.removeCallbacks(postProfilePic);
            mThreadHandler.removeCallbacks(terminateExam);
        }
        // The loading dialog is closed so it is not left attached to a window that is going away.
        if (daloading != null) {
            daloading.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The AQuery cache cleanup runs only when this activity is the root of its task.
        if (isTaskRoot())
            AQUtility.cleanCacheAsync(this, 30000000, 5000000);

        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacks(getSpider);
            mThreadHandler.removeCallbacks(getRankings);
            mThreadHandler.removeCallbacks(getAveragePointData);
            mThreadHandler.removeCallbacks(getCourseResult);
            mThreadHandler.removeCallbacks(postProfilePic);
            mThreadHandler.removeCallbacks(terminateExam);
            mThreadHandler.removeCallbacks(getPushMsgList);
            // Quitting the looper ends the worker thread; anything posted to mThreadHandler
            // afterwards is not run.
            mThread.quit();
        }
        if (daloading != null) {
            daloading.dismiss();
        }
    }

    private void showFragment(final int page) {
        // The worker runnables call this too; the page change is made on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The same page number is handed to the main thread, and the call there takes the
            // normal path.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFragment(page);
                }
            });
            return;
        }
        // Maps a page constant to a new fragment. INDEX, FOLDER_PAGE and WORKSHOPS all use
        // IndexFragment, and an unknown constant returns without changing the screen.
        Fragment fragment = null;
        switch (page) {
            case PageControl.INDEX:
                fragment = new IndexFragment();
                break;
            case PageControl.FOLDER_PAGE:
                fragment = new IndexFragment();
                break;
            case PageControl.INVI_PAGE:
                fragment = new InviFragment();
                break;
            case PageControl.COURSE_PAGE:
                fragment = new CourseFragment();
                break;
            case PageControl.AVERAGE_POINT_PAGE:
                // Pages reached after a worker fetch close the loading dialog here, since that is
                // the first code of the fetch path to run on the main thread.
                if (daloading != null) {
                    daloading.dismiss();
                }
                // Each page view that gets a log entry is recorded before the fragment is created.
                Logs.addToLogs(Logs.VIEW_GPA, null, indexActivity);
                fragment = new AveragePointFragment();
                break;
            case PageControl.COURSE_RESULT:
                if (daloading != null) {
                    daloading.dismiss();
                }
                Logs.addToLogs(Logs.VIEW_COURSE_SCORE, null, indexActivity);
                fragment = new CourseResultFragment();
                break;
            case PageControl.RANKING:
                if (daloading != null) {
                    daloading.dismiss();
                }
                Logs.addToLogs(Logs.VIEW_RANKING, null, indexActivity);
                fragment = new RankingFragment();
                break;
            case PageControl.ACHIEVEING_PAGE:
                if (daloading != null) {
                    daloading.dismiss();
                }
                Logs.addToLogs(Logs.VIEW_SPIDER_VIEW, null, indexActivity);
                fragment = new AchevingFragment();
                break;
            case PageControl.PERSONAL_SETTING:
                Logs.addToLogs(Logs.VIEW_PERSONAL_SETTING, null, indexActivity);
                fragment = new PersonalSettingFragment();
                break;
            case PageControl.PRODUCT:
                fragment = new ProductFragment();
                break;
            case PageControl.COMMENT:
                fragment = new CommentFragment();
                break;
            case PageControl.BOOKMARK:
                fragment = new BookmarkFragment();
                break;
            case PageControl.SHOWBOOKMARK:
                fragment = new ShowBookmarkFragment();
                break;
            case PageControl.COMMENT_LEAVE:
                fragment = new CommentLeaveFragment();
                break;
            case PageControl.WORKSHOPS:
                if (daloading != null) {
                    daloading.dismiss();
                }
                fragment = new IndexFragment();
                // The workshops map built by getWorkshopInfo reaches the fragment through its
                // arguments Bundle; HashMap is Serializable, which putSerializable needs.
                Bundle bundle = new Bundle();
                bundle.putSerializable("workshopsInfo", workshops);
                fragment.setArguments(bundle);
                break;
            case PageControl.RULESANDTREATY:
                fragment = TermAndConditionFragment.newInstance(Link.rulesandtreaty);
                break;
            case PageControl.PRIVACTPOLICY:
                // The privacy policy URL is Link.notice with the stored locale code appended, so
                // "zh_TW" opens Link.notice + "zh_TW".
                SharedPreferences sp = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                String localeCode = sp.getString("current_locale", "");
                fragment = TermAndConditionFragment.newInstance(Link.notice + localeCode);
                break;
            case PageControl.TERMS:
                fragment = TermAndConditionFragment.newInstance(Link.terms);
                break;
            case PageControl.NOTIFICATION_CENTER:
                if (daloading != null) {
                    daloading.dismiss();
                }
                fragment = new NotificationCenterFragment();
                break;
            case PageControl.LANGUAGE_SETTING:
                Logs.addToLogs(Logs.VIEW_LANGUAGE_SETTING, null, indexActivity);
                fragment = new LanguageSettingFragment();
                break;
            default:
                return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager
                .beginTransaction();
        // replace is used without addToBackStack, so the system back stack stays empty and
        // onKeyDown handles all back navigation.
        transaction.replace(R.id.content, fragment);
        transaction.commit();
        // The menu is closed so the new page is visible right away.
        viewActionsContentView.showContent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any playing audio is stopped and released on every back press, before any navigation
        // check, and the shared reference is cleared so it is not released twice.
        if (keyCode == KeyEvent.KEYCODE_BACK && AudioPlayer.mediaPlayer != null) {
            AudioPlayer.mediaPlayer.stop();
            AudioPlayer.mediaPlayer.release();
            AudioPlayer.mediaPlayer = null;
        }

        // An open menu takes precedence: back closes it and leaves the current page unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && viewActionsContentView.isActionsShown()) {
            viewActionsContentView.showContent();
            return true;
        }
        // On the index page back asks before leaving; confirming ends the whole process.
        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.INDEX) {
            if (daExit != null)
                daExit.dismiss();
            daExit = new Dialog(indexActivity);
            daExit.requestWindowFeature(daExit.getWindow().FEATURE_NO_TITLE);
            daExit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55C1BDB3")));
            daExit.setContentView(R.layout.exit_dialog);
            daExit.setCancelable(true);
            TextView confirm = (TextView) daExit.findViewById(R.id.exit);
            TextView cancel = (TextView) daExit.findViewById(R.id.cancelexit);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.os.Process.killProcess(
                            android.os.Process.myPid());
                    indexActivity.finish();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    daExit.dismiss();
                }
            });
            daExit.show();
            return true;
        }

        // Leaving an exam page needs confirmation. Confirming shows the loading dialog and posts
        // terminateExam, which returns to the course page when the server reports success.
        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.EXAM_PAGE) {
            if (daExamExit != null)
                daExamExit.dismiss();
            daExamExit = new Dialog(indexActivity);
            daExamExit.requestWindowFeature(daExamExit.getWindow().FEATURE_NO_TITLE);
            daExamExit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            daExamExit.setContentView(R.layout.exam_back_dialog);
            daExamExit.setCancelable(true);
            Button confirm = (Button) daExamExit.findViewById(R.id.exam_back_confirm);
            Button cancel = (Button) daExamExit.findViewById(R.id.exam_back_cancel);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    daloading = new Dialog(indexActivity);
                    daloading.requestWindowFeature(daloading.getWindow().FEATURE_NO_TITLE);
                    daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daloading.setContentView(R.layout.loading);
                    daloading.setCancelable(false);
                    daloading.show();
                    mThreadHandler.post(terminateExam);
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    daExamExit.dismiss();
                }
            });
            daExamExit.show();
            return true;
        }
        // The workshop exam pages need confirmation to leave. Confirming returns to the index and resets
        // the workshop flags.
        if (keyCode == KeyEvent.KEYCODE_BACK && (PageControl.getCurrentPage() == PageControl.WORKSHOP_EXAM1 ||
                PageControl.getCurrentPage() == PageControl.WORKSHOP_EXAM2 )) {
            if (ws_back_dialog != null)
                ws_back_dialog.dismiss();
            ws_back_dialog = new Dialog(indexActivity);
            ws_back_dialog.requestWindowFeature(ws_back_dialog.getWindow().FEATURE_NO_TITLE);
            ws_back_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ws_back_dialog.setContentView(R.layout.workshop_back_dialog);
            ws_back_dialog.setCancelable(false);
            Button confirm = (Button) ws_back_dialog.findViewById(R.id.ws_back);
            Button cancel = (Button) ws_back_dialog.findViewById(R.id.ws_back_cancel);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(PageControl.INDEX);
                    ws_back_dialog.dismiss();
                    Log.e("fast check 013","back button");
                    Folder.isIndex = true;
                    Folder.isWorkshop = false;
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ws_back_dialog.dismiss();
                }
            });
            ws_back_dialog.show();
            return true;
        }

        // The folder page uses IndexFragment too, so going back only means resetting
        // Folder.isIndex and showing the index.
        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.FOLDER_PAGE) {
            Folder.isIndex = true;

            showFragment(PageControl.INDEX);
            return true;
        }

        // Product, comment and bookmark pages always return to the course page.
        if (keyCode == KeyEvent.KEYCODE_BACK && (PageControl.getCurrentPage() == PageControl.PRODUCT || PageControl.getCurrentPage() == PageControl.COMMENT || PageControl.getCurrentPage() == PageControl.BOOKMARK)) {
            Log.i("RETURN from product", "12");
            showFragment(PageControl.COURSE_PAGE);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.COURSE_PAGE && Folder.folderType.equals("C")) {
            Module.isGroupOpen = false;
            PageControl.setPreviousPage(PageControl.COURSE_PAGE);
            Log.i("FOLDER ID", "Curr: " + Folder.currentFolderId + " & Fav: " + Folder.myFavourFolder);
            // In the favourites folder, courses whose list positions are in deleteCourseList are
            // dropped. For example, with three courses and deleteCourseList holding 1, positions 0
            // and 2 remain.
            if (Folder.currentFolderId == Folder.myFavourFolder) {
                ArrayList<Course> tmpArray = new ArrayList<Course>();
                for (int i = 0; i < Course.courseListArray.size(); i++) {
                    if (!Course.deleteCourseList.contains(i)) {
                        tmpArray.add(Course.courseListArray.get(i));
                    }
                }
                Log.i("Course List Size", "" + Course.courseListArray.size());
                Course.courseListArray = tmpArray;
            }
            // When the list ends up empty the index is shown with a toast; otherwise the course
            // list page is shown.
            if (Course.courseListArray.size() == 0) {
                showFragment(PageControl.INDEX);
                Toast.makeText(indexActivity, r.getString(R.string.my_fav_is_clear), Toast.LENGTH_SHORT).show();
            } else if (Course.courseListArray.size() > 0) {
                showFragment(PageControl.INVI_PAGE);
            }
            return true;
        }

        // In folders of type "A" back goes straight to the index, with no filtering.
        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.COURSE_PAGE && Folder.folderType.equals("A")) {
            PageControl.setPreviousPage(PageControl.COURSE_PAGE);
            showFragment(PageControl.INDEX);
            return true;
        }

        // The course list page records itself as the previous page before returning to the index.
        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.INVI_PAGE) {
            PageControl.setPreviousPage(PageControl.INVI_PAGE);
            showFragment(PageControl.INDEX);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.COMMENT_LEAVE) {
            // A new comment page returns to the comment list.
            PageControl.setPreviousPage(PageControl.COMMENT_LEAVE);
            showFragment(PageControl.COMMENT);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.PRIVACY) {
            showFragment(PageControl.COURSE_RESULT);
            return true;
        }
        // These pages return to whatever PageControl.getPreviousPage holds; the page that opened
        // them is responsible for setting it.
        if (keyCode == KeyEvent.KEYCODE_BACK && (PageControl.getCurrentPage() == PageControl.ACHIEVEING_PAGE || PageControl.getCurrentPage() == PageControl.AVERAGE_POINT_PAGE || PageControl.getCurrentPage() == PageControl.RANKING || PageControl.getCurrentPage() == PageControl.COURSE_RESULT || PageControl.getCurrentPage() == PageControl.PERSONAL_SETTING || PageControl.getCurrentPage() == PageControl.SHOWBOOKMARK || PageControl.getCurrentPage() == PageControl.T_and_C_Page || PageControl.getCurrentPage() == PageControl.NOTIFICATION_CENTER || PageControl.getCurrentPage() == PageControl.LANGUAGE_SETTING)) {
            showFragment(PageControl.getPreviousPage());
            return true;
        }
        // The workshop detail page resets Folder.isIndex and returns to the index.
        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.WORKSHOP_DETAIL) {
            Folder.isIndex = true;
            showFragment(PageControl.INDEX);
            return true;
        }
        // The module image page returns to the course page.
        if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.MODULE_IMAGE) {
            showFragment(PageControl.COURSE_PAGE);
            return true;
        }

        return false;
    }

    /**
     * Builds a new adapter over the given list each time the search text changes. getItem returns
     * null and getItemId returns 0, so click handlers must work from the position alone.
     */
    private void createList(ListView lv, final ArrayList<Bookmark> playername) {
        //Creating a list adapter for the search results
        ListAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                //Returning the size of the array
                return playername.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = getLayoutInflater();
                // A new row is inflated on every call, and convertView is not reused.
                View v = inflater.inflate(R.layout.leftmenu_child_row, parent, false);

                //Showing the bookmark tag
                TextView tvPlayerName = (TextView) v.findViewById(R.id.tvPlayerName);
                tvPlayerName.setText(playername.get(position).getTag());
                return v;
            }
        };


        //Adding that adapter to the listview
        lv.setAdapter(adapter);
    }

    private void noConnectionDialog(final Runnable runnable) {
        // The worker runnables call this; the dialogs are made on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noConnectionDialog(runnable);
                }
            });
            return;
        }

        // The loading dialog and any earlier failure dialog are dismissed first, so only one
        // failure dialog is on screen at a time.
        if (daloading != null)
            daloading.dismiss();
        if (danoconnection != null)
            danoconnection.dismiss();
        {
            danoconnection = new Dialog(indexActivity);
            danoconnection.requestWindowFeature(danoconnection.getWindow().FEATURE_NO_TITLE);
            danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            danoconnection.setContentView(R.layout.connection_fail);
            // Not cancelable, so the user must press either confirm or reconnect.
            danoconnection.setCancelable(false);
            Button comfirm = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
            comfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm only closes the dialog; the failed page is not opened and the
                    // current page stays.
                    if (danoconnection != null)
                        danoconnection.dismiss();
                }
            });

            Button reconnect = (Button) danoconnection.findViewById(R.id.reconnect);
            reconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (daloading != null)
                        daloading.dismiss();
                    if (danoconnection != null)
                        danoconnection.dismiss();
                    if (daloading != null)
                        daloading.dismiss();
                    // Reconnect repeats the first attempt: it shows the loading dialog and posts
                    // the same runnable to the worker thread.
                    daloading = new Dialog(indexActivity);
                    daloading.requestWindowFeature(daloading.getWindow().FEATURE_NO_TITLE);
                    daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daloading.setContentView(R.layout.loading);
                    daloading.setCancelable(false);
                    daloading.show();
                    mThreadHandler.post(runnable);

                }
            });
            danoconnection.show();
        }
    }

    /**
     * Refreshes member data if needed and then shows the achievement page, which dismisses the
     * loading dialog.
     */
    private Runnable getSpider = new Runnable() {
        @Override
        public void run() {
            checkUserUpdate();
            showFragment(PageControl.ACHIEVEING_PAGE);

        }
    };

    /**
     * Workshop id to text map, rebuilt on each getWorkshopInfo run and passed to the workshops
     * page through its Bundle.
     */
    private HashMap<Integer, String> workshops;
    private Runnable getWorkshopInfo = new Runnable() {
        @Override
        public void run() {
            checkUserUpdate();

            JSONObject workshopsResult = new JSONObject();
            workshops = new HashMap<Integer, String>();
            try {
                // The request is authenticated with the member id and token held in Member.
                workshopsResult = getJSON.doGet(URLs.getWorkshopsInfo(), Member.memberId, Member.token);
                // Workshops are shown only for a "success" result with a "WSinfo" object. Keys
                // that are not integers are skipped one by one. The workshops page opens even when the map
                // ends up empty.
                if (workshopsResult != null && workshopsResult.has("result")&&workshopsResult.has("WSinfo")
                        && workshopsResult.get("result").equals("success")&&workshopsResult.get("WSinfo")!=null) {
                    // Each key of the "WSinfo" object becomes an integer map key; "12" is stored
                    // as 12, while a key such as "a1" throws NumberFormatException and is skipped.
                    Iterator<String> it = ((JSONObject) workshopsResult.get("WSinfo")).keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        try {
                            workshops.put(Integer.parseInt(key), ((JSONObject) workshopsResult.get("WSinfo")).getString(key));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The workshops map is handed to the fragment through the workshops page's Bundle, so it must
                // be filled before showFragment(PageControl.WORKSHOPS) runs.
                showFragment(PageControl.WORKSHOPS);
            } catch (MalformedURLException e) {

                // Any failure, whether from the URL, I/O or something else, offers a retry of this
                // same runnable.
                noConnectionDialog(getWorkshopInfo);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                noConnectionDialog(getWorkshopInfo);
            } catch (Exception e) {
                e.printStackTrace();
                noConnectionDialog(getWorkshopInfo);
            }

        }
    };

    /**
     * Each key of the response maps to a JSON array read by position: 0 member id, 1 user name, 2
     * mark, 3 finished course count, 4 image URL, 6 rank.
     */
    private Runnable getRankings = new Runnable() {
        @Override
        public void run() {
            checkUserUpdate();

            JSONObject rankingResult = new JSONObject();
            HashMap<String, Rank> rankingMap = new HashMap<String, Rank>();
            try {
                rankingResult = getJSON.doGet(URLs.getRankings(), Member.memberId, Member.token);
                Log.d("rankingJson", rankingResult.toString());
                if (rankingResult != null) {
                    Iterator<String> it = rankingResult.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        // Each entry is parsed in its own try, so an array too short for index 6
                        // throws JSONException and only that entry is dropped.
                        try {
                            Rank tmpRank = new Rank();
                            JSONArray j = rankingResult.getJSONArray(key);
                            tmpRank.setTempmemberId(j.getInt(0));
                            tmpRank.setTempusername(j.getString(1));
                            tmpRank.setTempmark(j.getDouble(2));
                            tmpRank.setFinishedCourseCount(j.getInt(3));
                            tmpRank.setImgUrl(j.getString(4));
                            tmpRank.setRank(j.getInt(6));

                            // The entry under key "99999" is also copied into Member: rank from
                            // index 6, mark as a string from index 2, and the counts at indexes 7
                            // and 8.
                            if (key.equals("99999")) {
                                Member.ranking = j.getInt(6);
                                Member.gpa = "" + j.getDouble(2);
                                Member.ccount = j.getInt(7);
                                Member.ecount = j.getInt(8);
                            }
                            rankingMap.put(key, tmpRank);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The shared map is replaced as a whole, even when no entry parsed, before the
                // ranking page is shown.
                Rank.rankingMap = rankingMap;
                showFragment(PageControl.RANKING);
            } catch (MalformedURLException e) {
                noConnectionDialog(getRankings);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                noConnectionDialog(getRankings);
            } catch (Exception e) {
                e.printStackTrace();
                noConnectionDialog(getRankings);
            }

        }
    };

    /**
     * No fetch beyond the member check; the average point page reads data already held elsewhere.
     */
    private Runnable getAveragePointData = new Runnable() {
        @Override
        public void run() {
            checkUserUpdate();

            showFragment(PageControl.AVERAGE_POINT_PAGE);

        }
    };

    private Runnable getCourseResult = new Runnable() {
        @Override
        public void run() {
            Log.i("getCourseResult", "STARTED");
            checkUserUpdate();

            int ccredit = 0, ecredit = 0;
            ArrayList<Course> cArray = new ArrayList<Course>();
            ArrayList<Course> eArray = new ArrayList<Course>();

            JSONObject readingcoursejson = new JSONObject();
            ArrayList<Course> tmpReadingcourselist = new ArrayList<Course>();
            try {
                // The list of courses being read is fetched first. Any failure here is only
                // logged, and the result page then shows an empty reading list with no retry
                // dialog.
                readingcoursejson = getJSON.getJSONObject(getJSON.httpClient, URLs.getReadCourseListURL());
                Log.i("getCourseResult", "json object RECEIVED");
                if (readingcoursejson != null && readingcoursejson.has("result") && readingcoursejson.getString("result").equals("success")) {
                    Gson gSon = new Gson();
                    Log.i("getCourseResult", "tmpReadingcourselist STARTED");
                    // Gson parses the "courses" string into Course objects using a TypeToken, so
                    // the list holds real Course objects instead of maps.
                    tmpReadingcourselist = (ArrayList<Course>) gSon.fromJson(readingcoursejson.getString("courses"), new TypeToken<ArrayList<Course>>() {
                    }.getType());
                    Log.i("getCourseResult", "tmpReadingcourselist DONE - size: " + tmpReadingcourselist.size());

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("getCourseResult", "handling folder STARTED");
            // Course ids listed under Folder.orgFolder.get(5) make up the compulsory results, and
            // those under get(6) below make up the elective results.
            if (Folder.orgFolder != null && Folder.orgFolder.get(5) != null && Folder.orgFolder.get(5).getChildCourses() != null) {
                for (int i = 0; i < Folder.orgFolder.get(5).getChildCourses().size(); i++) {
                    try {
                        int cid = Folder.orgFolder.get(5).getChildCourses().get(i);

                        // Each id is looked up in Course.fullCourseListArray; an id with no course
                        // there is skipped.
                        Course tmpCourse = Course.fullCourseListArray.get(cid);
                        if (tmpCourse != null) {
                            // The member's private setting for the course, when present, overrides
                            // the course's own flag.
                            if (Member.coursePrivateSetting != null && Member.coursePrivateSetting.get(cid) != null) {
                                tmpCourse.setIsPrivate(Member.coursePrivateSetting.get(cid));
                            }
                            // Only courses not being read count. A positive credit is added to the
                            // total and the course is listed; a null or zero credit is stored back
                            // as 0 and the course is left out. Credits 3, null and 2 give 5, and
                            // the second id gets 0.
                            if (!tmpCourse.getIsReading()) {
                                Integer credit = Member.courseCredits.get(cid);
                                if (credit != null && credit > 0) {
                                    ccredit += credit;
                                    cArray.add(tmpCourse);
                                } else {
                                    Member.courseCredits.put(cid, 0);
                                }
                            }

                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (Folder.orgFolder != null && Folder.orgFolder.get(6) != null && Folder.orgFolder.get(6).getChildCourses() != null) {
                for (int i = 0; i < Folder.orgFolder.get(6).getChildCourses().size(); i++) {
                    try {
                        int cid = Folder.orgFolder.get(6).getChildCourses().get(i);
                        Log.i("cid for course result", cid + "");
                        Course tmpCourse1 = Course.fullCourseListArray.get(cid);
                        if (tmpCourse1 != null) {
                            if (Member.coursePrivateSetting.get(cid) != null) {
                                tmpCourse1.setIsPrivate(Member.coursePrivateSetting.get(cid));
                            }
                            if (!tmpCourse1.getIsReading()) {
                                Integer tmpecredit = Member.courseCredits.get(cid);
                                if (tmpecredit != null && tmpecredit > 0) {
                                    ecredit += tmpecredit;
                                    eArray.add(tmpCourse1);

                                } else {
                                    Member.courseCredits.put(cid, 0);
                                }
                            }

                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            // All three result lists are replaced together before the page is shown, so the
            // fragment never sees a mix of old and new lists.
            Course.courseResultArrayCompulsory = cArray;
            Course.courseResultArrayElective = eArray;
            Course.courseResultArrayReading = tmpReadingcourselist;

            if (ccredit >= 0)
                Member.ccount = ccredit;
            if (ecredit >= 0)
                Member.ecount = ecredit;
            // Opening the result page also closes the loading dialog shown by the menu click.
            showFragment(PageControl.COURSE_RESULT);

        }
    };

    private Runnable postProfilePic = new Runnable() {
        @Override
        public void run() {
            // The picture is read from the cache folder under ProfilePic, named by member id, for
            // example "<cacheFile>/ProfilePic/42.jpg" for member 42.
            String profilePicPath = Link.cacheFile + File.separator + "ProfilePic" + File.separator + Member.memberId + ".jpg";
            // Member id and token are sent both in the query string and as form fields alongside
            // the "uploadFile" part.
            String postURL = Link.URLhead + "picUpdate?bi=" + Member.memberId + "&bt=" + Member.token;

            Map<String, String> params = new HashMap<String, String>();
            params.put("bi", Member.memberId);
            params.put("bt", Member.token);
            Map<String, File> files = new HashMap<String, File>();
            files.put("uploadFile", new File(profilePicPath));
            try {
                String result = FileManager.post(postURL, params, files);
                Log.i("request", result);
            } catch (IOException e) {
                e.printStackTrace();
                // After a failed upload, the retry dialog appears and showFragment(PageControl.PERSONAL_SETTING) still runs
                // right after it.
                noConnectionDialog(postProfilePic);
            }
            showFragment(PageControl.PERSONAL_SETTING);
        }
    };

    private Runnable terminateExam = new Runnable() {
        @Override
        public void run() {
            JSONObject result = new JSONObject();
            // Asks the server to reset the current module's exam using the member's request
            // parameters in Member.param.
            try {
                String URL = URLs.postRetakeURL(Module.currentMid);
                result = getJSON.postJSONObject(getJSON.httpClient, URL, Member.param);
                // On success the dialogs close and the course page opens. Any other result closes
                // the dialogs and leaves the exam page open.
                if (result.getString("result").equals("success")) {
                    if (daloading != null)
                        daloading.dismiss();
                    if (daExamExit != null)
                        daExamExit.dismiss();
                    showFragment(PageControl.COURSE_PAGE);
                } else {
                    if (daloading != null)
                        daloading.dismiss();
                    if (daExamExit != null)
                        daExamExit.dismiss();
                }
            } catch (MalformedURLException e) {
                // A missing "result" key throws JSONException, and like a network error it offers
                // a retry.
                e.printStackTrace();
                noConnectionDialog(terminateExam);
            } catch (JSONException e) {
                e.printStackTrace();
                noConnectionDialog(terminateExam);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                noConnectionDialog(terminateExam);
            } catch (IOException e) {
                noConnectionDialog(terminateExam);
                e.printStackTrace();
            }

        }
    };

    private Runnable getPushMsgList = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject postmsgresult = getJSON.doGet(URLs.getPushMsgList(), Member.memberId, Member.token);
                // Only a "success" result is parsed; otherwise the list is set to empty, so the
                // notification page never receives a null list from this path.
                if (postmsgresult.has("result") && postmsgresult.getString("result").equals("success")) {
                    Gson gson = new Gson();
                    msgList = gson.fromJson(postmsgresult.getString("list"), new TypeToken<ArrayList<PushMsg>>() {
                    }.getType());
                } else {
                    msgList = new ArrayList<>();
                }
                showFragment(PageControl.NOTIFICATION_CENTER);
            } catch (Exception e) {
                e.printStackTrace();
                noConnectionDialog(getPushMsgList);
            }
        }
    };

    /**
     * Connection failure dialog; noConnectionDialog replaces it on each failure, and its own
     * buttons dismiss it.
     */
    private Dialog danoconnection = null;

    private Runnable Logout = new Runnable() {
        @Override
        public void run() {

            JSONObject result = new JSONObject();
            // The logout URL carries this device's push token.
            String tmpurl = URLs.postLogoutURL(FCMService.getDeviceToken());
            try {
                // A failed request leaves result as an empty JSONObject, so the getString call
                // below throws, res stays "" and the member stays logged in.
                result = getJSON.postJSONObject(tmpurl, Member.param);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            String res = "";
            try {
                res = result.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The loading dialog is closed whatever the outcome, so a failed logout simply returns
            // control to the current page.
            if (daloading != null)
                daloading.dismiss();

            if (res.equals("success")) {
                SharedPreferences settings =indexActivity.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
                // A null login type (no Facebook login) skips the session close.
                if("facebook".equals(Member.LoginType)){
                    if (Member.LoginType.equals("facebook")) {
                        Log.i("login type", "facebook");
                        Session session = Session.getActiveSession();
                        if (!session.isClosed()) {
                            Log.i("session is not closed", "session is not closed");
                            session.closeAndClearTokenInformation();

                        }
                    }
                }

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("token", "");
                editor.putString("memberId", "");
                // clear() removes every key in the "ValriLio" preferences, including the locale,
                // not just the token and member id that were blanked above.
                editor.clear();
                editor.apply();
                editor.commit();
                // The page is reset and course data marked as not ready, so the next IndexActivity
                // starts at the index and reloads.
                PageControl.setCurrentPage(PageControl.INDEX);
                // The application context is used for the intent, and the activity is finished
                // after LoginActivity starts so back does not return here.
                Intent myIntent = new Intent(indexActivity.getApplicationContext(), LoginActivity.class);

                startActivity(myIntent);
                isCourseDataReady = false;
                indexActivity.finish();

            }

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (Session.getActiveSession() != null && statusCallback != null) {
                Session.getActiveSession().removeCallback(statusCallback);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FolderOrder.putFolderOrderJSONStringTOLog(indexActivity);
        UploadLogs uploadLogs = new UploadLogs(indexActivity);
        uploadLogs.uploadLogs();
        new UpdateUtil().checkUpdates(indexActivity);

    }

    /**
     * Highest user update date seen so far; it is static, so it is kept across activity instances
     * within the process.
     */
    private static long userVersion = 0l;

    /**
     * Runs at the start of the worker runnables, off the main thread, because it may make a
     * blocking profile request. It compares UpdateUtil.userLastUpdateDate after getUpdateDate has
     * run.
     */
    private void checkUserUpdate() {
        UpdateUtil.getUpdateDate(indexActivity);
        if (UpdateUtil.userLastUpdateDate > userVersion) {
            userVersion = UpdateUtil.userLastUpdateDate;
        }
        // A negative update date triggers a full profile fetch, loaded into Member and cached as
        // JSON under "UserJsonStorage". If the fetch fails, user stays an empty object and that
        // empty JSON is what gets stored.
        if (UpdateUtil.userLastUpdateDate < 0) {
            SharedPreferences settings = getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
            String url = URLs.getUserProfile();
            SharedPreferences.Editor editor = settings.edit();
            JSONObject user = new JSONObject();
            try {
                user = getJSON.doGet(url, Member.memberId, Member.token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            UpdateUtil.putJsontoUserObject(user);
            UpdateUtil.putTmpMemberToMember();
            editor.putString("UserJsonStorage", user.toString());
            editor.commit();
        } else if (UpdateUtil.isUpdateUserUpdateDate) {
            Log.i("IndexFragment", "User need update");
            UpdateUtil.putTmpMemberToMember();
            UpdateUtil.isUpdateUserUpdateDate = false;
        }
    }

    /**
     * Receives every Facebook session state change and keeps only the access token of an opened
     * session.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if(session.isOpened()) {
                Log.i("access token", "received");
                Member.fbAccessToken = session.getAccessToken();
            }
        }
    }

    /**
     * Replaces any current loading dialog with a new non-cancelable one; callers post their worker
     * runnable right after calling it.
     */
    private void showLoading() {
        if (daloading != null) {
            daloading.dismiss();
        }
        daloading = new Dialog(indexActivity);
        daloading.requestWindowFeature(daloading.getWindow().FEATURE_NO_TITLE);
        daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        daloading.setContentView(R.layout.loading);
        daloading.setCancelable(false);
        daloading.show();
    }
}
