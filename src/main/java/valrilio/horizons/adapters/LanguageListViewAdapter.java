/*
 * Lists the app's selectable languages, showing each one's display name while getItem returns its
 * code, such as "en_US". The codes and names are fixed in the constructor, and the order of
 * insertion sets the order of the rows. Rows are recycled through a ViewHolder kept in each view's
 * tag.
 */
package valrilio.horizons.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import valrilio.horizons.R;

public class LanguageListViewAdapter extends BaseAdapter{

	private LinkedHashMap<String, String> langMap;
	private static String tag = "LanguageListViewAdapter";
	private Activity act;
	private ArrayList<String> keys;

	public LanguageListViewAdapter(Activity a){
		act = a;

		// LinkedHashMap keeps insertion order, so positions follow the order of the puts below.
		langMap = new LinkedHashMap<String, String>();
		langMap.put("en_US", "English");
		langMap.put("zh_TW", "繁體中文");
		langMap.put("zh_CN", "简体中文");
		langMap.put("th_TH", "ไทย");
		langMap.put("ro_RO", "Română");
		langMap.put("es_ES", "Español");
		langMap.put("pt_PT", "Português");
		langMap.put("de_DE", "Deutsch");
		langMap.put("fr_FR", "Français");
		langMap.put("it_IT", "Italiano");
		langMap.put("cs_CS", "Čeština");
		langMap.put("sk_SK", "Slovenčina");
		langMap.put("hu_HU", "Magyar");
		langMap.put("ru_RU", "Русский");

		langMap.put("lt_LT", "Lithuanian"); //lithuanian
		langMap.put("lv_LV", "Latvian"); //latvian
		langMap.put("vi_VN", "Tiếng Việt"); //Vietnamese
		// keys maps a position to a code; since it is built from the same map, getCount and keys
		// always agree (17 entries).
		keys = new ArrayList<String>(langMap.keySet());
	}

	@Override
	public int getCount() {
		return langMap.size();
	}

	@Override
	public String getItem(int position) {
		// For example, position 3 gives "th_TH".
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		TextView langName;
		//TODO: Store language codes in Holder
		String langCode;
	}

	@Override
	public View getView(int position, View cell, ViewGroup arg2) {
		LayoutInflater inflater = act.getLayoutInflater();
		ViewHolder holder;

		// A new cell gets its TextView stored in a holder; a recycled cell reuses it, so
		// findViewById runs only once per cell.
		if (cell == null) {
			cell = inflater.inflate(R.layout.language_child, null);
			holder = new ViewHolder();
			holder.langName =  (TextView) cell.findViewById(R.id.langCode);
			cell.setTag(holder);
		} else {
			holder = (ViewHolder) cell.getTag();
		}
		holder.langName.setText(langMap.get(keys.get(position)));

		return cell;
	}
}
