/*
 * Lets the user choose the app language. When its view is built, it applies the saved
 * "current_locale" preference to the resources using the same prefix mapping as the course list,
 * and fills a list from LanguageListViewAdapter. Picking a row saves the locale to preferences and
 * Member.locale, shows a loading dialog the user cannot cancel, and posts changeLocale to a worker
 * thread. That runnable messages the main-thread mHandler, which dismisses the dialog and restarts
 * IndexActivity so the screens are rebuilt under the new locale.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

import valrilio.horizons.adapters.LanguageListViewAdapter;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;

public class LanguageSettingFragment extends Fragment {

	private Dialog daloading;
	private LanguageSettingFragment lsf = this;
	private HandlerThread mThread;
	private Handler mThreadHandler;
	
	private SharedPreferences sp;
	private SharedPreferences.Editor  spe;
	private ListView lvLangOption;
	private LanguageListViewAdapter langAdapter;
	
	/**
	 * These message codes let mHandler tell the outcomes apart; their values only need to differ.
	 */
	private final int ChangeLocaleFail = 10789969;
	private final int ChangeLocaleSuccess = 89707098;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Resources res = getResources();
		sp = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		spe = sp.edit();
		String locale = sp.getString("current_locale", "");
		Log.i("locale", locale);
	    DisplayMetrics dm = res.getDisplayMetrics();
	    android.content.res.Configuration conf = res.getConfiguration();
		// zh_TW and zh_CN need an exact match, every other language matches by two-letter prefix,
		// and anything else, including an empty preference, falls back to US English.
		if (locale.equals("zh_TW")) {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		} else if (locale.equals("zh_CN")) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (locale.startsWith("th")) {
			conf.locale = new Locale("th","th", "TH");
		} else if(locale.startsWith("ro")) {
			conf.locale= new Locale("ro", "ro", "RO");
		} else if(locale.startsWith("es")) {
			conf.locale= new Locale("es", "es", "ES");
		} else if(locale.startsWith("pt")) {
			conf.locale= new Locale("pt", "pt", "PT");
		} else if(locale.startsWith("de")) {
			conf.locale= new Locale("de", "de", "DE");
		} else if(locale.startsWith("fr")) {
			conf.locale= new Locale("fr", "fr", "FR");
		} else if(locale.startsWith("it")) {
			conf.locale= new Locale("it", "it", "IT");
		} else if(locale.startsWith("cs")) {
			conf.locale= new Locale("cs", "cs", "CS");
		} else if(locale.startsWith("sk")) {
			conf.locale= new Locale("sk", "sk", "SK");
		} else if(locale.startsWith("hu")) {
			conf.locale= new Locale("hu", "hu", "HU");
		} else if(locale.startsWith("ru")) {
			conf.locale= new Locale("ru", "ru", "RU");
		} else if(locale.startsWith("lt")) {
			conf.locale= new Locale("lt", "lt", "LT");
		} else if(locale.startsWith("lv")) {
			conf.locale= new Locale("lv", "lv", "LV");
		} else if(locale.startsWith("vi")) {
			conf.locale= new Locale("vi", "vi", "VI");
		} else {
			conf.locale = Locale.US;
		}
	    res.updateConfiguration(conf, dm);
				
		// The previous page is updated only when the current page is backable. So entering from a
		// page that is not backable keeps the last backable screen as previous.
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(PageControl.LANGUAGE_SETTING);
		View view = inflater.inflate(R.layout.language_setting, container, false);
		
		mThread=new HandlerThread("name");
	    mThread.start();
	    // start() must come before getLooper, which returns null for a thread that has not
	    // started.
	    mThreadHandler=new Handler(mThread.getLooper());
		ImageView leftMenuImage = (ImageView) view.findViewById(R.id.leftmenuimage);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		leftMenuImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
					IndexActivity.viewActionsContentView.showContent(); 
				} else {
					IndexActivity.viewActionsContentView.showActions(); 
				}
			}
		});
		lvLangOption = (ListView) view.findViewById(R.id.lvLangOption);
		langAdapter = new LanguageListViewAdapter(getActivity());
		lvLangOption.setAdapter(langAdapter);
		
		lvLangOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// The adapter's item at each position must be the locale string itself, or this
				// cast fails.
				String locale = (String) parent.getItemAtPosition(position);
				spe.putString("current_locale", locale);
				Member.locale = locale;
				// commit writes the preference synchronously, while apply queues the write in the
				// background.
				if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
					spe.commit();	
				}
				else {
					spe.apply();
				}

				// An earlier dialog is dismissed before a new one is built, so repeated taps don't
				// leave one stranded on screen.
				if(daloading!=null)
				{
					daloading.dismiss();
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				// The dialog cannot be cancelled, so only mHandler dismisses it once the locale
				// change reports back.
				daloading.setCancelable(false);
				daloading.show();
				mThreadHandler.post(changeLocale);
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// quit drops any changeLocale that was posted but has not yet run.
		mThread.quit();
	}
	
	/**
	 * Runs on the worker thread and reports back through mHandler, because the dialog and activity
	 * work must happen on the main thread.
	 */
	private Runnable changeLocale = new Runnable() {
		public void run() {			
			mHandler.sendEmptyMessage(ChangeLocaleSuccess);
			
		}   
	};
	
	
	/**
	 * Created with no looper argument at field initialisation, so it binds to the thread that
	 * constructs the fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) 
			{					
				case ChangeLocaleFail:
					if(daloading!=null)
					{
						daloading.dismiss();
					}
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.change_locale_fail), Toast.LENGTH_SHORT).show();
					break;
				case ChangeLocaleSuccess:
					if(daloading!=null)
					{
						daloading.dismiss();
					}
					// Restarting IndexActivity and finishing this one re-inflates every layout
					// under the updated locale.
					Intent it=new Intent();
					it.setClass(getActivity(), IndexActivity.class);
					getActivity().startActivity(it);
					getActivity().finish();
					break;
			}
		}
	};

}
