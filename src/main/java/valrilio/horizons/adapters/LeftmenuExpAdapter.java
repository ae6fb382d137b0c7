/*
 * Drives the expandable left menu: group 0 is a branding header, group 1 is the member, group 2
 * lists bookmarks and group 3 lists fixed entries. Group titles and children for groups 0, 1 and 3
 * come from the arrays passed to the constructor, while group 2 reads Bookmark.userBookmark on
 * every call. Colours and the header logo are read once from shared preferences at construction.
 * Rows are recycled, so each view method resets what a previous group may have changed.
 */
package valrilio.horizons.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import valrilio.horizons.R;
import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Member;

public class LeftmenuExpAdapter extends BaseExpandableListAdapter {

	private String[] arrGroupelements;
	private String[][] arrChildelements;
	/**
	 * Static, so it always holds the title view of the group bound most recently, across all
	 * instances.
	 */
	public static TextView tvGroupName;
	private final LayoutInflater inflater;

	private int cellColor;
	private int sectionColor;
	private int headerColor;
	private String headerLogo;

	public LeftmenuExpAdapter(Context myContext, String[][] arrChildelements,
			String[] arrGroupelements) {
		inflater = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.arrChildelements = arrChildelements;
		this.arrGroupelements = arrGroupelements;

		SharedPreferences prefs = myContext.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);

		// Color.parseColor throws IllegalArgumentException for strings it cannot parse, so these
		// preferences must hold colours before the adapter is built.
		cellColor = Color.parseColor(prefs.getString("menu_cell_bg",""));
		sectionColor = Color.parseColor(prefs.getString("menu_section_bg",""));

		headerColor = Color.parseColor(prefs.getString("menu_header_bg",""));
		headerLogo = prefs.getString("menu_header_logo", "");
	}

	public Object getChild(int groupPosition, int childPosition) {
		return arrChildelements[groupPosition][childPosition];
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Encodes the pair as one number; for example, group 3 child 4 gives 3004, which stays
		// unique while a group has under 1000 children.
		return groupPosition * 1000 + childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View cell, ViewGroup parent) {


		if (cell == null) {
			cell = inflater.inflate(R.layout.leftmenu_child_row, parent, false);

		}
		// Text for groups 0, 1 and 3 comes from the array, and for group 2 from the bookmark at
		// the same position.
		if(groupPosition == 0 || groupPosition == 1 || groupPosition == 3){
			((TextView) cell.findViewById(R.id.tvPlayerName))
			.setText(arrChildelements[groupPosition][childPosition]);
		}
		if(groupPosition==2){
			((TextView) cell.findViewById(R.id.tvPlayerName)).setText(Bookmark.userBookmark.get(childPosition).getTag());
			Log.d("bookmarked tag",Bookmark.userBookmark.get(childPosition).getTag());
		}
		cell.setBackgroundColor(cellColor);

		return cell;
	}

	public int getChildrenCount(int groupPosition) {
		if(groupPosition == 0 || groupPosition == 1 || groupPosition == 3){
			return arrChildelements[groupPosition].length;
		}else if(groupPosition == 2){
			// The bookmark count is read live, so new bookmarks show up after the list is
			// refreshed.
			return Bookmark.userBookmark.size();
		}else{
			return 0;
		}
	}

	public Object getGroup(int groupPosition) {
		return arrGroupelements[groupPosition];
	}

	public int getGroupCount() {
		return arrGroupelements.length;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View cell, ViewGroup parent) {

		if (cell == null) {
			cell = inflater.inflate(R.layout.leftmenu_group_row, parent, false);
		}

		ImageView imageView = (ImageView) cell.findViewById(R.id.imageView1);
		ImageView groupPic = (ImageView) cell.findViewById(R.id.groupPic);
		FrameLayout mFrameLayout = (FrameLayout) cell.findViewById(R.id.groupPicFL);
		View branding = (View) cell.findViewById(R.id.branding);
		ImageView brandingLogo = (ImageView) cell.findViewById(R.id.iv_branding_logo);
		View normal = (View) cell.findViewById(R.id.normal);

		// Recycled rows may have branding shown and the arrow and picture hidden from group 0, so
		// these visibilities are reset on every call before the per-group changes.
		normal.setVisibility(View.VISIBLE);
		branding.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		groupPic.setVisibility(View.VISIBLE);
		mFrameLayout.setVisibility(View.VISIBLE);

		// Set branding
		if(groupPosition == 0) {

			// Group 0 swaps the normal row for the branding view, which loads headerLogo and uses
			// headerColor.
			AQuery aq = new AQuery(cell);
			aq.id(brandingLogo).image(headerLogo);
			branding.setBackgroundColor(headerColor);

			normal.setVisibility(View.GONE);
			branding.setVisibility(View.VISIBLE);

			imageView.setVisibility(View.INVISIBLE);
			groupPic.setVisibility(View.INVISIBLE);
			mFrameLayout.setVisibility(View.GONE);

		}
		// set user pic
		if(groupPosition == 1){
			AQuery aq = new AQuery(cell);
			// Loads the member's profile picture with AQuery's memory and file caching off, and
			// falls back to default_pic.
			aq.id(R.id.groupPic).image(Link.getProfilePicURL(Member.memberId),false,false, 0, R.drawable.default_pic);
		}
		// set bookmark icon
		if(groupPosition == 2){
			groupPic.setVisibility(View.VISIBLE);
			groupPic.setImageResource(R.drawable.kwicon);
		}

		if(groupPosition == 3){
			// Recycled cells can still hold the bookmark icon, so the picture is hidden here.
			groupPic.setVisibility(View.INVISIBLE);
		}

		// Reassigned on every call, which also updates the static field.
		tvGroupName = (TextView) cell.findViewById(R.id.tvGroupName);

		if (isExpanded) {
			imageView.setImageResource(R.drawable.down_arrow);
		} else {
			imageView.setImageResource(R.drawable.right_arrow);
		}

		// Group 1 shows the member's name instead of its array title.
		if(groupPosition == 1){
			tvGroupName.setText(Member.name);
			Log.i("setting name", "setting name");
		}else{
			tvGroupName.setText(arrGroupelements[groupPosition]);
		}

		cell.setBackgroundColor(sectionColor);

		return cell;
	}

	public boolean hasStableIds() {
		// Stable ids hold because each id is derived only from positions.
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}
}
