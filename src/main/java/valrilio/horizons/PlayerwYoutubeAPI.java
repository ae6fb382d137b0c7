/*
 * Plays the YouTube video whose id is in YouTubeUtil.currentYoutubeId and reports it as finished
 * to the server. The player starts in onCreate and is configured in onInitializationSuccess, and
 * doLayout resizes it whenever fullscreen or orientation changes. The video ending, or the first
 * Back press, marks the current module viewed and posts postVideoRunnable on a new HandlerThread.
 * That runnable posts to the finish URL; a "success" result sends GOBACK to mHandler on the main
 * thread, which returns to IndexActivity and finishes this activity. Network or JSON failures open
 * noConnectionDialog, which can post the same runnable again on the shared mThreadHandler.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.YouTubeFailureRecoveryActivity;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.utils.YouTubeUtil;

public class PlayerwYoutubeAPI extends YouTubeFailureRecoveryActivity implements
        YouTubePlayer.OnFullscreenListener {
  
  /**
   * Non-cancelable loading dialog, shown while the finish report is in flight and dismissed before
   * a new one is made, on retry, or when GOBACK is handled.
   */
  private Dialog daloading;
  private Dialog danoconnection;
  
  /**
   * Background thread for the network call. It is replaced on every report start and quit in
   * onDestroy.
   */
  private HandlerThread mThread;
  private Handler mThreadHandler;
  
  /**
   * Set only by onFullscreen. doLayout reads it to choose between filling the parent and the
   * orientation-based layout.
   */
  private boolean fullscreen;
  private int isVideoViewed = 0;
  private YouTubePlayerView playerView;

  private LinearLayout baseLayout;

  private final int GOBACK = 2823242;

  private JSONObject jsonObject1 = new JSONObject();
 
  /**
   * Becomes 1 after the first Back press, so later Back presses skip the report and reach the
   * default Back handling.
   */
  private int ispress = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.youtube_player);
    
    Resources res = getResources();
	SharedPreferences settings = getSharedPreferences("ValriLio",MODE_PRIVATE);
	String current_locale = settings.getString("current_locale", "");
	Log.i("locale",current_locale);
	DisplayMetrics dm = res.getDisplayMetrics();
	Configuration conf = res.getConfiguration();
	
	if (current_locale.equals("zh_TW")) {
		conf.locale = Locale.TRADITIONAL_CHINESE;
	} else if (current_locale.equals("zh_CN")) {
		conf.locale = Locale.SIMPLIFIED_CHINESE;
	} else if (current_locale.startsWith("th")) {
		conf.locale = new Locale("th", "th", "TH");
	} else if (current_locale.startsWith("ro")) {
		conf.locale = new Locale("ro", "ro", "RO");		
	} else if (current_locale.startsWith("es")) {
		conf.locale = new Locale("es", "es", "ES");	
	} else if (current_locale.startsWith("pt")) {
		conf.locale = new Locale("pt", "pt", "PT");
	} else if (current_locale.startsWith("de")) {
		conf.locale = new Locale("de", "de", "DE");
	} else if (current_locale.startsWith("fr")) {
		conf.locale = new Locale("fr", "fr", "FR");
	} else if (current_locale.startsWith(Locale.ITALIAN.getLanguage())) {
		conf.locale = new Locale("it", "it", "IT");
	}else if (current_locale.startsWith("cs")) {
		conf.locale = new Locale("cs", "cs", "CS");
    }else if (current_locale.startsWith("sk")) {
        conf.locale = new Locale("sk", "sk", "SK");
    }else if (current_locale.startsWith("hu")) {
        conf.locale = new Locale("hu", "hu", "HU");
    }else if (current_locale.startsWith("ru")) {
        conf.locale = new Locale("ru", "ru", "RU");
    }
    else if (current_locale.startsWith("lt")) {
        conf.locale = new Locale("lt", "lt", "LT");
    }
    else if (current_locale.startsWith("lv")) {
        conf.locale = new Locale("lv", "lv", "LV");
    }else if (current_locale.startsWith("vi")) {
      conf.locale = new Locale("vi", "vi", "VI");
    }
	

	else {
		conf.locale = Locale.US;
	}
	res.updateConfiguration(conf, dm);
	
    baseLayout = (LinearLayout) findViewById(R.id.ytapilayout);

    playerView = (YouTubePlayerView) findViewById(R.id.ytapiplayer);
    // Initialization completes asynchronously through onInitializationSuccess, where the player is
    // configured and the video is loaded.
    playerView.initialize("YOUR_YOUTUBE_API_KEY", this);
    
    doLayout();
    
  }

  @Override
  public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

    // With the custom-layout flag, the player leaves fullscreen sizing to this activity, which
    // handles it in onFullscreen through doLayout.
    player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);

    player.setOnFullscreenListener(this);

    // The current flags are read back and OR-ed, so the custom-layout flag added above is kept
    // while landscape-forces-fullscreen is added.
    int controlFlags = player.getFullscreenControlFlags();
    controlFlags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
    player.setFullscreenControlFlags(controlFlags);

    // A restored player keeps its own video and position, so the video is loaded only on a fresh
    // initialization.
    if (!wasRestored) {
      Log.e("YouTubeUtil", "currentYoutubeId = " + YouTubeUtil.currentYoutubeId);
      player.loadVideo(YouTubeUtil.currentYoutubeId);
    }
    
    player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
        
        @Override
        public void onLoading() {
          
        }
        
        @Override
        public void onLoaded(String arg0) {
          
        }
        
        @Override
        public void onError(YouTubePlayer.ErrorReason arg0) {
          
        }
        
        @Override
        public void onAdStarted() {
          
        }
        
        @Override
        public void onVideoStarted() {
         
        }
        
        // Finishing playback runs the same steps as the first Back press: mark the module viewed
        // and post postVideoRunnable on a fresh background thread.
        @Override
        public void onVideoEnded() {
          
          // Course.currentCoursePage picks the course and Module.currentModulePosition picks the
          // module within it; both must still be valid indexes when playback ends.
          Course.courseListArray.get(Course.currentCoursePage).getModuleList()
          .get(Module.currentModulePosition).setViewed(1);

          // Each post creates a new HandlerThread, and the earlier one is quit.
          if (mThread != null) mThread.quit();
          mThread = new HandlerThread("name");
          mThread.start();
          mThreadHandler = new Handler(mThread.getLooper());
          mThreadHandler.post(postVideoRunnable);
        }
    });
  }

  @Override
  public void onFullscreen(boolean isFullscreen) {
    fullscreen = isFullscreen;
    doLayout();
  }

  @Override
  protected YouTubePlayer.Provider getYouTubePlayerProvider() {
    return playerView;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    doLayout();
  }

  /**
   * Called from onCreate, onFullscreen and onConfigurationChanged, so the layout always follows
   * the latest fullscreen flag and orientation.
   */
  private void doLayout() {

    LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) playerView.getLayoutParams();

    if (fullscreen) {
      playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
      playerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
    } else {

      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        // Zero width with weight 1 lets the player take the space the horizontal base layout has
        // left beside its other children.
        playerParams.width = 0;
        playerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        playerParams.weight = 1;
        baseLayout.setOrientation(LinearLayout.HORIZONTAL);
      } else {
        playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        playerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        playerParams.weight = 0;
        baseLayout.setOrientation(LinearLayout.VERTICAL);
      }
    }
  }

  public static int px2dip(Context context, float pxValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before the int cast rounds to the nearest dip for non-negative input: 301 px at
    // density 2.0 gives 150.5 + 0.5 = 151.
    return (int) (pxValue / scale + 0.5f);
  }

  /**
   * Runs on mThread, never on the UI thread, because it makes a blocking HTTP post with the shared
   * httpClient and Member.param.
   */
  Runnable postVideoRunnable = new Runnable() {

    @Override
    public void run() {
      try {
        String url = URLs.postVideo_finishURL(Module.currentMid);
        jsonObject1 = getJSON.postJSONObject(getJSON.httpClient,url ,Member.param);
      } catch (IOException e) {
          e.printStackTrace();
          // After a network or parse failure, jsonObject1 still holds its previous value, so the
          // read below is skipped.
          noConnectionDialog(postVideoRunnable);
          return;
      } catch (JSONException e) {
        e.printStackTrace();
        noConnectionDialog(postVideoRunnable);
        return;
      }

      String result = "";
      try {
        result = jsonObject1.getString("result");
      } catch (JSONException e1) {
        e1.printStackTrace();
        noConnectionDialog(postVideoRunnable);
      }
      // Only a "success" result leads anywhere; any other value sends no message.
      if (result.equals("success")) {
        mHandler.sendEmptyMessage(GOBACK);
      }
    }
  };

  /**
   * Created with no explicit Looper during field initialization on the main thread, so
   * handleMessage runs on the UI thread and may start activities and touch dialogs.
   */
  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == GOBACK) {
        // The toast appears only when the current course's getIsReading is false; navigation
        // happens in either case.
        if(!Course.courseListArray.get(Course.currentCoursePage).getIsReading())
        {
          Toast.makeText(getBaseContext(), getResources().getString(R.string.please_join_exam), Toast.LENGTH_SHORT).show();
        }
        // The page is set to COURSE_PAGE before IndexActivity starts, so the value is already in
        // PageControl when IndexActivity runs. FLAG_ACTIVITY_CLEAR_TOP reuses an existing
        // IndexActivity in the task and clears what sits above it.
        PageControl.setCurrentPage(PageControl.COURSE_PAGE);
        Intent intent = new Intent();
        intent.setClass(PlayerwYoutubeAPI.this, IndexActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The dialog is dismissed before finish so its window is not left attached to a finished
        // activity.
        if(daloading != null){
          daloading.dismiss();
        }
        
        PlayerwYoutubeAPI.this.finish();
      }
    }

  };

  protected void onPause() {

    super.onPause();

    // This writes to the "Pref" file, not the "ValriLio" file that the locale is read from.
    SharedPreferences settings = getSharedPreferences("Pref", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt("isVideoViewed", isVideoViewed);
    // commit writes synchronously before onPause returns.
    editor.commit();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Quitting the looper stops the report thread from outliving the activity. A runnable already
    // running on it still finishes.
    if (mThread != null) mThread.quit();
  }
  
  @Override
  public boolean onKeyDown(int keyCode ,KeyEvent event){
    // A repeat count of 0 ignores auto-repeats while Back is held down.
    if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
        Log.i("event.getRepeatCount",event.getRepeatCount()+"");
        if(ispress == 0){
          
          if(daloading != null){
            daloading.dismiss();
          }
        // The non-cancelable loading dialog covers the screen while the report runs.
        daloading = new Dialog(PlayerwYoutubeAPI.this);
        daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        daloading.getWindow().setBackgroundDrawable(
          new ColorDrawable(android.graphics.Color.TRANSPARENT));
        daloading.setContentView(R.layout.loading);
        daloading.setCancelable(false);
        daloading.show();
        ispress = 1;
        Course.courseListArray.get(Course.currentCoursePage).getModuleList()
        .get(Module.currentModulePosition).setViewed(1);

        
        if (mThread != null) mThread.quit();
        mThread= new HandlerThread("name");
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
        mThreadHandler.post(postVideoRunnable);
        
        
        // Returning true consumes this Back press, so the activity stays open until mHandler
        // finishes it on GOBACK.
        return true;
          
        }
    }
    
    return super.onKeyDown(keyCode, event);
    
}
  
/**
 * Shows a retry dialog for a failed report. Reconnect posts r again on the existing
 * mThreadHandler, which is set by the time postVideoRunnable runs.
 */
private void noConnectionDialog(final Runnable r)
{
  // postVideoRunnable calls this on mThread; the dialogs are made and shown on the UI thread.
  runOnUiThread(new Runnable() { public void run() {
  // Any earlier dialogs are dismissed first, so at most one loading and one failure dialog exist
  // at a time.
  if(daloading != null){
    daloading.dismiss();
  }
  if(danoconnection != null){
    danoconnection.dismiss();
  }
  danoconnection = new Dialog(PlayerwYoutubeAPI.this);
  danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
  danoconnection.getWindow().setBackgroundDrawable(
    new ColorDrawable(android.graphics.Color.TRANSPARENT));
  danoconnection.setContentView(R.layout.connection_fail);
  danoconnection.setCancelable(false);
  Button confirm = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
  confirm.setOnClickListener(new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      // Confirm only closes the dialog. The user stays on the player, and Back no longer starts a
      // report because ispress is already 1.
      if(danoconnection != null)
      {
        danoconnection.dismiss();
      }
      
    }
  });
  Button reconnect = (Button) danoconnection.findViewById(R.id.reconnect);
  reconnect.setOnClickListener(new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      if(daloading != null){
        daloading.dismiss();
      }
      if(danoconnection != null)
      {
        danoconnection.dismiss();
      }

      if(daloading != null){
        daloading.dismiss();
      }
      daloading = new Dialog(PlayerwYoutubeAPI.this);
      daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
      daloading.getWindow().setBackgroundDrawable(
        new ColorDrawable(android.graphics.Color.TRANSPARENT));
      daloading.setContentView(R.layout.loading);
      daloading.setCancelable(false);
      daloading.show();
      // The retry runs on the same mThread. It is still alive unless onDestroy has quit it.
      mThreadHandler.post(r);
    }
  });
  danoconnection.show();
  } });
}


}
