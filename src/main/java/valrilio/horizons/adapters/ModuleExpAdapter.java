/*
 * Drives an ExpandableListView of one course's modules: each module gets a header row and exactly
 * one child row with a description, a thumbnail, audio play/pause, exam and video buttons, plus a
 * long-press radial menu. A tap first records the selected module in static state
 * (Module.currentMid, Course.currentCoursePage, Module.currentModulePosition), usually shows a
 * loading dialog, and then posts a Runnable to mThreadHandler. Those Runnables make the server
 * calls through getJSON and report back to mHandler with integer message codes; mHandler switches
 * fragments, starts video activities or toggles row views. Audio state lives in the static
 * AudioPlayer.mediaPlayer and in static *_public view references, so every instance shares it.
 * Network failures go to noConnectionDialog, whose reconnect button posts the same Runnable again.
 */
package valrilio.horizons.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.BookmarkFragment;
import valrilio.horizons.CommentFragment;
import valrilio.horizons.CourseFragment;
import valrilio.horizons.CustomVideoActivity;
import valrilio.horizons.ExamFragment;
import valrilio.horizons.MYSTUVideoActivity;
import valrilio.horizons.ModuleImageFragment;
import valrilio.horizons.ProductFragment;
import valrilio.horizons.R;
import valrilio.horizons.YouTubeActivity;
import valrilio.horizons.YoukuActivity;
import valrilio.horizons.functions.ColorManager;
import valrilio.horizons.functions.FileManager;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.Media;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.AudioPlayer;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.MYSTUVideo;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.Option;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Product;
import valrilio.horizons.objects.Question;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.objects.youku;
import valrilio.horizons.utils.YouTubeUtil;

/**
 * Only one group stays expanded at a time: onGroupExpanded collapses the last expanded group
 * before recording the new one.
 */
public class ModuleExpAdapter extends BaseExpandableListAdapter {
    private Context myContext;
    private ArrayList<Module> moduleList;
    private int catId;
    private FragmentTransaction transaction;
    private ExpandableListView expListView;
    /**
     * Index of the group collapsed when a different group expands; it starts at 0, so the first
     * expansion of any other group tries to collapse group 0.
     */
    private int lastExpandedGroupPosition = 0;
    /**
     * getChildView reassigns these on every call, so mHandler's hasAudio, noAudio, hasExam and
     * noExam cases act on the row bound most recently, not on the row whose check was posted.
     */
    private ImageView module_audio_play, module_audio_pause, module_exam, moduleVideoImg, moduleVideoPlayButton;
    /**
     * Captured on an audio play tap so that the Playing and Complete messages update the row whose
     * audio is active. They are static, so every adapter instance shares them.
     */
    private static ImageView module_exam_public, module_audio_play_public, module_audio_pause_public, moduleVideoPlayButton_public;
    private static ProgressBar module_audio_progress_public;
    /**
     * Written on each expansion and only read by the log statements.
     */
    private int currentExpandedGroupPosition;
    /**
     * daloading is the non-cancelable loading overlay and danoconnection the connection-failure
     * dialog; each one is dismissed before it is replaced by a new Dialog.
     */
    private Dialog daloading, danoconnection;
    /**
     * Codes for Message.what handled by mHandler. Only their distinctness matters, because the
     * switch compares them by value.
     */
    private final int YOUTUBEVIDEO = 93093029;
    private final int GOTOEXAM = 9998878;
    private final int STAY = 9998870;
    private final int PRODUCT = 9997700;
    private final int STAY1 = 10789969;
    private final int Complete = 89707098;
    private final int Playing = 93730947;
    private final int YOUKUVIDEO = 309378393;
    private final int MYSTUVIDEO = 5349;
    private final int MODULE_IMAGE = 9998770;
    private CourseFragment courseFragment;
    /**
     * Index of this adapter's course in Course.courseListArray; taps copy it into
     * Course.currentCoursePage before posting work.
     */
    private int PagerPosition;
    /**
     * Handler for the worker looper. Every network Runnable in this class is posted here, so they
     * run off the UI thread and one at a time in posting order.
     */
    private Handler mThreadHandler;
    private HandlerThread mThread;
    /**
     * Offset in milliseconds saved by the pause button and used by seekTo on resume; it is reset
     * to 0 whenever the player is released or completes.
     */
    private int playbackPosition = 0;
    private final int CUSTOMVIDEO = 12345675;
    /**
     * Replies from checkAudio and checkExam telling mHandler whether the current module has audio
     * or an exam.
     */
    private final int noAudio = 18151915;
    private final int noExam = 18152807;
    private final int hasAudio = 18151916;
    private final int hasExam = 18152808;
    /**
     * Module id read by checkAudio, checkExam and getQuestion when they run. Each post sets it
     * first, but a later getChildView can overwrite it before a queued Runnable runs.
     */
    private int mid;
    /**
     * Container for the long-press menu buttons; every menu action empties it and brings
     * mContainer back to the front.
     */
    private RelativeLayout flowerRL;
    /**
     * Recreated on each long press, so the listeners always belong to the newest buttons.
     */
    private Button bookmark, product, falvourCourse, comment, email;
    private PagerContainer mContainer;
    private Resources res;

    /**
     * Stores the collaborators and caches Resources for the toast and subject strings used by the
     * Runnables.
     */
    public ModuleExpAdapter(Context myContext, ArrayList<Module> dataSet, int catId, ExpandableListView expListView, CourseFragment courseFragment, int PagerPosition, Handler mThreadHandler, HandlerThread mThread, RelativeLayout flowerRL, PagerContainer mContainer) {
        this.myContext = myContext;
        this.moduleList = dataSet;
        this.catId = catId;
        this.expListView = expListView;
        this.courseFragment = courseFragment;
        this.PagerPosition = PagerPosition;
        this.mThreadHandler = mThreadHandler;
        this.mThread = mThread;
        this.flowerRL = flowerRL;
        this.mContainer = mContainer;
        res = myContext.getResources();
    }

    /**
     * Children carry no model object or id; getChildView reads everything from moduleList by
     * groupPosition.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean isChildSelectable(
            int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Ids are not stable: getGroupId and getChildId both return 0.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Binds the single child row of a module. It resets the audio controls, starts background
     * checks for audio and exam, loads a thumbnail, and wires the exam, video, play, pause and
     * long-press handlers to this groupPosition.
     */
    @Override
    public View getChildView(
            final int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        // Inflates only when there is no recycled row; otherwise the recycled row's views are
        // reused and reset below.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) myContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.module_child_row, null);
        }

        TextView moduleDetail = (TextView) convertView.findViewById(R.id.moduleDetail);
        TextView moduleTitleWord = (TextView) convertView.findViewById(R.id.moduleTitleWord);
        final ProgressBar module_audio_progress = (ProgressBar) convertView.findViewById(R.id.module_audio_progress);
        module_audio_play = (ImageView) convertView.findViewById(R.id.module_audio_play);
        module_audio_pause = (ImageView) convertView.findViewById(R.id.module_audio_pause);
        module_exam = (ImageView) convertView.findViewById(R.id.module_exam);
        moduleVideoImg = (ImageView) convertView.findViewById(R.id.moduleVideoImg);
        moduleVideoPlayButton = (ImageView) convertView.findViewById(R.id.moduleVideoPlayButton);
        // The row may be recycled from one that was playing, so the controls go back to idle: play
        // visible, pause and spinner hidden.
        module_audio_play.setVisibility(View.VISIBLE);
        module_audio_pause.setVisibility(View.GONE);
        module_audio_progress.setVisibility(View.GONE);

        // mid must be set before the posts, because checkAudio and checkExam read the field when
        // they run on the worker.
        mid = moduleList.get(groupPosition).getMid();
        mThreadHandler.post(checkAudio);
        mThreadHandler.post(checkExam);

        // getCatRGB holds hex digits without the '#', for example "FF8800" becomes "#FF8800"; a
        // parse failure is caught and the default background stays.
        try {
            module_audio_play.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(PagerPosition).getCatRGB()));
            module_exam.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(PagerPosition).getCatRGB()));
            module_audio_pause.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(PagerPosition).getCatRGB()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Exams are hidden in reading-only courses; mHandler's hasExam case checks the same
            // flag, so a later hasExam reply does not show the button again.
            if (Course.courseListArray.get(PagerPosition).getIsReading() == true) {
                module_exam.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The thumbnail is the module's first image when there is one, otherwise a video thumbnail
        // built from the YouTube id found in the module path. Rows with neither keep whatever
        // image the view already shows.
        if (moduleList.get(groupPosition).getImages().size() > 0) {
            AQuery aq = new AQuery(courseFragment.getActivity(), convertView);
            String url = Link.getModulePicURL(moduleList.get(groupPosition).getImages().get(0).getFilename());
            // The AQuery image call with memCache false and fileCache true caches the download on
            // disk but not in memory.
            aq.id(R.id.moduleVideoImg).image(url, false, true);
        } else {
            if (moduleList.get(groupPosition).getPath() != null && !moduleList.get(groupPosition).getPath().equals("")) {
                String vid = YouTubeUtil.getYoutubeID(moduleList.get(groupPosition).getPath(), courseFragment.getActivity());
                AQuery aq = new AQuery(courseFragment.getActivity(), convertView);
                String url = Link.getVideoImageURL(vid);
                aq.id(R.id.moduleVideoImg).image(url, false, true);
            }
        }
        // Opens the exam for this module: it releases any audio, may enroll the user locally,
        // records the selection and posts getQuestion, which ends with GOTOEXAM or STAY.
        module_exam.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The read-only check uses Course.currentCoursePage rather than PagerPosition, so
                // it reflects whichever page last set that field.
                if (Course.courseListArray.get(Course.currentCoursePage).getIsReading()) {
                    Toast.makeText(myContext,
                            res.getString(R.string.this_is_read_only_course),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    // The loading dialog cannot be cancelled by the user; GOTOEXAM, STAY, a
                    // non-success result or noConnectionDialog dismisses it.
                    daloading = new Dialog(myContext);
                    daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    daloading.setContentView(R.layout.loading);
                    daloading.setCancelable(false);
                    daloading.show();
                    // Playback stops before leaving for the exam; playbackPosition is cleared so
                    // that a later play tap does not seek into the old track.
                    if (AudioPlayer.mediaPlayer != null) {
                        AudioPlayer.mediaPlayer.release();
                        AudioPlayer.mediaPlayer = null;
                        playbackPosition = 0;
                    }

                    // First interaction with a non-reading course the user has not enrolled in:
                    // its cid is appended to the first folder's child list, the folder size is
                    // refreshed and the course is marked enrolled in fullCourseListArray, which is
                    // looked up by cid.
                    if (Course.courseListArray.get(Course.currentCoursePage).getIsReading() == false && Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).getIsEnrolled() == false) {
                        Folder.IndexFolder.get(0).getChildCourses().add(Course.courseListArray.get(Course.currentCoursePage).getCid());
                        Folder.IndexFolder.get(0).setSize(Folder.IndexFolder.get(0).getChildCourses().size());
                        Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).setIsEnrolled(true);
                    }
                    // The selection is written to the static fields before the post, because
                    // getQuestion reads mid and later screens read the Module and Course statics.
                    mid = moduleList.get(groupPosition).getMid();
                    Module.currentMid = mid;
                    Course.currentCoursePage = PagerPosition;
                    Module.currentModulePosition = groupPosition;

                    Module.isGroupOpen = true;
                    mThreadHandler.post(getQuestion);
                }
            }
        });

        // Plays this module's video: it stops audio, records the selection, marks reading courses
        // as read, shows loading and posts getVideoLink to pick the player.
        moduleVideoPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AudioPlayer.mediaPlayer != null) {
                    AudioPlayer.mediaPlayer.stop();
                    AudioPlayer.mediaPlayer.release();
                    AudioPlayer.mediaPlayer = null;
                    playbackPosition = 0;
                }
                mid = moduleList.get(groupPosition).getMid();
                Module.currentMid = mid;
                Course.currentCoursePage = PagerPosition;
                Module.currentModulePosition = groupPosition;
                // For a reading course, a video view counts as reading: readed notifies the
                // server, and the module score is set to 6.0 in both courseListArray and
                // fullCourseListArray so that header colours reflect it.
                if (Course.courseListArray.get(Course.currentCoursePage).getIsReading()) {
                    mThreadHandler.post(readed);
                    Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).setModuleScore(6.0);
                    Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).getModuleList().get(Module.currentModulePosition).setModuleScore(6.0);
                }
                if (daloading != null) {
                    daloading.dismiss();
                }
                daloading = new Dialog(myContext);
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                // show() is guarded so that a failure to attach the dialog does not stop the
                // getVideoLink post below.
                try {
                    daloading.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // getVideoLink reads Module.currentMid and Module.currentModulePosition, which
                // were set just above.
                mThreadHandler.post(getVideoLink);
            }
        });

        module_audio_play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mid = moduleList.get(groupPosition).getMid();
                Module.currentMid = mid;
                Course.currentCoursePage = PagerPosition;
                Module.currentModulePosition = groupPosition;
                // Video stays disabled while audio is active; the pause handler and the Complete
                // message enable it again.
                moduleVideoPlayButton.setEnabled(false);
                // With no player, audio is fetched and prepared by getAudio on the worker thread, and
                // the spinner is shown until Playing arrives.
                if (AudioPlayer.mediaPlayer == null) {
                    AudioPlayer.mediaPlayer = new MediaPlayer();
                    module_audio_play.setVisibility(View.GONE);
                    module_audio_progress.setVisibility(View.VISIBLE);
                    currentGroupPosition = groupPosition;
                    Module.currentMid = moduleList.get(groupPosition).getMid();
                    mThreadHandler.post(getAudio);
                } else {
                    // A paused player resumes from playbackPosition, on the row that started it. On
                    // another module's row it is stopped and that module's audio is fetched.
                    if (!AudioPlayer.mediaPlayer.isPlaying() && module_audio_play_public == v) {
                        AudioPlayer.mediaPlayer.seekTo(playbackPosition);
                        AudioPlayer.mediaPlayer.start();
                        module_audio_play.setVisibility(View.GONE);
                        module_audio_pause.setVisibility(View.VISIBLE);
                        currentGroupPosition = groupPosition;
                        Module.currentMid = moduleList.get(groupPosition).getMid();
                    } else {
                        AudioPlayer.mediaPlayer.stop();
                        AudioPlayer.mediaPlayer.release();
                        module_audio_play.setVisibility(View.GONE);
                        module_audio_progress.setVisibility(View.VISIBLE);
                        currentGroupPosition = groupPosition;
                        Module.currentMid = moduleList.get(groupPosition).getMid();
                        mThreadHandler.post(getAudio);
                    }

                }
                // These references point Playing and Complete at this row. They are assigned after
                // the branch above, but getAudio's messages are handled later on mHandler, so the
                // assignment is already in place when those messages arrive.
                module_audio_play_public = module_audio_play;
                module_audio_pause_public = module_audio_pause;
                module_audio_progress_public = module_audio_progress;
                module_exam_public = module_exam;
                moduleVideoPlayButton_public = moduleVideoPlayButton;
                moduleVideoPlayButton.setEnabled(false);
            }
        });

        // Pauses playback and puts the row back in its idle state so that play can resume.
        module_audio_pause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // playbackPosition is saved before pause() so the next play press can seek back to
                // it. A player already released elsewhere (a page drag, a header tap) has nothing
                // to pause.
                if (AudioPlayer.mediaPlayer != null) {
                    playbackPosition = AudioPlayer.mediaPlayer.getCurrentPosition();
                    AudioPlayer.mediaPlayer.pause();
                }
                // The controls are reset even when no player exists, so the row never stays in the
                // pause state.
                module_audio_pause.setVisibility(View.GONE);
                module_audio_play.setVisibility(View.VISIBLE);
                module_audio_progress.setVisibility(View.GONE);
                moduleVideoPlayButton.setEnabled(true);
            }
        });

        // The title uses the category colour; an unparsable colour keeps the layout's default.
        try {
            moduleTitleWord.setTextColor(Color.parseColor("#" + Course.courseListArray.get(PagerPosition).getCatRGB()));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The description text is also the target of the long-press menu below.
        moduleDetail.setText(moduleList.get(groupPosition).getDescription());

        // Long press opens a radial menu of shortcut buttons in flowerRL, placed near the pressed
        // row. Returning false at the end leaves the long press unconsumed.
        moduleDetail.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The menu actions read these statics, so they must describe the pressed module
                // before any button is tapped.
                mid = moduleList.get(groupPosition).getMid();
                Module.currentMid = mid;
                Course.currentCoursePage = PagerPosition;
                Module.currentModulePosition = groupPosition;
                // location[1] is the view's top edge in screen pixels and sets the menu's vertical
                // anchor.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                Log.d("X & Y", location[0] + " " + location[1]);
                WindowManager wm = (WindowManager) myContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                myContext.getApplicationContext().getResources().getDisplayMetrics();

                int w = 0;
                int h = 0;

                // Up to API 13 the deprecated getWidth and getHeight give the size; later versions
                // fill a Point through getSize.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                    w = disp.getWidth();
                    h = disp.getHeight();
                } else {
                    Point size = new Point();
                    disp.getSize(size);
                    w = size.x;
                    h = size.y;
                }
                int widthAndHeight = 0;
                float width = w;
                float height = h;
                int y = location[1];
                // The margins are one fifteenth of the screen height. With h = 1920, lowerY = 128
                // and upperY = 1792; y = 600 gives height 650, y = 1850 gives 1792 and y = 90
                // gives 128.
                int upperY = h - h / 15;
                int lowerY = h / 15;

                // keep the menu's vertical position inside the screen margins
                if (y < upperY && location[1] > lowerY) {
                    height = location[1] + 50;
                } else if (location[1] > upperY) {
                    height = upperY;
                } else if (location[1] < lowerY) {
                    height = lowerY;
                }
                Log.d("width", w + "");
                Log.d("height", (int) height + "");
                px2dip(myContext, width);
                px2dip(myContext, height);
                flowerRL.bringToFront();

                // New buttons are made on every long press; the application context is used, and
                // the backgrounds below supply their look.
                bookmark = new Button(
                        myContext.getApplicationContext());
                product = new Button(
                        myContext.getApplicationContext());
                falvourCourse = new Button(
                        myContext.getApplicationContext());
                comment = new Button(
                        myContext.getApplicationContext());
                email = new Button(
                        myContext.getApplicationContext());

                // Each button is square at one eighth of the screen width, for example 1080 / 8 =
                // 135 px.
                widthAndHeight = w / 8;

                android.widget.RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                        widthAndHeight, widthAndHeight);

                bookmark.setLayoutParams(lp2);
                product.setLayoutParams(lp2);
                falvourCourse.setLayoutParams(lp2);
                comment.setLayoutParams(lp2);
                email.setLayoutParams(lp2);

                bookmark.setBackgroundResource(R.drawable.a1);
                product.setBackgroundResource(R.drawable.a3);
                falvourCourse.setBackgroundResource(R.drawable.a2);
                comment.setBackgroundResource(R.drawable.a4);
                email.setBackgroundResource(R.drawable.a5);

                bookmark.bringToFront();
                product.bringToFront();
                falvourCourse.bringToFront();
                comment.bringToFront();
                email.bringToFront();

                // Bookmark: it closes the menu, logs VIEW_CLASS_KEYWORD for the module and
                // replaces the content with BookmarkFragment on the back stack, so back returns to
                // the course page.
                bookmark.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        flowerRL.removeAllViews();
                        mContainer.bringToFront();
                        Module.isGroupOpen = true;
                        Logs.addToLogs(Logs.VIEW_CLASS_KEYWORD, "" + Module.currentMid, myContext);
                        PageControl.setPreviousPage(PageControl.COURSE_PAGE);
                        BookmarkFragment bookmarkFragment = new BookmarkFragment();
                        FragmentTransaction tx = courseFragment.getFragmentManager().beginTransaction();
                        tx.replace(R.id.content, bookmarkFragment);
                        tx.addToBackStack(null);
                        tx.commit();
                    }
                });

                // Product: it logs VIEW_CLASS_PRODUCT_LIST and opens ProductFragment directly; it
                // does not call getProductList first.
                product.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        flowerRL.removeAllViews();
                        mContainer.bringToFront();
                        Module.isGroupOpen = true;
                        PageControl.setPreviousPage(PageControl.COURSE_PAGE);
                        Logs.addToLogs(Logs.VIEW_CLASS_PRODUCT_LIST, "" + Module.currentMid, myContext);
                        ProductFragment prodouctFragment = new ProductFragment();
                        FragmentTransaction tx = courseFragment.getFragmentManager().beginTransaction();
                        tx.replace(R.id.content, prodouctFragment);
                        tx.addToBackStack(null);
                        tx.commit();

                    }
                });

                // Favourite: it shows the loading overlay and posts addCourseToFavour, which
                // dismisses it after its toast.
                falvourCourse.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        flowerRL.removeAllViews();
                        mContainer.bringToFront();
                        Module.isGroupOpen = true;
                        if (daloading != null) {
                            daloading.dismiss();
                        }
                        daloading = new Dialog(
                                myContext);
                        daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        daloading.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        daloading.setContentView(R.layout.loading);
                        daloading.setCancelable(false);
                        daloading.show();
                        mThreadHandler.post(addCourseToFavour);
                    }
                });

                // Comment: it opens CommentFragment on the back stack for the module held in
                // Module.currentMid.
                comment.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        flowerRL.removeAllViews();
                        mContainer.bringToFront();
                        Module.isGroupOpen = true;
                        PageControl.setPreviousPage(PageControl.COURSE_PAGE);
                        CommentFragment commentFragment = new CommentFragment();
                        FragmentTransaction tx = courseFragment.getFragmentManager().beginTransaction();
                        tx.replace(R.id.content, commentFragment);
                        tx.addToBackStack(null);
                        tx.commit();
                    }
                });

                // Email: it closes the menu and posts sendEmail, which builds the HTML body and
                // opens a share chooser.
                email.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        flowerRL.removeAllViews();
                        mContainer.bringToFront();
                        Module.isGroupOpen = true;
                        mThreadHandler.post(sendEmail);

                    }
                });

                // Views added later draw above earlier siblings in the RelativeLayout, so email is
                // on top of the stack at the start point.
                flowerRL.addView(bookmark);
                flowerRL.addView(product);
                flowerRL.addView(comment);
                flowerRL.addView(email);

                // All end points lie on a circle of radius w / 6 around (width / 2.5, height).
                // With w = 1080 the radius is 180 and startX is 432, so the points are (432, y -
                // 180), (612, y), (432, y + 180) and (252, y); the cosines of ±π/2 come out as
                // tiny non-zero doubles.
                int radius = w / 6;
                final float startX = width / 2.5f;
                final float startY = height;

                float endXLeft = (float) (startX + radius * (Math.cos(Math.PI / 2)));
                float endYLeft = (float) (startY - radius * (Math.sin(Math.PI / 2)));

                float endXCenter = (float) (startX + radius * (Math.cos(0)));
                float endYCenter = (float) (startY - radius * (Math.sin(0)));

                float endXBottom = (float) (startX + radius * (Math.cos(-Math.PI / 2)));
                float endYBottom = (float) (startY - radius * (Math.sin(-Math.PI / 2)));

                float endXRight = (float) (startX + radius * (Math.cos(-Math.PI)));
                float endYRight = (float) (startY - radius * (Math.sin(-Math.PI)));


                // From Honeycomb on, the nineoldandroids animators play together. bookmark moves
                // one step, email two, comment three and product four along the same path of
                // points, so each stops one quarter turn further around the circle.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

                    ObjectAnimator moveX = ObjectAnimator.ofFloat(bookmark, "x", startX, endXLeft);
                    ObjectAnimator moveY = ObjectAnimator.ofFloat(bookmark, "y", startY, endYLeft);

                    ObjectAnimator moveXSecond = ObjectAnimator.ofFloat(email, "x", startX, endXLeft, endXCenter);
                    ObjectAnimator moveYSecond = ObjectAnimator.ofFloat(email, "y", startY, endYLeft, endYCenter);

                    ObjectAnimator moveXThird = ObjectAnimator.ofFloat(comment, "x", startX, endXLeft, endXCenter, endXBottom);
                    ObjectAnimator moveYThird = ObjectAnimator.ofFloat(comment, "y", startY, endYLeft, endYCenter, endYBottom);


                    ObjectAnimator moveXForth = ObjectAnimator.ofFloat(product, "x", startX, endXLeft, endXCenter, endXBottom, endXRight);
                    ObjectAnimator moveYForth = ObjectAnimator.ofFloat(product, "y", startY, endYLeft, endYCenter, endYBottom, endYRight);

                    AnimatorSet aSet = new AnimatorSet();
                    aSet.playTogether(moveX, moveY, moveXSecond, moveYSecond, moveXThird,
                            moveYThird, moveXForth, moveYForth);
                    aSet.start();
                } else {
                    // Below Honeycomb there is no animation; each button is placed at its end
                    // point directly, using left and top margins from flowerRL's top-left corner.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            widthAndHeight, widthAndHeight);

                    RelativeLayout.LayoutParams lp2Second = new RelativeLayout.LayoutParams(
                            widthAndHeight, widthAndHeight);

                    RelativeLayout.LayoutParams lp2Third = new RelativeLayout.LayoutParams(
                            widthAndHeight, widthAndHeight);

                    RelativeLayout.LayoutParams lp2Forth = new RelativeLayout.LayoutParams(
                            widthAndHeight, widthAndHeight);

                    lp.setMargins(Math.round(endXLeft), Math.round(endYLeft), 0, 0);
                    lp2Second.setMargins(Math.round(endXCenter), Math.round(endYCenter), 0, 0);
                    lp2Third.setMargins(Math.round(endXBottom), Math.round(endYBottom), 0, 0);
                    lp2Forth.setMargins(Math.round(endXRight), Math.round(endYRight), 0, 0);

                    bookmark.setLayoutParams(lp);
                    email.setLayoutParams(lp2Second);
                    comment.setLayoutParams(lp2Third);
                    product.setLayoutParams(lp2Forth);
                }
                return false;
            }
        });
        // Binding the last group's child triggers notifyDataSetChanged, which asks the list to
        // rebind its visible rows.
        if (groupPosition == moduleList.size() - 1) {
            notifyDataSetChanged();
        }
        return convertView;
    }

    /**
     * Every module has exactly one child, the detail row.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return moduleList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Binds the module header: arrow direction, a two-digit number and the title, with the number
     * coloured by the module score.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // An out-of-range position returns the view unchanged, or null when nothing was recycled.
        if (groupPosition < moduleList.size()) {
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) myContext.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.module_group_row, null);
            }
            TextView moduleStatus, moduleTitle;
            moduleTitle = (TextView) convertView.findViewById(R.id.moduleTitle);
            moduleStatus = (TextView) convertView.findViewById(R.id.moduleNo);
            ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
            if (isExpanded) {
                arrow.setImageResource(R.drawable.down_arrow);
            } else {
                arrow.setImageResource(R.drawable.right_arrow);
            }
            moduleTitle.setText(moduleList.get(groupPosition).getName());
            // Numbering is one-based and padded to two digits: position 0 gives "01", 8 gives
            // "09", 9 gives "10" and 98 gives "99"; from position 99 on, the number text is not
            // set here.
            if (groupPosition < 9) {
                moduleStatus.setText("0" + (groupPosition + 1));
            } else if (groupPosition >= 9 && groupPosition < 99) {
                moduleStatus.setText("" + (groupPosition + 1));
            }


            // ColorManager maps the module score to a colour string that Color.parseColor accepts.
            moduleStatus.setTextColor(Color.parseColor(ColorManager.getResultColor((moduleList.get(groupPosition).getModuleScore()))));
            // The font is loaded from assets on every bind.
            Typeface tf = Typeface.createFromAsset(courseFragment.getActivity().getAssets(), "PTSansNarrow_Regular.ttf");
            moduleStatus.setTypeface(tf);
        }
        return convertView;
    }

    /**
     * Returns the static ignoreDisabled flag, which starts false, so ExpandableListView checks
     * isChildSelectable for each item.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return ignoreDisabled;
    }

    public static boolean ignoreDisabled = false;

    /**
     * Handles a group expanding: the previous group collapses, the view is logged locally and on
     * the server, and a reading course is marked enrolled.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        currentExpandedGroupPosition = groupPosition;
        Log.d("expand", "expand2" + lastExpandedGroupPosition + groupPosition + currentExpandedGroupPosition);
        // collapseGroup triggers onGroupCollapsed, which sets Module.isGroupOpen to false;
        // assigning true afterwards leaves it true while a group is open.
        if (groupPosition != lastExpandedGroupPosition)
            expListView.collapseGroup(lastExpandedGroupPosition);
        super.onGroupExpanded(groupPosition);
        Module.isGroupOpen = true;
        // The local log takes the module id from Course.currentCoursePage's list, while the server
        // log below uses PagerPosition.
        Logs.addToLogs(Logs.VIEW_CLASS, "" + Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(groupPosition).getMid(), myContext);
        // sendLogToServer runs on an AsyncTask thread, so expanding a group does not wait for the
        // post.
        new sendLogToServer().execute(Course.courseListArray.get(PagerPosition).getModuleList().get(groupPosition).getMid());
        lastExpandedGroupPosition = groupPosition;
        Log.d("expand", "1" + lastExpandedGroupPosition + groupPosition + currentExpandedGroupPosition);
        // The reverse of the exam button's rule: expanding a group in a reading course that is not
        // yet enrolled appends its cid to the first folder and marks it enrolled.
        if (Course.courseListArray.get(Course.currentCoursePage).getIsReading() == true && Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).getIsEnrolled() == false) {
            Folder.IndexFolder.get(0).getChildCourses().add(Course.courseListArray.get(Course.currentCoursePage).getCid());
            Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).setIsEnrolled(true);
        }
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Any collapse, including the one forced by expanding another group, marks the module view
        // closed.
        super.onGroupCollapsed(groupPosition);
        Log.d("collapsed", "collapsed1" + lastExpandedGroupPosition + groupPosition + currentExpandedGroupPosition);
        Module.isGroupOpen = false;
    }

    /**
     * Group index of the module whose audio was started, which Complete uses to mark the module
     * viewed. It is static, so it is shared across instances.
     */
    private static int currentGroupPosition = 0;


    /**
     * Loads the exam for mid. It posts to the question URL, converts "Question List" into Question
     * objects with their options, then posts to the start-exam URL; it sends GOTOEXAM only when
     * that call succeeds and at least one question was parsed.
     */
    private Runnable getQuestion = new Runnable() {
        public void run() {
            JSONObject question = new JSONObject();
            JSONObject param = new JSONObject();
            try {
                String getQuestionUrl = URLs.postQuestionURL(mid);
                question = getJSON
                        .postJSONObject(
                                getJSON.httpClient,
                                getQuestionUrl,
                                Member.param);
                String result = question.getString("result");
                if (result.equals("success")) {
                    JSONArray questionAg = question
                            .getJSONArray("Question List");
                    ArrayList<Question> questionList = new ArrayList<Question>();
                    if (questionAg != null) {
                        // getString, getInt and getJSONArray throw JSONException when a key is
                        // missing, so one malformed question aborts the whole load and shows the
                        // connection dialog.
                        for (int i = 0; i < questionAg.length(); i++) {
                            Question q = new Question();
                            JSONObject questionObj = questionAg
                                    .getJSONObject(i);
                            q.setTitle(questionObj.getString("title"));
                            q.setQid(questionObj.getInt("qid"));

                            // explanation is optional and defaults to an empty string.
                            q.setExplanation(questionObj.optString(
                                    "explanation", ""));
                            JSONArray optionList = questionObj
                                    .getJSONArray("optList");
                            ArrayList<Option> OptTypeList = new ArrayList<Option>();
                            if (optionList != null) {
                                for (int j = 0; j < optionList.length(); j++) {
                                    Option opt = new Option();
                                    opt.setOid(optionList.getJSONObject(j)
                                            .getInt("oid"));
                                    opt.setOptTitle(optionList.getJSONObject(j)
                                            .getString("title"));
                                    OptTypeList.add(opt);
                                }
                                q.setOptList(OptTypeList);
                                q.setOptNumber(OptTypeList.size());
                                questionList.add(q);
                            }
                        }
                        // These statics hold the exam's data. showExp and forceRetry equal to 1
                        // mean true; a missing key gives optInt 0 and therefore false.
                        Question.questionList = questionList;
                        Question.showExplanation = (question.optInt("showExp") == 1 ? true
                                : false);
                        Question.forceRetry = (question.optInt("forceRetry") == 1 ? true
                                : false);
                        Question.totalQuestionNo = Question.questionList.size();
                        // The exam is started on the server only after the questions have been
                        // parsed; its result decides whether the user leaves the course page.
                        String getStartExamUrl = URLs.postStart_examURL(mid);
                        param = getJSON
                                .postJSONObject(
                                        getJSON.httpClient,
                                        getStartExamUrl,
                                        Member.param);
                        if (param.getString("result").equals("success")
                                && Question.questionList.size() > 0) {
                            mHandler.sendEmptyMessage(GOTOEXAM);
                        } else {
                            Toast.makeText(
                                    myContext,
                                    res.getString(R.string.question_is_not_ready),
                                    Toast.LENGTH_SHORT).show();
                            mHandler.sendEmptyMessage(STAY);
                        }
                    }
                } else {
                    // A non-success answer to the question request dismisses loading and shows a
                    // toast without sending any message.
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    Toast.makeText(
                            myContext,
                            res.getString(R.string.question_is_not_ready),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (MalformedURLException e) {
                // Every failure type opens the connection dialog with getQuestion as the retry
                // action.
                e.printStackTrace();
                noConnectionDialog(getQuestion);
            } catch (JSONException e) {
                noConnectionDialog(getQuestion);
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                noConnectionDialog(getQuestion);
            } catch (IOException e) {
                e.printStackTrace();
                noConnectionDialog(getQuestion);
            }
        }
    };

    /**
     * Created with the no-argument constructor while the adapter is being constructed, so it
     * handles messages on that thread's Looper; every view and fragment change in this class goes
     * through here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Replies from checkAudio and checkExam. They change the views of the most
                // recently bound row, and INVISIBLE keeps each button's layout space.
                case hasAudio:
                    module_audio_play.setVisibility(View.VISIBLE);
                    break;
                case hasExam:
                    // hasExam never shows the exam button for a reading-only course.
                    if (Course.courseListArray.get(PagerPosition).getIsReading() == false) {
                        module_exam.setVisibility(View.VISIBLE);
                    }
                    break;
                case noAudio:
                    module_audio_play.setVisibility(View.INVISIBLE);
                    break;
                case noExam:
                    module_exam.setVisibility(View.INVISIBLE);
                    break;
                // Leaves the user on the course page by dismissing the loading overlay.
                case STAY:
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    break;
                // Runs getQuestion again on the worker.
                case STAY1:
                    mThreadHandler.post(getQuestion);
                    break;
                // Used when a module has no playable video link but has images: it opens
                // ModuleImageFragment on the back stack.
                case MODULE_IMAGE:
                    PageControl.setPreviousPage(PageControl.COURSE_PAGE);
                    ModuleImageFragment mif = new ModuleImageFragment();
                    FragmentTransaction tx = courseFragment.getFragmentManager().beginTransaction();
                    tx.replace(R.id.content, mif);
                    tx.addToBackStack(null);
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    tx.commit();
                    break;
                // Sent by getProductList after it runs, whether or not the list loaded; it opens
                // ProductFragment on the back stack.
                case PRODUCT:
                    Logs.addToLogs(Logs.VIEW_CLASS_PRODUCT_LIST, "" + Module.currentMid, myContext);
                    PageControl.setPreviousPage(PageControl.COURSE_PAGE);
                    ProductFragment prodouctFragment = new ProductFragment();
                    FragmentTransaction tx2 = courseFragment.getFragmentManager().beginTransaction();
                    tx2.replace(R.id.content, prodouctFragment);
                    tx2.addToBackStack(null);
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    tx2.commit();
                    break;
                // The exam fragment replaces the content without addToBackStack, unlike the image
                // and product screens.
                case GOTOEXAM:
                    PageControl.setPreviousPage(PageControl.COURSE_PAGE);
                    ExamFragment exFrg = new ExamFragment();
                    transaction = courseFragment.getFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.content, exFrg);

                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    transaction.commit();
                    break;
                // Audio finished and the finish call succeeded: the module is marked viewed, the
                // active row's controls return to idle, video is enabled again and any queued
                // getAudio is removed.
                case Complete:
                    Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(currentGroupPosition).setViewed(1);
                    module_exam_public.setVisibility(View.VISIBLE);
                    module_audio_pause_public.setVisibility(View.GONE);
                    module_audio_play_public.setVisibility(View.VISIBLE);
                    module_audio_progress_public.setVisibility(View.GONE);
                    moduleVideoPlayButton_public.setEnabled(true);
                    playbackPosition = 0;
                    if (mThreadHandler != null) {
                        mThreadHandler.removeCallbacks(getAudio);
                    }
                    break;
                // getAudio has called playAudio; the active row switches from spinner to pause.
                case Playing:
                    module_audio_pause_public.setVisibility(View.VISIBLE);
                    module_audio_play_public.setVisibility(View.GONE);
                    module_audio_progress_public.setVisibility(View.GONE);
                    break;
                // Each video type sets the page marker, starts its player activity and finishes
                // the current activity, so the course page is not kept behind the player.
                case YOUTUBEVIDEO:
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    PageControl.setCurrentPage(PageControl.YOUTUBE_PAGE);
                    Intent intent = new Intent(
                            courseFragment.getActivity(),
                            YouTubeActivity.class);
                    courseFragment.getActivity().startActivity(intent);
                    courseFragment.getActivity().finish();
                    break;
                case MYSTUVIDEO:
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    PageControl.setCurrentPage(PageControl.MYSTUVideo);
                    Intent intent3 = new Intent();
                    intent3.setClass(courseFragment.getActivity().getBaseContext(), MYSTUVideoActivity.class);
                    courseFragment.getActivity().startActivity(intent3);
                    courseFragment.getActivity().finish();
                    break;
                case YOUKUVIDEO:
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    PageControl.setCurrentPage(PageControl.YOUKUVIDEO);
                    Intent intent2 = new Intent();
                    intent2.setClass(courseFragment.getActivity().getBaseContext(), YoukuActivity.class);
                    courseFragment.getActivity().startActivity(intent2);
                    courseFragment.getActivity().finish();
                    break;
                // The custom player receives the stream URL that getVideoLink placed in the
                // message's Bundle under "url".
                case CUSTOMVIDEO:
                    if (daloading != null) {
                        daloading.dismiss();
                    }
                    PageControl.setCurrentPage(PageControl.CUSTOMVIDEO);
                    Intent intent4 = new Intent(courseFragment.getActivity().getBaseContext(), CustomVideoActivity.class);
                    intent4.putExtra("url", msg.getData().getString("url"));
                    courseFragment.getActivity().startActivity(intent4);
                    courseFragment.getActivity().finish();
                    break;

            }
        }
    };

    /**
     * Fetches and plays the audio for Module.currentMid. It asks the server for a filename,
     * downloads the file on success, plays it with a new MediaPlayer, sends Playing, and on
     * completion reports the finish to the server and releases the player.
     */
    private Runnable getAudio = new Runnable() {

        @Override
        public void run() {
            String filename = "";
            JSONObject jsonObject = new JSONObject();
            try {
                String getAudioUrl = URLs.postAudioURL(Module.currentMid);
                jsonObject = getJSON
                        .postJSONObject(
                                getJSON.httpClient,
                                getAudioUrl,
                                Member.param);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                noConnectionDialog(getAudio);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                noConnectionDialog(getAudio);
            } catch (IOException e) {
                e.printStackTrace();
                noConnectionDialog(getAudio);
            } catch (JSONException e) {
                e.printStackTrace();
                noConnectionDialog(getAudio);
            }
            // With an empty or failed response getString throws, leaving result and filename as
            // empty strings; no download happens, and playAudio is then called with the empty
            // filename.
            String result = "";
            try {
                result = jsonObject.getString("result");
                filename = jsonObject.getString("filename");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (result.equals("success")) {
                FileManager.DownloadFromUrl(Link.URLResources + filename,
                        filename);
            }
            // This replaces the MediaPlayer that the play tap created on the UI thread; only this
            // one is prepared and played.
            AudioPlayer.mediaPlayer = new MediaPlayer();
            AudioPlayer.mediaPlayer.reset();
            Media.playAudio(filename,
                    AudioPlayer.mediaPlayer);
            // Playing is sent right after playAudio returns, not from a MediaPlayer prepared
            // callback.
            mHandler.sendEmptyMessage(Playing);

            // MediaPlayer delivers completion on the Looper of the thread that created it, here
            // the worker behind mThreadHandler, so the network call in onCompletion runs off the
            // UI thread.
            AudioPlayer.mediaPlayer
                    .setOnCompletionListener(new OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            JSONObject json = new JSONObject();
                            try {
                                String getVF = URLs
                                        .postVideo_finishURL(Module.currentMid);
                                json = getJSON.postJSONObject(getJSON.httpClient,
                                        getVF, Member.param);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                noConnectionDialog(getAudio);
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                                noConnectionDialog(getAudio);
                            } catch (IOException e) {
                                e.printStackTrace();
                                noConnectionDialog(getAudio);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                noConnectionDialog(getAudio);
                            }
                            String result = "";
                            try {
                                result = json.getString("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The module counts as listened only when the finish call returns
                            // "success"; otherwise the row keeps its pause/play state and is not
                            // marked viewed.
                            if (result.equals("success")) {
                                mHandler.sendEmptyMessage(Complete);
                                Logs.addToLogs(Logs.LISTEN_AUDIO,
                                        "" + Module.currentMid, myContext);
                            }
                            // The player is released whether or not the finish call succeeded, so
                            // the next play tap takes the new-player path.
                            if (AudioPlayer.mediaPlayer != null) {
                                AudioPlayer.mediaPlayer.stop();
                                AudioPlayer.mediaPlayer.release();
                                AudioPlayer.mediaPlayer = null;
                                playbackPosition = 0;
                            }
                        }
                    });
        }

    };

    /**
     * Loads products for Module.currentMid into the static Product.productList, replacing the list
     * only when the result is "success" and "productList" is present.
     */
    private Runnable getProductList = new Runnable() {
        public void run() {
            JSONObject productJson = new JSONObject();
            try {
                String getProductUrl = URLs
                        .postProductListURL(Module.currentMid);
                productJson = getJSON.postJSONObject(getJSON.httpClient,
                        getProductUrl, Member.param);
                if (productJson != null) {
                    String result = productJson.getString("result");
                    if (result.equals("success")) {
                        JSONArray productArray = productJson
                                .getJSONArray("productList");
                        ArrayList<Product> product = new ArrayList<Product>();
                        if (productArray != null) {
                            for (int i = 0; i < productArray.length(); i++) {
                                Product currentProduct = new Product();
                                JSONObject productObj = productArray
                                        .getJSONObject(i);
                                currentProduct.setDescription(productObj
                                        .getString("description"));
                                currentProduct.setImgURL(productObj
                                        .getString("imgUrl"));
                                currentProduct.setName(productObj
                                        .getString("name"));
                                currentProduct.setPid(productObj
                                        .getInt("pid"));
                                product.add(currentProduct);
                            }
                            Product.productList = product;

                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                noConnectionDialog(getProductList);
            } catch (JSONException e) {
                e.printStackTrace();
                noConnectionDialog(getProductList);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                noConnectionDialog(getProductList);
            } catch (IOException e) {
                e.printStackTrace();
                noConnectionDialog(getProductList);
            }
            // Sent after the try/catch, so PRODUCT follows both success and failure.
            mHandler.sendEmptyMessage(PRODUCT);

        }
    };

    /**
     * Asks the server which player suits the current module and dispatches on the returned "type".
     * "youtube", "custom", "shantou" and "youku" each store the link and send their message; other
     * types fall back to module images, or else show a toast and send STAY.
     */
    private Runnable getVideoLink = new Runnable() {
        public void run() {

            JSONObject videoJson = new JSONObject();
            try {
                String getVideoLinkUrl = URLs
                        .postVideoFromIPURL(Module.currentMid);
                videoJson = getJSON.postJSONObject(getJSON.httpClient,
                        getVideoLinkUrl, Member.param);
                String type = videoJson.getString("type");
                String link = videoJson.getString("url");
                Log.i("type", type);
                // org.json returns the text "null" when the url field is JSON null, so this test
                // covers modules with no video.
                if (!link.equals("null")) {
                    Logs.addToLogs(Logs.VIEW_VIDEO, "" + Module.currentMid, myContext);
                    if (type.equals("youtube")) {
                        // The YouTube player reads the extracted id from
                        // YouTubeUtil.currentYoutubeId, so it must be set before the message is
                        // sent.
                        YouTubeUtil.currentYoutubeId = YouTubeUtil.getYoutubeID(link, courseFragment.getActivity());
                        mHandler.sendEmptyMessage(YOUTUBEVIDEO);
                        if (daloading != null) {
                            daloading.dismiss();
                        }
                    } else if ("custom".equals(type)) {
                        // The custom link travels in the message's Bundle rather than in a static
                        // field.
                        Message msg = mHandler.obtainMessage(CUSTOMVIDEO);
                        Bundle data = new Bundle();
                        data.putString("url", link);
                        msg.setData(data);
                        mHandler.sendMessage(msg);
                        if (daloading != null) {
                            daloading.dismiss();
                        }
                    } else if (type.equals("shantou")) {
                        MYSTUVideo.currentVideo = link;
                        mHandler.sendEmptyMessage(MYSTUVIDEO);
                        if (daloading != null) {
                            daloading.dismiss();
                        }
                    } else if (type.equals("youku")) {
                        youku.currentYoukuLink = link;
                        // android_html is optional; when it is absent, fullYoukuLink keeps its
                        // previous value.
                        if (videoJson.has("android_html")) {
                            youku.fullYoukuLink = videoJson.getString("android_html") != null ? videoJson.getString("android_html") : "";
                        }
                        mHandler.sendEmptyMessage(YOUKUVIDEO);
                        if (daloading != null) {
                            daloading.dismiss();
                        }
                    } else if (moduleList.get(Module.currentModulePosition).getImages().size() > 0) {
                        mHandler.sendEmptyMessage(MODULE_IMAGE);
                    } else {
                        Toast.makeText(courseFragment.getActivity().getBaseContext(), res.getString(R.string.video_is_not_ready), Toast.LENGTH_SHORT).show();
                        mHandler.sendEmptyMessage(STAY);
                    }
                } else {
                    Toast.makeText(courseFragment.getActivity().getBaseContext(), res.getString(R.string.video_is_not_ready), Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessage(STAY);
                }
            } catch (Exception e) {
                e.printStackTrace();
                noConnectionDialog(getVideoLink);
            }
        }
    };

    /**
     * Adds the current course to Folder.myFavourFolder on the server. An empty "result" string
     * shows add_course_failure, and any other string shows course_added_to_my_fav.
     */
    private Runnable addCourseToFavour = new Runnable() {

        @Override
        public void run() {
            JSONObject json = new JSONObject();
            try {
                String getAddCourseToFavourUrl = URLs.postAddCourseToFavourURL(
                        Course.courseListArray.get(Course.currentCoursePage).getCid(),
                        Folder.myFavourFolder);
                json = getJSON
                        .postJSONObject(
                                getJSON.httpClient,
                                getAddCourseToFavourUrl,
                                Member.param);
                String result = json.getString("result");
                if (result.equals("")) {
                    Toast.makeText(myContext,
                            res.getString(R.string.add_course_failure),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(myContext,
                            res.getString(R.string.course_added_to_my_fav),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                noConnectionDialog(addCourseToFavour);
            } catch (JSONException e) {
                e.printStackTrace();
                noConnectionDialog(addCourseToFavour);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                noConnectionDialog(addCourseToFavour);
            } catch (IOException e) {
                e.printStackTrace();
                noConnectionDialog(addCourseToFavour);
            }
            // The loading dialog is dismissed after both success and failure.
            if (daloading != null) {
                daloading.dismiss();
            }
        }
    };


    /**
     * Logs SEND_EMAIL and opens a share chooser whose subject combines the member name with
     * would_like_to_share and whose body is the HTML from email2. The current year comes from the
     * device clock.
     */
    private Runnable sendEmail = new Runnable() {

        @Override
        public void run() {
            Logs.addToLogs(Logs.SEND_EMAIL, "" + Module.currentMid, myContext);
            String year = new SimpleDateFormat("yyyy")
                    .format(new Date());
            String message = email2(
                    Member.name,
                    year,
                    Course.courseListArray.get(Course.currentCoursePage)
                            .getModuleList()
                            .get(Module.currentModulePosition).getDescription(),
                    Course.courseListArray.get(Course.currentCoursePage)
                            .getModuleList()
                            .get(Module.currentModulePosition).getName());

            Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT, Member.name + " " + res.getString(R.string.would_like_to_share));
            // Html.fromHtml turns the markup into styled text for EXTRA_TEXT.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    Html.fromHtml(message));
            Log.i("email content", message);
            myContext.startActivity(Intent.createChooser(
                    emailIntent, ""));
        }
    };

    /**
     * Only checks whether mid has audio, using the same request as getAudio, and answers hasAudio
     * or noAudio. On an exception it sends nothing, so the play button keeps the VISIBLE state set
     * by getChildView.
     */
    private Runnable checkAudio = new Runnable() {

        @Override
        public void run() {
            try {
                String getAudioUrl = URLs.postAudioURL(mid);
                JSONObject json = getJSON.postJSONObject(getJSON.httpClient,
                        getAudioUrl, Member.param);
                String result = json.getString("result");
                if (!result.equals("success")) {
                    mHandler.sendEmptyMessage(noAudio);
                } else {
                    mHandler.sendEmptyMessage(hasAudio);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Checks for an exam with the same question request as getQuestion, but reads only "result".
     * Exceptions send nothing, so the exam button keeps its current visibility.
     */
    private Runnable checkExam = new Runnable() {

        @Override
        public void run() {
            try {
                JSONObject param = new JSONObject();
                String getQuestionUrl = URLs.postQuestionURL(mid);
                param = getJSON
                        .postJSONObject(
                                getJSON.httpClient,
                                getQuestionUrl,
                                Member.param);
                String result = param.getString("result");
                if (!result.equals("success")) {
                    mHandler.sendEmptyMessage(noExam);
                } else {
                    mHandler.sendEmptyMessage(hasExam);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Tells the server that the current module was read with a GET request; the response and any
     * error are ignored.
     */
    private Runnable readed = new Runnable() {

        @Override
        public void run() {
            try {
                String urlRead = URLs
                        .readModuleURL(Module.currentMid);
                JSONObject jsonRead = getJSON
                        .getJSONObject(
                                getJSON.httpClient,
                                urlRead);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Converts pixels to density-independent pixels, rounding half up for positive values: 450 px
     * at density 3.0 gives 150.5, which truncates to 150.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Posts a view-module log for the id passed to execute; errors are only printed and the result
     * is always null.
     */
    private class sendLogToServer extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... mid) {
            JSONObject param = new JSONObject();
            String getViewModuleLogUrl = URLs.postViewModuleLogURL(mid[0]);
            try {
                param = getJSON
                        .postJSONObject(getViewModuleLogUrl,
                                Member.param);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds the share email as one HTML page. A Chinese greeting and header come first, then the
     * English ones, followed by the module name, the description, two app-store links and a footer
     * with the given year. The name, description and module name are inserted as raw text into the
     * markup.
     */
    private String email2(String name, String year, String description,
                          String moduleName) {

        String emailHeaderHK = "<p>" +
                name +
                " 剛在Campus Go完成了一個課程，想與您分享CampusGo應用程式內的一個課程。" +
                "</p>";

        String emailHeader = "<p>" +
                name +
                " has just completed a class on Campus Go and shared with you what s/he has learnt." +
                "</p>";

        String moduleNameEmail = "<p>" +
                moduleName +
                "</p>";

        String descriptionEmail = "<p>" +
                description +
                "</p>";

        String emailFooter = "<span style=\"font-size: 12px; line-height:16px; color: #ffffff\">&nbsp;Copyright&copy;" +
                year +
                " Campus Go. All rights reserved.</span>";

        String message = "<html>" +
                "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>" +
                "<body style=\"text-align:center; background-color: #D0E3E7; font-family: helvetica, arial\">" +
                "<p>你好：</p>" +
                emailHeaderHK +
                "<p>Hello,</p>" +
                emailHeader +
                "<p></p>" +
                moduleNameEmail +
                descriptionEmail +
                "<p></p>" +
                "<p><a href=\"https://itunes.apple.com/hk/app/campus-go/idAPP_STORE_ID?l=zh\">" +
                "Campus Go iPhone Version" +
                "</a></p>" +
                "<p>" +
                "https://itunes.apple.com/hk/app/campus-go/idAPP_STORE_ID?l=zh" +
                "</p>" +
                "<p><a href=\"https://play.google.com/store/apps/details?id=APP_PACKAGE_ID\">" +
                "Campus Go Android Version" +
                "</a></p>" +
                "<p>" +
                "https://play.google.com/store/apps/details?id=APP_PACKAGE_ID" +
                "</p>" +
                "<table><tr>" +
                "<td width=\"640\" width=\"640\" height=\"30\" style=\"background: #0D316A; color: #ffffff;\">" +
                emailFooter +
                "</td></tr>" +
                "</table></body></html>";

        return message;
    }


    /**
     * Replaces the loading dialog with a non-cancelable failure dialog. Confirm only closes it;
     * reconnect shows a fresh loading overlay and posts method to the worker again. For example, a
     * failed getQuestion is retried as getQuestion.
     */
    private void noConnectionDialog(final Runnable method) {
        if (daloading != null) {
            daloading.dismiss();
        }
        if (danoconnection != null) {
            danoconnection.dismiss();
        }
        danoconnection = new Dialog(myContext);
        danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        danoconnection.setContentView(R.layout.connection_fail);
        danoconnection.setCancelable(false);

        Button confirmBtn = (Button) danoconnection
                .findViewById(R.id.confirm_connection_fail);
        // Confirm leaves the user where they were, and the failed action is not retried.
        confirmBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (danoconnection != null) {
                    danoconnection.dismiss();
                }
            }
        });
        Button reconnecteBtn = (Button) danoconnection
                .findViewById(R.id.reconnect);
        reconnecteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (daloading != null) {
                    daloading.dismiss();
                }
                if (danoconnection != null) {
                    danoconnection.dismiss();
                }
                if (daloading != null) {
                    daloading.dismiss();
                }
                // The new overlay stays up until the retried Runnable dismisses it or fails again
                // into this dialog.
                daloading = new Dialog(myContext);
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();
                mThreadHandler.post(method);
            }
        });
        danoconnection.show();
    }
}
