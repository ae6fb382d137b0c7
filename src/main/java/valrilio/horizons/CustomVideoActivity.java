/*
 * Plays the video named by the "url" intent extra and reports to the server when viewing ends.
 * Playback starts once the view reports it is prepared. Completion and Back both call
 * completeVideo, which marks the current module viewed in Course's list and posts
 * postVideoRunnable to a fresh worker thread. A "success" reply makes mHandler return to
 * IndexActivity with the course page set as current and close this activity. A network or parse
 * failure shows a retry dialog instead.
 */
package valrilio.horizons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class CustomVideoActivity extends Activity implements OnPreparedListener, OnCompletionListener, OnErrorListener {

    /**
     * Message code the worker thread sends to mHandler after a successful post.
     */
    private static final int GOBACK = 1;
    private HandlerThread mThread;
    private Handler mThreadHandler;
    private Dialog daloading, danoconnection;
    private EMVideoView emVideoView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_video);
        url = getIntent().getStringExtra("url");
        setupVideoView();
    }

    private void setupVideoView() {
        emVideoView = (EMVideoView) findViewById(R.id.video_view);
        emVideoView.setOnPreparedListener(this);
        emVideoView.setOnCompletionListener(this);
        emVideoView.setOnErrorListener(this);
        // The listeners are attached before the URI is set, so the prepared, completion and error
        // callbacks are in place once loading begins.
        emVideoView.setVideoURI(Uri.parse(url));
    }

    @Override
    public void onPrepared() {
        // Playback is started only here, after the video is prepared.
        emVideoView.start();
    }

    @Override
    public boolean onError() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the activity by itself; the activity
        // finishes only after mHandler receives GOBACK.
        completeVideo();
    }

    @Override
    public void onCompletion() {
        completeVideo();
    }

    /**
     * Marks the module viewed locally before the server call, so the flag is set even if the post
     * fails. A new HandlerThread starts on every call, so Back during playback and completion can
     * each start one; the one before is quit, and the last is quit when the activity is destroyed.
     */
    private void completeVideo() {
        Course.courseListArray.get(Course.currentCoursePage).getModuleList()
                .get(Module.currentModulePosition).setViewed(1);
        if (mThread != null)
            mThread.quit();
        mThread = new HandlerThread("name");
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
        mThreadHandler.post(postVideoRunnable);
    }

    //finished viewing a video
    private Runnable postVideoRunnable = new Runnable() {
        @Override
        public void run() {
            // Stays null when the post throws, which makes the check below return after the
            // failure dialog is queued.
            JSONObject jsonObject1 = null;
            try {
                String url = URLs.postVideo_finishURL(Module.currentMid);
                jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // The dialog is requested from the worker thread; noConnectionDialog moves its
                // work onto the UI thread.
                noConnectionDialog(postVideoRunnable);
            }
            if (jsonObject1 == null) {
                return;
            }
            String result = "";
            try {
                result = jsonObject1.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply without "result" leaves result empty, so no GOBACK is sent and the
                // dialog is the only outcome.
                noConnectionDialog(postVideoRunnable);
            }
            // A reply whose result is anything but "success" sends nothing and shows no dialog, so
            // the activity stays open.
            if (result.equals("success")) {
                mHandler.sendEmptyMessage(GOBACK);
            }
        }
    };

    private void noConnectionDialog(final Runnable retry) {
        // postVideoRunnable calls this on the worker thread; the dialogs are made and shown on the UI thread.
        runOnUiThread(new Runnable() { public void run() {
        if (daloading != null)
            daloading.dismiss();
        if (danoconnection != null)
            danoconnection.dismiss();
        danoconnection = new Dialog(CustomVideoActivity.this);
        danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        danoconnection.setContentView(R.layout.connection_fail);
        danoconnection.setCancelable(false);
        Button confirm = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                daloading = new Dialog(CustomVideoActivity.this);
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();
                // Retries go to the handler from the latest completeVideo call, whose thread is
                // still running.
                mThreadHandler.post(retry);
            }
        });
        danoconnection.show();
        } });
    }

    /**
     * Built when the activity is constructed, so it is bound to the UI thread's looper and can
     * start activities and close dialogs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GOBACK:
                    // The toast is shown only for a course whose isReading flag is false.
                    if(!Course.courseListArray.get(Course.currentCoursePage).getIsReading()) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.please_join_exam), Toast.LENGTH_SHORT).show();
                    }
                    PageControl.setCurrentPage(PageControl.COURSE_PAGE);
                    Intent intent = new Intent();
                    intent.setClass(CustomVideoActivity.this, IndexActivity.class);
                    // CLEAR_TOP closes the activities above an IndexActivity already in the task
                    // rather than stacking another one on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    if (daloading != null)
                        daloading.dismiss();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mThread is still null if the video was never completed or backed out of.
        if (mThread != null)
            mThread.quit();
    }
}
