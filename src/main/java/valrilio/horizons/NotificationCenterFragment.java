/*
 * Builds the notification screen inside IndexActivity's content area. It first forces the app's
 * Resources to the locale saved under "current_locale" in the "ValriLio" preferences, then records
 * page history in PageControl, and only then inflates the layout so the text uses that locale. The
 * header image opens or closes IndexActivity's side menu. The privacy row swaps in a
 * PrivacyFragment. The list shows IndexActivity's static msgList through
 * NotificationCenterListAdapter.
 */
package valrilio.horizons;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Locale;

import valrilio.horizons.adapters.NotificationCenterListAdapter;
import valrilio.horizons.objects.PageControl;

public class NotificationCenterFragment extends Fragment {

	/**
	 * Assigned on each onCreateView and given a new adapter every time the view is rebuilt.
	 */
	private ListView list_msg;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Resources res = getResources();
		SharedPreferences settings = getActivity().getSharedPreferences("ValriLio",
				getActivity().MODE_PRIVATE);
		// An empty default means no saved choice, which fails every test below and ends in the
		// Locale.US branch.
		String current_locale = settings.getString("current_locale", "");
		Log.i("locale",current_locale);
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Only the two Chinese codes need an exact match; every other branch matches on prefix and
		// is tested in order. A saved "pt_BR" becomes a Locale built from "pt", "pt" and "PT" as
		// language, country and variant, while "zh_HK" matches nothing and falls to Locale.US.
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
		// This changes the activity's shared Resources in place, so it has to run before the
		// inflate below for the layout's strings to resolve in the chosen locale.
		res.updateConfiguration(conf, dm);
		
		// The old current page has to be saved as previous before the current page is overwritten
		// with NOTIFICATION_CENTER; in the other order, previous would point back at this screen.
		// Pages that PageControl.isBackablePage rejects leave the stored previous page unchanged.
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
	        PageControl.setPreviousPage(PageControl.getCurrentPage());
	    }
	    Log.i("previous page number" , PageControl.getPreviousPage() + "");
	    PageControl.setCurrentPage(PageControl.NOTIFICATION_CENTER);
		
		View view = inflater.inflate(R.layout.notification_center, container, false);
		
		// PrivacyFragment sets this same swiping type on IndexActivity's static container whenever
		// its view is built.
		IndexActivity.viewActionsContentView.setSwipingType(0);
		
		final ImageView leftimg = (ImageView)view.findViewById(R.id.leftmenuimage);
		leftimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the two states, so the image works as both open and close
                // for the side menu.
                if (IndexActivity.viewActionsContentView.isActionsShown()) {
                  IndexActivity.viewActionsContentView.showContent();
                } else {
                  IndexActivity.viewActionsContentView.showActions();
                }
            }

        });
		
		final LinearLayout gotoprivacy = (LinearLayout) view.findViewById(R.id.privacy);
		gotoprivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// The privacy screen replaces whatever is in R.id.content. Because the
					// transaction is added to the back stack, Back restores this fragment.
					PrivacyFragment obj = new PrivacyFragment(); 
					
				    FragmentManager fragmentManager = getFragmentManager();
				    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				    fragmentTransaction.replace(R.id.content, obj);
				    fragmentTransaction.addToBackStack(null);
				    fragmentTransaction.commit();
			        
				
			}
		});
		
		
		list_msg = (ListView) view.findViewById(R.id.list_msg);
		// The adapter is handed IndexActivity's static msgList as it stands at view creation.
		NotificationCenterListAdapter adapter = new NotificationCenterListAdapter(getActivity(), IndexActivity.msgList);
		list_msg.setAdapter(adapter);
		return view;
	}

}
