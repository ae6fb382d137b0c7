/*
 * Builds a screen that applies the saved language choice to the app's resources, records this
 * screen in PageControl and inflates the spider layout with two overlay views drawn over it. The
 * overlays are a HexagonView and an animated StatusView, both sized and centred from the display's
 * pixel size. A background HandlerThread is started in onCreateView and quit in onDestroyView, so
 * it lives as long as the view. The left menu image opens or closes the IndexActivity side panel.
 * A Facebook session callback, when called with an open session, stores the access token in Member
 * and logs the user's details.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.views.HexagonView;
import valrilio.horizons.views.StatusView;

public class AchevingFragment extends Fragment{
	
	private Dialog daloading;
	private int folderId = 0;
	private JSONObject jsonObject1;
	
	private HandlerThread mThread;
	private Handler mThreadHandler;
	
	private final int GOTOCOURSE = 999123;
	private final int STAY = 999887;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {  
		
		Resources res = getResources();
		// The language code is read from the "ValriLio" preferences under "current_locale"; a
		// missing value gives an empty string, which matches no branch below and so falls back to
		// Locale.US.
		SharedPreferences prefs = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		String currentlocale = prefs.getString("current_locale", "");
		Log.i("locale", currentlocale);
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		// Only the two Chinese codes must match exactly; the rest match by prefix, so "de_AT"
		// selects German, while "zh_HK" matches nothing and becomes Locale.US.
		if(currentlocale.equals("zh_TW")){
			conf.locale = Locale.TRADITIONAL_CHINESE;
		}else if(currentlocale.equals("zh_CN")){
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		}else if(currentlocale.startsWith("th")){
			conf.locale = new Locale("th", "th", "TH");
		}else if(currentlocale.startsWith("ro")){
			conf.locale = new Locale("ro", "ro", "RO");
		}else if(currentlocale.startsWith("es")){
			conf.locale = new Locale("es", "es", "ES");
		}else if(currentlocale.startsWith("pt")){
			conf.locale = new Locale("pt", "pt", "PT");
		}else if(currentlocale.startsWith("de")){
			conf.locale = new Locale("de", "de", "DE");
		}else if(currentlocale.startsWith("fr")){
			conf.locale = new Locale("fr", "fr", "FR");
		}else if(currentlocale.startsWith("it")){
			conf.locale = new Locale("it", "it", "IT");
		}else if(currentlocale.startsWith("cs")){
			conf.locale = new Locale("cs", "cs", "CS");
		}else if(currentlocale.startsWith("sk")){
			conf.locale = new Locale("sk", "sk", "SK");
		}else if(currentlocale.startsWith("hu")){
			conf.locale = new Locale("hu", "hu", "HU");
		}else if(currentlocale.startsWith("vi")){
			conf.locale = new Locale("vi", "vi", "VI");
		}else{
			conf.locale = Locale.US;
		}
		// The locale is pushed into Resources before the layout is inflated, so the layout's
		// strings resolve in the chosen language.
		res.updateConfiguration(conf, dm);
		
		//create handlerThread
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		
		// The current page is saved as the previous one only if PageControl reports it as
		// backable, and this has to happen before the current page is overwritten with 6.
		if(PageControl.isBackablePage(PageControl.getCurrentPage())){
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(6);
		
		
		View localView = inflater.inflate(R.layout.spider, container, false);  
		
		FrameLayout hexFl = (FrameLayout) localView.findViewById(R.id.hexFL);
		init(hexFl);
		
		ImageView leftmenuImg = (ImageView)localView.findViewById(R.id.leftmenuimage);
		leftmenuImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Each tap toggles the shared side panel: if the actions are showing it shows the
				// content, otherwise it shows the actions.
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
		        	IndexActivity.viewActionsContentView.showContent();
		        }else {
		        	IndexActivity.viewActionsContentView.showActions();
		        }
			}
		});
		
		return localView;  
	} 

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Quitting the looper lets the thread started in onCreateView finish.
		mThread.quit();
	}
	
	/**
	 * Creates the hexagon and status views, gives both the same centre and inner length, and adds
	 * them to the given FrameLayout in that order, so the status view is drawn on top.
	 */
	private void init(FrameLayout hexFl){
		
		HexagonView HexView = new HexagonView(getActivity());
		
		int width, height;
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Before Honeycomb the size comes from Display.getWidth/getHeight, and on later versions
		// from getSize; both give pixels.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			width = display.getWidth();
			height = display.getHeight();
		}else{
			Point point = new Point();
			display.getSize(point);
			width = point.x;
			height = point.y;
		}
		Log.i("size", "" + width + " x " + height);
		
		// The minimum sizes take these dp values, while the centre, font size and inner length
		// below use raw pixels.
		int wdp = px2dip(getActivity(), width);
		int hdp = px2dip(getActivity(), height);
		
		HexView.setMinimumHeight(hdp);
		HexView.setMinimumWidth(wdp);
		HexView.setCenterX(width / 2);
		
		// The centre Y depends on the screen height band, for example 320 px gives 106, 480 px
		// gives 160 - 30 = 130, and 800 px gives 200.
		if(height <= 320) HexView.setCenterY(height / 3);
		else if(height > 320 && height <= 480) HexView.setCenterY(height / 3 - 30);
		else if(height > 480 && height <= 720) HexView.setCenterY(height / 4);
		else if(height > 720) HexView.setCenterY(height / 4);
		// Both scale with width, so a 1080 px wide screen gives font size 40 and inner length 72.
		HexView.setFontsize(width/27);
		
		int innerLength = width/15;
		HexView.setInnerLength(innerLength);
		HexView.invalidate();
		hexFl.addView(HexView);
		
		StatusView statusView = new StatusView(getActivity());
		statusView.setMinimumHeight(hdp);
		statusView.setMinimumWidth(wdp);
		statusView.setCenterX(width / 2);
		// These are the same height bands as the hexagon view, so both views share one centre
		// point.
		if(height <= 320) statusView.setCenterY(height / 3);
		else if(height > 320 && height <= 480) statusView.setCenterY(height / 3 - 30);
		else if(height > 480 && height <= 720) statusView.setCenterY(height / 4);
		else if(height > 720) statusView.setCenterY(height / 4);
		// The scaleani animation is attached to the status view only.
		statusView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scaleani));
		statusView.setInnerLength(innerLength);
		statusView.invalidate();
		hexFl.addView(statusView);
		
	}
	
	/**
	 * Divides pixels by the display density and adds 0.5 before truncating, which rounds to the
	 * nearest int, for example 1000 px at density 1.5 gives 666.67 + 0.5, so 667.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources()
				.getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	
//	Facebook login
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Reacts to session state changes, acting only when the session is open.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (session.isOpened()) {
				Log.i("access token", "received");
				// The token is kept in a static Member field so other code can read it.
				Member.fbAccessToken = session.getAccessToken();
				// Fetches the current user asynchronously, and the callback logs the username, ID
				// and email only when a user is returned.
				Request.executeMeRequestAsync(session,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									Log.i("user name", user.getUsername());
									Log.i("user ID", "" + user.getId());
									Log.i("user Email", user.asMap().get("email").toString());
								}
							}
				});
			}
		}
	}
	


}
