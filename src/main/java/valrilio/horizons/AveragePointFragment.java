/*
 * Shows the member's result page. It applies the saved language choice, marks this as
 * PageControl.AVERAGE_POINT_PAGE and inflates average_result. It then fills in the profile
 * picture, name and two-decimal GPA from Member, and highlights star and block images to match
 * Member's progress counters. A background HandlerThread runs from onCreateView until
 * onDestroyView, and the left menu image toggles the IndexActivity side panel.
 */
package valrilio.horizons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.Locale;

import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;

public class AveragePointFragment extends Fragment {
	
	private HandlerThread mThread;
	private Handler mThreadHandler;
	private AQuery aq;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Resources res = getResources();
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"ValriLio", Context.MODE_PRIVATE);
		// An empty or unknown code falls through every branch to Locale.US.
		String currentlocale = prefs.getString("current_locale", "");
		Log.i("locale", currentlocale);
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		// Both Chinese codes must match exactly and the others match by prefix; the first matching
		// branch decides the locale.
		if (currentlocale.equals("zh_TW")) {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		} else if (currentlocale.equals("zh_CN")) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else if(currentlocale.startsWith("th")){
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
		}else if(currentlocale.startsWith("ru")){
			conf.locale = new Locale("ru", "ru", "RU");
		}else if(currentlocale.startsWith("lt")){
			conf.locale = new Locale("lt", "lt", "LT");
		}else if(currentlocale.startsWith("lv")){
			conf.locale = new Locale("lv", "lv", "LV");
		}else if(currentlocale.startsWith("vi")){
			conf.locale = new Locale("vi", "vi", "VI");
		}else {
			conf.locale = Locale.US;
		}
		// The locale is applied before inflation so that the layout text uses it.
		res.updateConfiguration(conf, dm);
		
		// create handlerThread
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());

		// The current page becomes the previous one only if PageControl reports it as backable,
		// and this must run before the current page is replaced.
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(PageControl.AVERAGE_POINT_PAGE);

		View view = inflater.inflate(R.layout.average_result, container, false);

		ImageView leftmenuImg = (ImageView) view.findViewById(R.id.leftmenuimage);
		leftmenuImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
					IndexActivity.viewActionsContentView.showContent();
				} else {
					IndexActivity.viewActionsContentView.showActions();
				}
			}
		});
		
		// This resets the shared panel's swiping type to 0 each time the view is built.
		IndexActivity.viewActionsContentView.setSwipingType(0);
		
		aq = new AQuery(getActivity(), view);
		// AQuery loads the picture for Member.memberId with memory and file caching turned off and
		// no target width, and shows default_pic as the fallback.
		aq.id(R.id.userImage).image(Link.getProfilePicURL(Member.memberId), false, false, 0, R.drawable.default_pic);			
		TextView username = (TextView)view.findViewById(R.id.username);
		TextView userGPA = (TextView)view.findViewById(R.id.userGPA);
		
		// If Member.gpa is null or not numeric, parseDouble throws, the error is logged and the
		// GPA stays 0.0, which is shown as "0.00"; a value such as "3.456" shows as "3.46".
		Double gpad = 0.0;
			try{
				gpad = Double.parseDouble(Member.gpa);
			}catch(Exception e){Log.i("AveragePointFragment", "parseDouble exception, Member.gpa= " + Member.gpa);}										
		String gpas = String.format("%.2f", gpad);
		
		username.setText(Member.name);
		userGPA.setText(gpas);
		
		// Star views are looked up by name as star1 to star5, so a count of 3 lights star1 to
		// star3, any count of 6 or more lights all five, and 0 or less lights none.
		if(Member.progressStar > 0 && Member.progressStar < 6){
			for(int i = 1; i <= Member.progressStar; i++){
				int getvi = getResources().getIdentifier("star" + i, "id", getActivity().getPackageName());
				ImageView imgv = (ImageView) view.findViewById(getvi);
				imgv.setImageResource(R.drawable.y_star);
			}
		}else if(Member.progressStar >= 6){
			for(int i = 1; i <= 5; i++){
				int getvi = getResources().getIdentifier("star" + i, "id", getActivity().getPackageName());
				ImageView imgv = (ImageView) view.findViewById(getvi);
				imgv.setImageResource(R.drawable.y_star);
			}
		}
		
		// Block views are named block201 to block225, so a count of 7 lights block201 to block207,
		// counts above 25 light all 25, and 0 or less lights none.
		if(Member.progressBlock > 0 && Member.progressBlock <= 25){
			for(int i = 0; i < Member.progressBlock; i++){
				int getBlockVI = getResources().getIdentifier("block" + (i + 201), "id", getActivity().getPackageName());
				ImageView blockImg = (ImageView) view.findViewById(getBlockVI);
				blockImg.setImageResource(R.drawable.yellow_bg);
			}
		}else if(Member.progressBlock > 25){
			for(int i = 0; i < 25; i++){
				int getBlockVI = getResources().getIdentifier("block" + (i + 201), "id", getActivity().getPackageName());
				ImageView blockImg = (ImageView) view.findViewById(getBlockVI);
				blockImg.setImageResource(R.drawable.yellow_bg);						
			}
		}
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends the thread started in onCreateView along with the view.
		mThread.quit();
	}
}
