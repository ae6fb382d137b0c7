/*
 * Adapts the member's course results for an expandable list with three fixed groups: compulsory,
 * elective and read-only. All row data comes from static lists on Course and static totals on
 * Member. Every group and child view is inflated anew on each call, without recycling. The
 * read-only group hides its counters, and its children hide the credit value.
 */
package valrilio.horizons.adapters;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import valrilio.horizons.CourseResultFragment;
import valrilio.horizons.R;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;

public class CourseResultExpAdapter extends BaseExpandableListAdapter {

	private Context myContext;
	private AQuery aq;
	private String[] arrGroupelements = { "", "", "" };
	private String[][] arrChildelements = { {} };
	private static int currentGroupPosition;
	private int lastExpandedGroupPosition = 0;
	private int currentExpandedGroupPosition = 0;
	private CourseResultFragment psf;
	private ExpandableListView expListView;
	private boolean isPrivatePage = false;
	private final int WRONGPW = 9998878;
	private final int ChangePWSuccess = 9998870;
	private final int ChangePWFail = 9997700;
	private final int ChangeLocaleFail = 10789969;
	private final int ChangeLocaleSuccess = 89707098;
	private final int Playing = 93730947;
	private final int GOEXAM = 309378393;
	private final int FOURFIFTH = 93093029;
	private final int DONE = 5349;
	private String oldpassword = "";
	private String newpassword1 = "";
	private String newpassword2 = "";
	/**
	 * This static flag is shared by every instance and is what areAllItemsEnabled returns.
	 */
	public static boolean ignoreDisabled;

	private HandlerThread oThread;
	private Dialog daloading;
	private Handler oThreadHandler;

	public CourseResultExpAdapter(Context myContext) {
		this.myContext = myContext;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}
	@Override 
	public boolean areAllItemsEnabled(){ 
		return ignoreDisabled; 
	} 
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// convertView is ignored, so each call inflates a new cell.
		LayoutInflater inflater = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View cellView = inflater.inflate(R.layout.course_result_cell, null);
		TextView tvCourseName = (TextView) cellView
				.findViewById(R.id.courseResultCourseTitle);
		TextView tvCourseGPA = (TextView) cellView
				.findViewById(R.id.courseResultGPA);
		// Group 2 never changes credit, but its GPA view is hidden, so the "0" written below is
		// not shown.
		Integer credit = 0;
		if (groupPosition == 0) {
			tvCourseName.setText(Course.courseResultArrayCompulsory.get(
					childPosition).getName());
			// The credit is looked up in Member.courseCredits by the course's cid; for example, a
			// compulsory course whose cid maps to 3 shows "3".
			credit = Member.courseCredits.get(Course.courseResultArrayCompulsory
					.get(childPosition).getCid());
		} else if (groupPosition == 1) {
			tvCourseName.setText(Course.courseResultArrayElective.get(
					childPosition).getName());
			credit = Member.courseCredits
					.get(Course.courseResultArrayElective.get(childPosition)
							.getCid());
		} else if (groupPosition == 2) {
			tvCourseName.setText(Course.courseResultArrayReading.get(
					childPosition).getName());
			// Read-only courses show no credit value.
			tvCourseGPA.setVisibility(View.GONE);
		}
		tvCourseGPA.setText(""+credit);
		return cellView;
	}

	public int getChildrenCount(int groupPosition) {

		// Each group's child count is the size of its static list, and any other position gives 0.
		return groupPosition == 0 ? Course.courseResultArrayCompulsory.size()
				: groupPosition == 1 ? Course.courseResultArrayElective.size()
						: groupPosition == 2 ? Course.courseResultArrayReading
								.size() : 0;
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	public int getGroupCount() {
		// The groups are fixed, which matches the three branches in the view methods.
		return 3;
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public boolean hasStableIds() {
		// Every id is 0, so the ids are reported as unstable.
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View groupView = inflater.inflate(R.layout.course_result_group_cell,
				null);

		TextView ttcourse = (TextView) groupView
				.findViewById(R.id.takedCourseC);
		TextView tdnumofcom = (TextView) groupView
				.findViewById(R.id.totalNumberOfcomCourse);
		TextView tvGroupName = (TextView) groupView
				.findViewById(R.id.complusoryWord);
		TextView tfinish = (TextView) groupView.findViewById(R.id.finishedWord);
		TextView tcompletelycourse = (TextView) groupView
				.findViewById(R.id.takedCourseWord);

		if (groupPosition == 0) {
			tvGroupName.setText(myContext.getResources().getString(
					R.string.complusive_course));
			// Shows the required count in brackets, for example comReq 5 gives "(5)", with the
			// completed count ccount beside it.
			tdnumofcom.setText("(" + Member.comReq + ")");
			ttcourse.setText("" + Member.ccount);
		} else if (groupPosition == 1) {
			tvGroupName.setText(myContext.getResources().getString(
					R.string.elective_course));
			tdnumofcom.setText("(" + Member.eleReq + ")");
			ttcourse.setText("" + Member.ecount);
		} else if (groupPosition == 2) {
			tvGroupName.setText(myContext.getResources().getString(
					R.string.read_only_course));
			// The read-only group hides its required and completed counters.
			tdnumofcom.setVisibility(View.GONE);
			tfinish.setVisibility(View.GONE);
			tcompletelycourse.setVisibility(View.GONE);
			ttcourse.setVisibility(View.GONE);
		}
		return groupView;
	}

	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

}
