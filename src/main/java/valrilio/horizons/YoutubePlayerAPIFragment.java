/*
 * Shows one YouTube video inside a nested player fragment and reports to the server when it has
 * been watched to the end. onCreateView first applies the locale saved in shared preferences to
 * the app resources, then initializes the nested player with this class as the listener. When
 * initialization succeeds, the player is configured, the current video is loaded and a state
 * listener is attached. When the video ends, the module is marked viewed locally and
 * postVideoRunnable runs on a new HandlerThread. A "success" reply is passed back through
 * mHandler, which shows a toast.
 */
package valrilio.horizons;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.utils.YouTubeUtil;

public class YoutubePlayerAPIFragment extends YouTubePlayerSupportFragment implements 
YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener {
	
	/**
	 * SCREEN_ORIENTATION_SENSOR_PORTRAIT only exists from API 9 (Gingerbread), so older devices
	 * fall back to fixed portrait.
	 */
	private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? 
		    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	private LinearLayout baseLayout;
	private boolean fullscreen;
	private HandlerThread mThread;
	private Handler mThreadHandler;
	private final int GOBACK = 2823242;
	private YoutubePlayerAPIFragment youtubePlayerAPIFragment = this;
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Resources res = getResources(); 
		// An empty or unmatched code falls through every branch below to Locale.US.
		String myLocale = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("current_locale", ""); 
		Log.i("locale", myLocale);
		DisplayMetrics dm = res.getDisplayMetrics(); 
		android.content.res.Configuration conf = res.getConfiguration(); 
		// zh_TW and zh_CN need an exact match; the others match on prefix, so "th_TH" sets
		// language th with variant "TH", and "vi_VN" is caught by "vi".
		if (myLocale.equals("zh_TW")) {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		} else if (myLocale.equals("zh_CN")){
			conf.locale =Locale.SIMPLIFIED_CHINESE;
		} else if (myLocale.startsWith("th")){
			conf.locale =new Locale("th", "th", "TH");
		} else if (myLocale.startsWith("ro")){
			conf.locale =new Locale("ro", "ro", "RO");
		} else if (myLocale.startsWith("es")){
			conf.locale =new Locale("es", "es", "ES");
		} else if (myLocale.startsWith("pt")){
			conf.locale =new Locale("pt", "pt", "PT");
		} else if (myLocale.startsWith("de")){
			conf.locale =new Locale("de", "de", "DE");
		} else if (myLocale.startsWith("fr")){
			conf.locale =new Locale("fr", "fr", "FR");
		} else if (myLocale.startsWith("it")){
			conf.locale =new Locale("it", "it", "IT");
		} else if (myLocale.startsWith("cs")){
			conf.locale =new Locale("cs", "cs", "CS");
		} else if (myLocale.startsWith("sk")){
			conf.locale =new Locale("sk", "sk", "SK");
		} else if (myLocale.startsWith("hu")){
			conf.locale =new Locale("hu", "hu", "HU");
		} else if (myLocale.startsWith("ru")){
			conf.locale =new Locale("ru", "ru", "RU");
		} else if (myLocale.startsWith("lt")){
			conf.locale =new Locale("lt", "lt", "LT");
		} else if (myLocale.startsWith("lv")){
			conf.locale =new Locale("lv", "lv", "LV");
		} else if (myLocale.startsWith("vi")){
			conf.locale =new Locale("vi", "vi", "VI");
		} else {
			conf.locale =(Locale.US);
		}
		// Pushing the changed configuration into Resources makes the layout inflated next, and
		// later string lookups, use the chosen locale.
		res.updateConfiguration(conf, dm);
		 View v  = inflater.inflate(R.layout.youtube_player_fragment, container, false);

		 // The player lives in a child fragment of the inflated layout, so it is found by id and
		 // initialized; the result comes back through onInitializationSuccess or
		 // onInitializationFailure.
		 YouTubePlayerSupportFragment youTubePlayerFragment = (YouTubePlayerSupportFragment) getFragmentManager()
			      .findFragmentById(R.id.youtube_fragment);
		 
		 // Initializing video player with developer key
		 youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);	
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the looper of the last reporting thread so it does not outlive the fragment.
		if (mThread != null) mThread.quit();
	}

	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
	    return (YouTubePlayerSupportFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
	  }
	
	
	@Override
	public void onInitializationFailure(
			YouTubePlayer.Provider provider, YouTubeInitializationResult error) { }
	
	 /**
	  * Runs on the HandlerThread started in onVideoEnded and posts Member.param to the finish URL
	  * for Module.currentMid.
	  */
	 private Runnable postVideoRunnable = new Runnable(){ 
		 @Override 
		 public void run(){
			 java.util.List<org.apache.http.NameValuePair> r = Member.param;
			 String url_str = URLs.postVideo_finishURL(Module.currentMid);
			 JSONObject result_json = new JSONObject();
			 try {
					// If the request fails, result_json stays an empty object.
					result_json = getJSON.postJSONObject(url_str, r);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			String result = "";
			 try {
				// On an empty or failed reply, getString throws and result stays "", so no message
				// is sent.
				result = result_json.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 if(result.equals("success") && result != null){
				 // The message code is the only link between this runnable and mHandler.
				 mHandler.sendEmptyMessage(GOBACK);
			 }
		 }
	 };
	 
	 /**
	  * Created without a Looper, so it is bound to the thread that builds the fragment; that is
	  * what lets the background runnable reach the UI.
	  */
	 private Handler mHandler = new Handler(){ 
		 /** 
		  ** 覆盖父类的消息处理函数 
		  */ 
	   @Override
	   public void handleMessage(Message msg){ 
	   if (msg.what==GOBACK){
		  // getActivity() is null if the fragment is detached before the reply arrives; then no toast.
		  if (getActivity() != null)
			  Toast.makeText(getActivity().getBaseContext(), "請參加考試!", Toast.LENGTH_SHORT).show();
	   } 
	  
	   }
	};
	
    public static int px2dip(Context context, float pxValue) {  
    	final float scale = context.getResources().getDisplayMetrics().density;  
    	// Rounds to the nearest dip: 45 px at density 2.0 gives 22.5 + 0.5 = 23.
    	return (int) (pxValue / scale + 0.5f);  
    }

	@Override
	public void onFullscreen(boolean arg0) {
		
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
			boolean wasRestored) {
		// The custom-layout flag makes the app, not the player, handle the layout in fullscreen;
		// setOnFullscreenListener delivers those changes to onFullscreen.
		player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		player.setOnFullscreenListener(this);
		int controlFlags = player.getFullscreenControlFlags();
		
		// The activity is held in portrait, and the landscape flag below makes the player go
		// fullscreen whenever the device is turned.
		getActivity().setRequestedOrientation(PORTRAIT_ORIENTATION);
		
		controlFlags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
		player.setFullscreenControlFlags(controlFlags);
		
		// A restored player resumes its own saved video, so a new video is loaded only on a fresh
		// start.
		if (!wasRestored) {

			player.loadVideo(YouTubeUtil.currentYoutubeId);
		}
		player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
			@Override
			public void onAdStarted() {

			}

			@Override
			public void onError(YouTubePlayer.ErrorReason arg0) {

			}

			@Override
			public void onLoaded(String arg0) {

			}

			@Override
			public void onLoading() {

			}

			@Override
			public void onVideoEnded() {
				// The local viewed flag is set before the server is told, whatever the reply turns
				// out to be.
				Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).setViewed(1);
				 // report the finished video on a background thread; the one before is quit
				 if (mThread != null) mThread.quit();
				 mThread = new   HandlerThread("name");
				 mThread.start();
				 // The handler uses the new thread's looper, so the network call in
				 // postVideoRunnable runs off the UI thread.
				 mThreadHandler=new Handler(mThread.getLooper());
				 mThreadHandler.post(postVideoRunnable);
			}

			@Override
			public void onVideoStarted() {
				
			}
			
		});
}

}
