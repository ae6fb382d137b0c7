/*
 * Plays the video whose id is in YouTubeUtil.currentYoutubeId and reports to the server when the
 * current course module has been watched. onCreate applies the saved app language, ties the player
 * view to the activity lifecycle and loads the video once the player is ready. The player reaching
 * state 0 or the first Back press marks the module viewed in the static course list. Either one
 * then posts postVideoRunnable on a fresh HandlerThread. After a Back press, ispress stops the
 * state-0 path from sending again. A "success" reply goes through mHandler back to IndexActivity,
 * and a failed request opens a dialog whose reconnect button posts the runnable again.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.utils.YouTubeUtil;

public class YouTubeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("YouTubeActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        // 判斷語系狀態，並設定字串讀取檔案
        Resources resources = this.getResources();
        // Reads the same "ValriLio" language key as the rest of the app. An empty value falls
        // through to US English below.
        SharedPreferences sp1 = getSharedPreferences("ValriLio", MODE_PRIVATE);
        String currentLanguage = sp1.getString("current_locale", "");
        Log.i("locale", currentLanguage);
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // zh_TW and zh_CN must match exactly, while the other codes match by prefix, with the same
        // mapping used elsewhere in the app.
        if (currentLanguage.equals("zh_TW"))
            config.locale = Locale.TRADITIONAL_CHINESE;
        else if (currentLanguage.equals("zh_CN"))
            config.locale = Locale.SIMPLIFIED_CHINESE;
        else if (currentLanguage.startsWith("th"))
            config.locale = new Locale("th", "th", "TH");
        else if (currentLanguage.startsWith("ro"))
            config.locale = new Locale("ro", "ro", "RO");
        else if (currentLanguage.startsWith("es"))
            config.locale = new Locale("es", "es", "ES");
        else if (currentLanguage.startsWith("pt"))
            config.locale = new Locale("pt", "pt", "PT");
        else if (currentLanguage.startsWith("de"))
            config.locale = new Locale("de", "de", "DE");
        else if (currentLanguage.startsWith("fr"))
            config.locale = new Locale("fr", "fr", "FR");
        else if (currentLanguage.startsWith("it"))
            config.locale = new Locale("it", "it", "IT");
        else if (currentLanguage.startsWith("cs"))
            config.locale = new Locale("cs", "cs", "CS");
        else if (currentLanguage.startsWith("sk"))
            config.locale = new Locale("sk", "sk", "SK");
        else if (currentLanguage.startsWith("hu"))
            config.locale = new Locale("hu", "hu", "HU");
        else if (currentLanguage.startsWith("ru"))
            config.locale = new Locale("ru", "ru", "RU");
        else if (currentLanguage.startsWith("lt"))
            config.locale = new Locale("lt", "lt", "LT");
        else if (currentLanguage.startsWith("lv"))
            config.locale = new Locale("lv", "lv", "LV");
        else if (currentLanguage.startsWith("vi"))
            config.locale = new Locale("vi", "vi", "VI");
        else
            config.locale = Locale.US;
        // Updates the shared Resources, so later getString calls, such as the toast in mHandler,
        // use the chosen language.
        resources.updateConfiguration(config, dm);

        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        // Registering the view as a lifecycle observer lets the player follow the activity's
        // lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);
        youTubePlayerView.getPlayerUIController().showYouTubeButton(false);
        youTubePlayerView.initialize(new YouTubePlayerInitListener() {
            public void onInitSuccess(YouTubePlayer youTubePlayer) {
                youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // Starts the video from second 0 only after the player reports it is
                        // ready.
                        youTubePlayer.loadVideo(YouTubeUtil.currentYoutubeId, 0);
                    }

                    @Override
                    public void onStateChange(int state) {
                        Log.i("YouTubePlayerView", "onStateChange: " + state);
                        // On state 0, unless a back press already sent it, the current module is
                        // marked viewed and the finish report is sent from a new background thread.
                        if (state == 0 && ispress == 0) {
                            Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(valrilio.horizons.objects.Module.currentModulePosition).setViewed(1);
                            // Each trigger creates a fresh HandlerThread, and mThreadHandler is
                            // pointed at the newest one; the one before is quit.
                            if (mThread != null)
                                mThread.quit();
                            mThread = new HandlerThread("name");
                            mThread.start(); // 創建完一定要開啟
                            mThreadHandler = new Handler(mThread.getLooper());
                            mThreadHandler.post(postVideoRunnable); // 子執行緒呼叫runnable
                        }
                    }
                });
            }
        }, true);
    }

    /**
     * Each pause writes isVideoViewed = 0 to the "Pref" preferences. commit stores it before
     * returning.
     */
    protected void onPause() {
        Log.i("YouTubeActivity", "onPause");
        super.onPause();


        SharedPreferences spf3 = getSharedPreferences("Pref", MODE_PRIVATE);
        SharedPreferences.Editor editor3;
        editor3 = spf3.edit();
        editor3.putInt("isVideoViewed", 0);
        editor3.commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        youTubePlayerView.removeAllViews();
        // The player is released when the activity is destroyed, so it plays on after a pause.
        youTubePlayerView.release();
        youTubePlayerView.destroyDrawingCache();
        // quit stops the worker's looper. A report still queued is dropped, while one already
        // running goes on to its end.
        if (mThread != null)
            mThread.quit();
    }


    /**
     * Only code handled by mHandler. It is sent only after a "success" reply.
     */
    private final int GOBACK = 2823242;
    /**
     * Loading dialog shown while a report is in flight. Back, reconnect and the reply paths each
     * dismiss it.
     */
    private Dialog daloading;
    private Dialog danoconnection;
    /**
     * Worker for the current report. It is replaced on each trigger and quit in onDestroy.
     */
    private HandlerThread mThread;
    /**
     * Always points at the newest worker. The reconnect button posts to whichever thread it holds
     * at that moment.
     */
    private Handler mThreadHandler;
    private JSONObject jsonObject1 = new JSONObject();
    /**
     * Back-press guard. It becomes 1 after the first back press and is never reset here, so later
     * presses fall through to the default handling.
     */
    private int ispress = 0;


    //設置響應物理鍵的點擊事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reacts only to the first event of a held Back key, where repeat count is 0.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Log.i("event.getRepeatCount", event.getRepeatCount() + "");
            // The first Back press shows a blocking loading dialog, marks the module viewed and
            // starts the report. Returning true consumes the key, so the activity stays open until
            // the reply arrives.
            if (ispress == 0) {
                if (daloading != null)
                    daloading.dismiss();
                daloading = new Dialog(YouTubeActivity.this);
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();
                ispress = 1;
                Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(valrilio.horizons.objects.Module.currentModulePosition).setViewed(1);
                if (mThread != null)
                    mThread.quit();
                mThread = new HandlerThread("name");
                mThread.start(); // 創建完一定要開啟
                mThreadHandler = new Handler(mThread.getLooper());
                mThreadHandler.post(postVideoRunnable); // 子執行緒呼叫runnable
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    // 記錄觀看影片
    private Runnable postVideoRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread. It reaches the UI only through noConnectionDialog,
            // runOnUiThread and mHandler.
            String path = null;
            try {
                path = URLs.postVideo_finishURL(valrilio.horizons.objects.Module.currentMid);
                // Stores the reply in the field read just below.
                jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, path, Member.param);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                noConnectionDialog(postVideoRunnable);
                return;
            }

            String resultString = "";
            try {
                // A failed request returns above; a reply without "result" also leads to the
                // retry dialog.
                resultString = jsonObject1.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
                // There is no return here, so the method goes on with resultString empty and
                // reaches the dismiss branch below as well.
                noConnectionDialog(postVideoRunnable);
            }
            // Only the exact string "success" navigates back; any other result leaves the user on
            // this screen, with the loading dialog of a Back-sent report put away.
            if (resultString.equals("success")) {
                mHandler.sendEmptyMessage(GOBACK);
            } else if (daloading != null) {
                // The dismiss is posted to the UI thread because dialogs must be touched there.
                // The field is read when the posted runnable runs.
                runOnUiThread(new Runnable() { public void run() { daloading.dismiss(); } });
            }
        }
    };


    // 網路連線失敗對話框
    private void noConnectionDialog(final Runnable r) {
        // postVideoRunnable calls this on the worker thread; the dialogs are made and shown on the UI thread.
        runOnUiThread(new Runnable() { public void run() {
        // The loading dialog and any earlier failure dialog are dismissed first, so only this
        // failure dialog is left on screen.
        if (daloading != null)
            daloading.dismiss();
        if (danoconnection != null)
            danoconnection.dismiss();
        danoconnection = new Dialog(YouTubeActivity.this);
        danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        danoconnection.setContentView(R.layout.connection_fail);
        danoconnection.setCancelable(false);
        Button confirm = danoconnection.findViewById(R.id.confirm_connection_fail);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (danoconnection != null)
                    danoconnection.dismiss();
            }
        });
        Button reconnect = danoconnection.findViewById(R.id.reconnect);
        reconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (daloading != null)
                    daloading.dismiss();
                if (danoconnection != null)
                    danoconnection.dismiss();
                if (daloading != null)
                    daloading.dismiss();
                daloading = new Dialog(YouTubeActivity.this);
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();
                // Posts r to the newest worker handler, set by onKeyDown or onStateChange, which
                // repeats the whole report.
                mThreadHandler.post(r); // 子執行緒呼叫runnable
            }
        });
        danoconnection.show();
        } });
    }

    /**
     * The Handler is created with the activity, and its GOBACK case starts activities and shows
     * toasts.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (GOBACK): {
                    // If the current course is not in its reading state, a toast asks the user to
                    // join the exam before leaving.
                    if (!Course.courseListArray.get(Course.currentCoursePage).getIsReading()) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.please_join_exam), Toast.LENGTH_SHORT).show();
                    }
                    // Sets the course page as current, then starts IndexActivity with
                    // FLAG_ACTIVITY_CLEAR_TOP. If IndexActivity is already in the task, activities
                    // above it are cleared, and finish() also ends this one.
                    PageControl.setCurrentPage(PageControl.COURSE_PAGE);
                    Intent intent = new Intent();
                    intent.setClass(YouTubeActivity.this, IndexActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    if (daloading != null)
                        daloading.dismiss();
                    finish();
                }
            }
        }
    };


}
