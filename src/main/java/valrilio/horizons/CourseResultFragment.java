/*
 * Applies the language saved in preferences to the app's resources, then shows a course result
 * summary. Before the view is built, the page it came from is recorded as the previous page when
 * PageControl marks it backable, and the current page becomes COURSE_RESULT. The summary is an
 * expandable list filled by CourseResultExpAdapter, whose groups open according to which of
 * Course's result lists have entries and cannot be toggled by tapping. Above it, a text gets
 * Member's credit requirements written into its placeholders. A privacy link opens PrivacyFragment
 * on the back stack.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.adapters.CourseResultExpAdapter;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;

public class CourseResultFragment extends Fragment{
        private int folderId = 0;
        private Dialog daloading;
        private ExpandableListView courseResultEL;
        private final int GOTOCOURSE = 999123;
        private final int STAY = 999887;
        private JSONObject jsonObject1 = new JSONObject();
        private HandlerThread mThread;
        private Handler mThreadHandler;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Resources resource = getResources();
            SharedPreferences prefs = getActivity().getSharedPreferences("ValriLio",
                    Context.MODE_PRIVATE);
            // A saved value that matches none of the cases below gets Locale.US.
            String locale = prefs.getString("current_locale", "");
            Log.i("locale",locale);
            DisplayMetrics dm = resource.getDisplayMetrics();
            Configuration conf = resource.getConfiguration();
            // The Chinese codes must match exactly, so "zh_HK" matches no case and falls to
            // Locale.US; the other languages match by prefix, as "de_AT" takes the de branch.
            if (locale.equals("zh_TW")) {
                conf.locale = Locale.TRADITIONAL_CHINESE;
            } else if (locale.equals("zh_CN")) {
                conf.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (locale.startsWith("th")) {
                conf.locale = new Locale("th", "th", "TH");
            } else if (locale.startsWith("ro")) {
                conf.locale = new Locale("ro", "ro", "RO");
            }else if (locale.startsWith("es")) {
                conf.locale = new Locale("es", "es", "ES");
            }else if (locale.startsWith("pt")) {
                conf.locale = new Locale("pt", "pt", "PT");
            }else if (locale.startsWith("de")) {
                conf.locale = new Locale("de", "de", "DE");
            }else if (locale.startsWith("fr")) {
                conf.locale = new Locale("fr", "fr", "FR");
            }else if (locale.startsWith("it")) {
                conf.locale = new Locale("it", "it", "IT");
            }else if (locale.startsWith("cs")) {
                conf.locale = new Locale("cs", "cs", "CS");
            }else if (locale.startsWith("sk")) {
                conf.locale = new Locale("sk", "sk", "SK");
            }else if (locale.startsWith("hu")) {
                conf.locale = new Locale("hu", "hu", "HU");
            }else if (locale.startsWith("ru")) {
                conf.locale = new Locale("ru", "ru", "RU");
            }else if (locale.startsWith("lt")) {
                conf.locale = new Locale("lt", "lt", "LT");
            }
            else if (locale.startsWith("lv")) {
                conf.locale = new Locale("lv", "lv", "LV");
            }
            else if (locale.startsWith("vi")) {
                conf.locale = new Locale("vi", "vi", "VI");
            }
            else {
                conf.locale = Locale.US;
            }
            // Done before inflating so the layout's strings, including the credit text edited
            // below, come from the chosen language.
            resource.updateConfiguration(conf, dm);

            // Starts a looper thread that is never used; onDestroyView quits it.
            mThread = new HandlerThread("name");
            mThread.start();
            mThreadHandler = new Handler(mThread.getLooper());

            // The previous page must be read from the current page before the line below
            // overwrites it. A non-backable origin leaves the earlier previous page in place.
            if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
                PageControl.setPreviousPage(PageControl.getCurrentPage());
            }
            Log.i("previous page number",""+ PageControl.getPreviousPage());
            PageControl.setCurrentPage(PageControl.COURSE_RESULT);
            View rootView = inflater.inflate(R.layout.course_result, container, false);
            IndexActivity.viewActionsContentView.setSwipingType(0);

            ImageView f1Image = (ImageView) rootView.findViewById(R.id.leftmenuimage);
            // Toggles the activity's shared side-menu view between showing the menu and showing
            // the content.
            f1Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(IndexActivity.viewActionsContentView.isActionsShown()){
                        IndexActivity.viewActionsContentView.showContent();
                    }else{
                        IndexActivity.viewActionsContentView.showActions();
                    }
                }
            });
            LinearLayout privacy = (LinearLayout) rootView.findViewById(R.id.privacy);
            privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the content area and adds to the back stack, so Back returns to
                    // this summary.
                    PrivacyFragment privacyFragment = new PrivacyFragment();
                    FragmentManager manager = getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.content, privacyFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            TextView orgCourseDetail = (TextView) rootView.findViewById(R.id.orgCourseDetail);
            courseResultEL = (ExpandableListView)rootView.findViewById(R.id.courseResultEL);

            CourseResultExpAdapter courseResultExpAdapter = new CourseResultExpAdapter(getActivity());
            // The adapter must be set before expandGroup is called below, since expansion refers
            // to groups the adapter supplies.
            courseResultEL.setAdapter(courseResultExpAdapter);
            // Groups 0, 1 and 2 are paired with the compulsory, elective and reading lists; a list
            // with no entries leaves its group collapsed.
            if(Course.courseResultArrayCompulsory.size() > 0){
                courseResultEL.expandGroup(0);
            }

            if(Course.courseResultArrayElective.size() > 0){
                courseResultEL.expandGroup(1);
            }
            if(Course.courseResultArrayReading.size() > 0){
                courseResultEL.expandGroup(2);
            }


            // Each placeholder in the layout text is replaced with Member's values, and the total
            // placeholder gets eleReq and comReq combined with +. A placeholder missing from the
            // text is simply left as it was.
            orgCourseDetail.setText(orgCourseDetail.getText().toString().replace("__comcredit__", Member.comReq + "").replace("__elecredit__",Member.eleReq + "").replace("__totalcredit__", (Member.eleReq + Member.comReq) + ""));
            courseResultEL.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true consumes every group tap, so groups stay expanded or
                    // collapsed exactly as set above.
                    return true;
                }
            });


            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mThread.quit();
        }
    }
