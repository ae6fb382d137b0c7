/*
 * Shows the privacy settings screen inside IndexActivity's content area. Like
 * NotificationCenterFragment, it first forces the Resources locale from the "current_locale" value
 * in the "ValriLio" preferences, so the inflated layout uses that language. Then it marks PRIVACY
 * as the current page and wires the header image to open or close the side menu. The screen's
 * ExpandableListView is filled by PrivacyExpAdapter with its first two groups held open.
 */
package valrilio.horizons;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.util.Locale;

import valrilio.horizons.adapters.PrivacyExpAdapter;
import valrilio.horizons.objects.PageControl;

public class PrivacyFragment extends Fragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Resources res = getResources();
		SharedPreferences settings = getActivity().getSharedPreferences("ValriLio",
				getActivity().MODE_PRIVATE);
		// An empty or unknown value reaches the final branch and uses Locale.US.
		String current_locale = settings.getString("current_locale", "");
		Log.i("locale",current_locale);
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// "zh_TW" and "zh_CN" must match exactly; the remaining branches match by prefix in order.
		// For example, "ru_UA" becomes a Locale from "ru", "ru" and "RU" as language, country and
		// variant.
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
        }
        else if (current_locale.startsWith("sk")) {
            conf.locale = new Locale("sk", "sk", "SK");
        }
        else if (current_locale.startsWith("hu")) {
            conf.locale = new Locale("hu", "hu", "HU");
        }
        else if (current_locale.startsWith("ru")) {
            conf.locale = new Locale("ru", "ru", "RU");
        }
        else if (current_locale.startsWith("lt")) {
            conf.locale = new Locale("lt", "lt", "LT");
        }
        else if (current_locale.startsWith("lv")) {
            conf.locale = new Locale("lv", "lv", "LV");
            }
        else if (current_locale.startsWith("vi")) {
            conf.locale = new Locale("vi", "vi", "VI");
        }
		else {
			conf.locale = Locale.US;
		}
		// This mutates the shared Resources, so it must come before the inflate below for the
		// layout to pick up the chosen locale.
		res.updateConfiguration(conf, dm);
		
		// Only the current page is set; the previous page keeps what the screen that opened this
		// one recorded, such as NotificationCenterFragment when its earlier page was backable.
		PageControl.setCurrentPage(PageControl.PRIVACY);
		

		View view = inflater.inflate(R.layout.set_privacy, container, false);
		
		// The same swiping type NotificationCenterFragment sets on IndexActivity's static
		// container.
		IndexActivity.viewActionsContentView.setSwipingType(0);
		
		final ImageView leftimg = (ImageView)view.findViewById(R.id.leftmenuimage);
		leftimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps alternate between hiding and showing the side menu, depending on its
                // current state.
                if (IndexActivity.viewActionsContentView.isActionsShown()) {
                  IndexActivity.viewActionsContentView.showContent();
                } else {
                  IndexActivity.viewActionsContentView.showActions();
                }
            }

        });
		
		
		
		
		
		ExpandableListView el_privacy = (ExpandableListView) view.findViewById(R.id.el_privacy);
		// A new adapter is built on every view creation. expandGroup needs it to supply at least
		// two groups for indexes 0 and 1.
		el_privacy.setAdapter(new PrivacyExpAdapter(getActivity()));
		// Both groups are opened whether or not their course results are loaded yet: group 0 holds
		// the compulsory courses and group 1 the elective ones.
		el_privacy.expandGroup(0);
		el_privacy.expandGroup(1);
		
		// Returning true consumes the tap, so the groups opened above stay open.
		el_privacy.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Consume group clicks so groups are never collapsed or expanded by tapping
                return true; 
            }
        }); 
		
		
		return view;
	}

}
