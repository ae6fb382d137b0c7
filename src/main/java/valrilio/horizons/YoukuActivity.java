/*
 * Plays one Youku video in a WebView and reports it as watched when the user leaves. Construction
 * reads the video id from youku.currentYoukuLink, and onCreate applies the saved locale, builds an
 * iframe page (or a Flash embed before Honeycomb) and loads it. Leaving, by the back key or by the
 * page calling cpjs.sendToAndroid(), shows a loading dialog, marks the current module viewed and
 * posts postVideoRunnable to a fresh HandlerThread. That runnable posts to the server; a failure
 * opens a retry dialog on the UI thread, and a "success" result sends GOBACK to mHandler, which
 * returns to IndexActivity and finishes.
 */
package valrilio.horizons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.objects.youku;

public class YoukuActivity extends Activity {
	/**
	 * Kept so anonymous classes below can reach the activity where a bare this would mean the
	 * inner class.
	 */
	private YoukuActivity youkuActivity = this;
	private WebView myWebView;
	private WebSettings webSettings;
	private String fullURL;
	/**
	 * Runs at construction, before onCreate, so youku.currentYoukuLink must already hold a
	 * non-null link or getYoukuID fails inside the regex matcher.
	 */
	private String videoURL = getYoukuID(youku.currentYoukuLink);
	private Dialog daloading;
	private Dialog danoconnection;
	/**
	 * Message code shared by postVideoRunnable and mHandler; only its equality matters.
	 */
	private final int GOBACK = 9978809;
	private String AppSecret = "YOUR_APP_SECRET";

	private boolean isClicked = false;
	private static final String TAG = "YoukuActivity";
	/**
	 * Replaced by a new thread on every leave request; mThreadHandler always points at the latest
	 * one and is reused by the reconnect button.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;

	private WebChromeClient m_chromeClient = new WebChromeClient() {
		public void onShowCustomView(View view, CustomViewCallback callback) {
		};

	};

	private WebChromeClient mchrome = new WebChromeClient() {
	};

	public YoukuActivity() {
		fullURL = "";
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youku);


		Resources resources = getResources();
		SharedPreferences sharedPreferences = getSharedPreferences(
				"ValriLio", Activity.MODE_PRIVATE);

		// An empty default falls through every branch below to Locale.US.
		String languCode = sharedPreferences.getString("current_locale", "");
		Log.i("locale",languCode);
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		
		// zh_TW and zh_CN must match exactly, so any other zh value becomes Locale.US; the rest
		// match by prefix, so "pt_BR" maps to the pt locale.
		if(languCode.equals("zh_TW")){
			conf.locale = Locale.TRADITIONAL_CHINESE;
		}else if(languCode.equals("zh_CN")){
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		}else if(languCode.startsWith("th")){
			conf.locale = new Locale("th", "th", "TH");
		}else if(languCode.startsWith("ro")){			
			conf.locale = new Locale("ro", "ro", "RO");
		}else if(languCode.startsWith("es")){
			conf.locale = new Locale("es","es","ES");
		}else if(languCode.startsWith("pt")){
			conf.locale = new Locale("pt","pt","PT");
		}else if(languCode.startsWith("de")){
			conf.locale = new Locale("de","de","DE");
		}else if(languCode.startsWith("fr")){
			conf.locale = new Locale("fr","fr","FR");
		}else if(languCode.startsWith("it")){
			conf.locale = new Locale("it","it","IT");
		}else if(languCode.startsWith("cs")){
			conf.locale = new Locale("cs","cs","CS");
		}else if(languCode.startsWith("sk")){
			conf.locale = new Locale("sk","sk","SK");
		}else if(languCode.startsWith("hu")){
			conf.locale = new Locale("hu","hu","HU");
		}else if(languCode.startsWith("ru")){
			conf.locale = new Locale("ru","ru","RU");
		}else if(languCode.startsWith("lt")){
			conf.locale = new Locale("lt","lt","LT");
		}else if(languCode.startsWith("lv")){
			conf.locale = new Locale("lv","lv","LV");
		}else if(languCode.startsWith("vi")){
			conf.locale = new Locale("vi","vi","VI");
		}else{
			conf.locale = Locale.US;
		}

		// Strings resolved after this call, such as the toast in mHandler, use the chosen locale.
		resources.updateConfiguration(conf, dm);

		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		getApplicationContext().getResources().getDisplayMetrics();

		byte[] bytes = null;

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		String digestStr = "";
		if (digest != null) {
			try {
				bytes = AppSecret.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			digestStr = digest.digest(bytes).toString();
		}

		// Milliseconds divided by 1000 give whole Unix seconds.
		long unixTime = System.currentTimeMillis() / 1000L;
		String.valueOf(unixTime);
		String embCode = "1" + "_" + unixTime + "_" +  digestStr;
		Log.i("embsig", embCode);
		// Escapes quotes and ampersands in the id so it stays inside the src and flashvars
		// attribute values it is pasted into.
		String encodedVideoId = TextUtils.htmlEncode(videoURL);
		
		// API 11 and later get an HTML5 iframe that fills the WebView; older devices get a Flash
		// plugin embed with fixed dip sizes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		Log.i("youku code",videoURL);
		fullURL = "<html><body><iframe height=100% width=100% src=\"http://player.youku.com/embed/" + encodedVideoId + "\" frameborder=0 allowfullscreen></iframe></body></html>";
		Log.e("checking fullURL", "fullURL = "+fullURL);
		}else
		{
		// Flash embed sized to the screen width, with a 5:6 height ratio, in dip
		Log.i("width, height", 0+""+" 1and "+ 0);
		int bufw = display.getWidth();
		Log.i("width, height", bufw+""+" 2and "+ 0);
		Log.i("width, height", bufw+""+" 3and "+ 0);
		// Height is five sixths of the screen width: a 480 px screen gives round(0.8333333 × 480)
		// = 400 px.
		int bufh = Math.round(0.8333333f * (float)bufw);
		Log.i("width, height", bufw+""+" 4and "+ bufh);
		// Continuing the example at densityDpi 240 (scale 1.5), 480 px becomes 320 dip and 400 px
		// becomes 266 dip after truncation.
		int dipWidth = px2dip(getBaseContext(), bufw);

			fullURL = "<embed height=\""
					+ px2dip(getBaseContext(), bufh)
					+ "\" align=\"middle\" width=\""
					+ dipWidth
					+ "\" wmode=\"opaque\" type=\"application/x-shockwave-flash\" autostart=\"true\" allowscriptaccess=\"sameDomain\" quality=\"high\" src=\"http://player.youku.com/player.php/sid/"+encodedVideoId+"/v.swf\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" name=\"movie_player\" id=\"movie_player\" flashvars=\"VideoIDS="+encodedVideoId+"&amp;winType=index&amp;isShowRelatedVideo=false&amp;isAutoPlay=true\">";
			Log.e("checking fullURL", " android 2 fullURL = "+fullURL);
		}
		myWebView = (WebView) findViewById(R.id.youkuWebview);

		webSettings = myWebView.getSettings();
		myWebView.setBackgroundColor(Color.parseColor("#000000"));

		myWebView.setWebChromeClient(mchrome);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// Plugins must be on for the Flash embed branch to render.
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		// The page reaches sendToAndroid through window.cpjs.
		myWebView.addJavascriptInterface(new IJavascriptHandler(), "cpjs");

		myWebView.setBackgroundColor(Color.parseColor("#000000"));
		myWebView.setWebViewClient(new YourWebClient());
		isClicked=false;
		// The markup is loaded as an inline document, so there is no page URL for the embedded
		// player to be relative to.
		myWebView.loadData(fullURL, "text/html", "UTF-8");
	}

	// Extracts the video id from a Youku embed code or link
	public String getURL(String URLSTR) {
		// Looks at the character just after the first "id"; if it is neither "/" nor "_", the text
		// between "embed/" and two characters before "allowfull" is returned as an embed-code id.
		if (!URLSTR.substring(URLSTR.indexOf("id") + 2, URLSTR.indexOf("id") + 3).equals("/")
				&& !URLSTR.substring(URLSTR.indexOf("id") + 2, URLSTR.indexOf("id") + 3).equals("_")) {
			return String.valueOf(URLSTR.substring(
					URLSTR.indexOf("embed") + 6,
					URLSTR.indexOf("allowfull") - 2));
		}
		// For a link such as ".../id_XABC.html" the id runs from three past "id" to ".html",
		// giving "XABC"; without ".html" it stops two characters before ".swf".
		if (URLSTR.indexOf(".html") < 0)
			return String.valueOf(URLSTR.substring(
					URLSTR.indexOf("id") + 3, URLSTR.indexOf(".swf") - 2));
		return String.valueOf(URLSTR.substring(
				URLSTR.indexOf("id") + 3, URLSTR.indexOf(".html")));
	}

	public void sendEmail(String URL) {
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		// The recipient is the text after the first colon, so a mailto: link yields just its
		// address.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { URL.substring(URL.indexOf(":") + 1) });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	public static int px2dip(Context context, float pxValue) {
		// Divides pixels by densityDpi/160, the density relative to a 160 dpi screen; at 320 dpi,
		// 600 px gives 300 dip.
		float scale = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
		return (int) (pxValue / scale);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press of a hold acts; auto-repeats and other keys fall through to
		// return false without calling super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			
			Log.i("event.getRepeatCount", event.getRepeatCount()+"");
			if (daloading != null) {
				daloading.dismiss();
			}
			// Any earlier loading dialog is dismissed first so only one stays on screen; it is not
			// cancelable, so the user waits for the network call.
			daloading = new Dialog(this);
			daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daloading.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			daloading.setContentView(R.layout.loading);
			daloading.setCancelable(false);
			daloading.show();
			// Marks the module at the current course page and module position viewed locally
			// before the server is told.
			Course.courseListArray
			.get(Course.currentCoursePage)
			.getModuleList()
			.get(Module.currentModulePosition)
			.setViewed(1);
			// Quits any earlier worker before starting a new one, so repeated leave requests do
			// not leave idle loopers behind.
			if (mThread != null) mThread.quit();
			mThread = new HandlerThread("name");
			mThread.start();
			mThreadHandler = new Handler(mThread.getLooper());
			mThreadHandler.post(postVideoRunnable);
			
			
			// Consuming the key stops the default back behaviour; the activity finishes only once
			// mHandler gets GOBACK.
			return true;
		}

		return false;
	}

	@Override
	public void onDetachedFromWindow() {
		Log.e("checking", "onDetachedFromWindow");
		  super.onDetachedFromWindow();
		  if(myWebView!=null){
			  // Destroys the WebView when the window detaches so the player stops and its
			  // resources are released.
			  myWebView.removeAllViews();
			  myWebView.destroy();
		   }
	}

	protected void onPause() {
		super.onPause();
		myWebView.onPause();
	}

	
	final class IJavascriptHandler {

		IJavascriptHandler() {

		}
		
		
		/**
		 * Installs a touch listener that consumes every touch, so the WebView ignores taps from
		 * then on.
		 */
		public void sendToAndroid(String s) {
			Log.e("YoukuActivityTesting", "sendToDisableClick text= "+s);
			myWebView.setOnTouchListener(new View.OnTouchListener() {        
				public boolean onTouch(View v, MotionEvent arg1) {
			        return true ;
				}
			});	
			
			
		}
		@JavascriptInterface
		public void sendToAndroid() {
			// the page calls in on the bridge's thread; the WebView and the dialog belong to the UI thread
			runOnUiThread(new Runnable() { public void run() {
			Log.e("checking", "sendToAndroid");
			if(myWebView!=null){
				// Clears and destroys the player first so playback stops while the completion call
				// runs; destroy is guarded because it can throw.
				myWebView.clearView();
				myWebView.clearCache(true);
				myWebView.clearHistory();
				try{
				 myWebView.removeAllViews();
				 myWebView.destroy();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			if (daloading != null) {
				daloading.dismiss();
			}

			daloading = new Dialog(youkuActivity);
			daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daloading.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			daloading.setContentView(R.layout.loading);
			daloading.setCancelable(false);
			daloading.show();
			Course.courseListArray
					.get(Course.currentCoursePage)
					.getModuleList()
					.get(Module.currentModulePosition)
					.setViewed(1);
			if (mThread != null) mThread.quit();
			mThread = new HandlerThread("name");
			mThread.start();
			mThreadHandler = new Handler(mThread.getLooper());
			mThreadHandler.post(postVideoRunnable);
			} });
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("checking", "onDestroy");
		if (mThread != null) mThread.quit();
	}

	/**
	 * Runs on mThread, never the UI thread, since getJSON does blocking network I/O.
	 */
	private Runnable postVideoRunnable=new Runnable(){
		public void run() {
			JSONObject jObj = new JSONObject();
			try {
				// Posts Member.param to the finish URL built from the current module id.
				String url =  URLs.postVideo_finishURL(Module.currentMid);
				jObj = getJSON.postJSONObject(getJSON.httpClient,url,
						Member.param);
			} catch (MalformedURLException e) {
				noConnectionDialog(postVideoRunnable);
				e.printStackTrace();
			} 
			catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(postVideoRunnable);
			}
			catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(postVideoRunnable);
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(postVideoRunnable);
			}
			// After a failed post jObj is still empty, so this lookup also throws and the retry
			// dialog is rebuilt; noConnectionDialog dismisses the earlier one, so only one shows.
			String result = "";
			try {
				result = jObj.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(postVideoRunnable);
			}
			
			// Any result other than "success" leaves the loading dialog up with no further action.
			if (result.equals("success")&& result != null) {
				mHandler.sendEmptyMessage(GOBACK);

			}
		}
	};
	
	private class YourWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("checking youku url","url = "+url);				
				// Links whose lower-cased text contains "youku" are neither loaded nor handed off,
				// so the WebView stays on the current page.
				if(url.toLowerCase(Locale.ENGLISH).contains("youku"))
					{
						
					}else{
				       // an outside page opens in the browser, away from this WebView's bridge and file access
				       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				      }
		    // Returning true in every case means the WebView itself never navigates to a clicked
		    // link.
		    return true;
		}

		public void onPageStarted(WebView view, String url) {
		}		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}

	/**
	 * rF is the runnable to retry; it is posted to the current mThreadHandler, so a worker thread
	 * must already exist.
	 */
	private void noConnectionDialog(final Runnable rF) {
		// postVideoRunnable calls this on the worker thread; the dialogs are made and shown on the UI thread
		runOnUiThread(new Runnable() { public void run() {
		if (daloading != null) {
			daloading.dismiss();
		}

		if (danoconnection != null) {
			danoconnection.dismiss();
		}

		danoconnection = new Dialog(youkuActivity);
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);

		Button confirm = (Button) danoconnection
				.findViewById(R.id.confirm_connection_fail);
		// Confirm only closes the dialog; the loading dialog was dismissed above, so the user is
		// back on the player with no call pending.
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (danoconnection != null) {
					danoconnection.dismiss();
				}
			}
		});
		Button reconnect = (Button) danoconnection
				.findViewById(R.id.reconnect);
		// Reconnect brings the blocking loading dialog back and runs the same request again on the
		// worker thread.
		reconnect.setOnClickListener(new View.OnClickListener() {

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
					daloading = new Dialog(youkuActivity);
					daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloading.getWindow().setBackgroundDrawable(
							new ColorDrawable(android.graphics.Color.TRANSPARENT));
					daloading.setContentView(R.layout.loading);
					daloading.setCancelable(false);
					daloading.show();
					mThreadHandler.post(rF);
							}
		});
		danoconnection.show();
		} });
	}   
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and start activities.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GOBACK) {
				// Courses not yet flagged as reading show a prompt to join the exam before
				// returning.
				if (!Course.courseListArray.get(Course.currentCoursePage).getIsReading()) {
					Toast.makeText(youkuActivity.getBaseContext(),
							getResources().getString(R.string.please_join_exam),
							Toast.LENGTH_SHORT).show();
				}
				PageControl.setCurrentPage(PageControl.COURSE_PAGE);
				Intent intent = new Intent();
				intent.setClass(youkuActivity, IndexActivity.class);
				// CLEAR_TOP drops any activities above an existing IndexActivity in the task, so
				// the user lands on it instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				if (daloading != null) {
					daloading.dismiss();
				}
				
				youkuActivity.finish();

			}
		}
	};
	
	/**
	 * Takes everything after "embed/" when the text contains "embed"; otherwise pulls the word
	 * characters between "id_" and ".html", so ".../v_show/id_XABC123.html" gives "XABC123"; with
	 * neither it returns "".
	 */
	private String getYoukuID(String embedCode){
	    Pattern p;
	    Matcher m;
	    String temp = "";
	    
	    // The leading .* is greedy, so with several id_ segments the last one before ".html" wins.
	    p=Pattern.compile(".*id_(\\w+)\\.html");
	    m=p.matcher(embedCode);
	    
	    if(embedCode.contains("embed")){
	        temp = embedCode.substring(embedCode.indexOf("embed/")+6);
	    }else if(m.find()){
	        temp = m.group(1);
	    }
	    Log.i("Youku id", temp);
	    return temp;
	}

	protected void onResume() {
		super.onResume();
		myWebView.onResume();
	}

}
