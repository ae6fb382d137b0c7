package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.HorizonsServer;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.utils.UpdateUtil;

/** J31 average point, J32 course results, J33 result privacy, J34 ranking, J40 notification center; alice logged in on home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgressTest {

	@After
	public void endProcess() {
		// a new process starts on home with no pending profile; IndexActivity reopens the page it was last on
		PageControl.setCurrentPage(0);
		PageControl.setPreviousPage(0);
		UpdateUtil.isUpdateUserUpdateDate = false;
	}

	/** The texts of the views with this id in the list's rows on screen, top down. */
	static List<String> column(IndexActivity index, int list, int id) {
		ViewGroup rows = (ViewGroup) index.findViewById(list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(id);
			if (t != null && t.getVisibility() == View.VISIBLE) texts.add(t.getText().toString());
		}
		return texts;
	}

	/** The list row whose view of this id shows the text. */
	static View row(IndexActivity index, int list, int id, String text) {
		ViewGroup rows = (ViewGroup) index.findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(id);
			if (t != null && t.getText().toString().equals(text)) return rows.getChildAt(i);
		}
		throw new AssertionError(text + " not in " + column(index, list, id));
	}

	/** How many of the average page's views named prefix + n (n from first to last) show this drawable. */
	static int shown(IndexActivity index, String prefix, int first, int last, int drawable) {
		int n = 0;
		for (int i = first; i <= last; i++) {
			ImageView v = (ImageView) index.findViewById(index.getResources().getIdentifier(prefix + i, "id", index.getPackageName()));
			if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == drawable) n++;
		}
		return n;
	}

	/** The user leaves the app and comes back, so it picks up the moved user stamp, and goes back home. */
	static void resume(ActivityController<IndexActivity> home) throws Exception {
		home.pause().resume();
		AppRun.settle(2500);
		BackgroundTest.back(home.get());
	}

	@Test
	public void averagePointShowsGpaStarsAndCreditBlocks() throws Exception {
		HorizonsServer server = AppRun.server();
		ActivityController<IndexActivity> home = AppRun.home();
		IndexActivity index = home.get();
		MenuTest.menu(index, 1, 0);
		// finished 101 (4.5) and 103 (3.5): GPA 4, credits 2 of 4 compulsory and 1 of 2 elective
		assertEquals("4.00", ((TextView) index.findViewById(R.id.userGPA)).getText().toString());
		assertEquals(4, shown(index, "star", 1, 5, R.drawable.y_star));
		assertEquals(12, shown(index, "block", 201, 225, R.drawable.yellow_bg));

		// a result stored by an exam shows after the app picks it up: 105 passed (3.0) gives 1 elective credit
		server.members.get("17").scores.put(1009, 3.0);
		server.touchUser("17");
		resume(home);
		MenuTest.menu(index, 1, 0);
		assertEquals("3.67", ((TextView) index.findViewById(R.id.userGPA)).getText().toString());
		assertEquals(3, shown(index, "star", 1, 5, R.drawable.y_star));
		assertEquals(16, shown(index, "block", 201, 225, R.drawable.yellow_bg));

		// every module at 5: five stars, all credits
		for (int mid : new int[] { 1001, 1002, 1003, 1004, 1005, 1006, 1009 }) server.members.get("17").scores.put(mid, 5.0);
		server.touchUser("17");
		resume(home);
		MenuTest.menu(index, 1, 0);
		assertEquals("5.00", ((TextView) index.findViewById(R.id.userGPA)).getText().toString());
		assertEquals(5, shown(index, "star", 1, 5, R.drawable.y_star));
		assertEquals(25, shown(index, "block", 201, 225, R.drawable.yellow_bg));
	}

	@Test
	public void courseResultsListCreditsAndPrivacyIsKept() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = AppRun.home().get();
		MenuTest.menu(index, 1, 1);
		assertEquals("Compulsory credits: 4, elective credits: 2, total credits: 6", ((TextView) index.findViewById(R.id.orgCourseDetail)).getText().toString());
		assertEquals("[Fire safety basics, Customer care, Company handbook]", column(index, R.id.courseResultEL, R.id.courseResultCourseTitle).toString());
		assertEquals("[2, 1]", column(index, R.id.courseResultEL, R.id.courseResultGPA).toString());
		assertEquals("[2, 1]", column(index, R.id.courseResultEL, R.id.takedCourseC).toString());

		index.findViewById(R.id.privacy).performClick();
		AppRun.settle(500);
		ToggleButton fire = (ToggleButton) row(index, R.id.el_privacy, R.id.courseResultCourseTitle, "Fire safety basics").findViewById(R.id.privacyToggleButton);
		assertFalse(fire.isChecked());
		assertTrue(((ToggleButton) row(index, R.id.el_privacy, R.id.courseResultCourseTitle, "Customer care").findViewById(R.id.privacyToggleButton)).isChecked());
		fire.performClick();
		AppRun.settle(1500);
		assertEquals(index.getString(R.string.open), fire.getText().toString());
		assertEquals("Y", server.members.get("17").coursePrivateSetting.get(101));

		// Back: the results, then home; S24: results opened again from the menu keep the new setting
		BackgroundTest.back(index);
		assertNotNull(index.findViewById(R.id.courseResultEL));
		BackgroundTest.back(index);
		MenuTest.menu(index, 1, 1);
		index.findViewById(R.id.privacy).performClick();
		AppRun.settle(500);
		fire = (ToggleButton) row(index, R.id.el_privacy, R.id.courseResultCourseTitle, "Fire safety basics").findViewById(R.id.privacyToggleButton);
		assertTrue(fire.isChecked());

		// refused by the server: the toggle stays
		server.sessions.clear();
		fire.performClick();
		AppRun.settle(1500);
		assertTrue(fire.isChecked());
		assertEquals("Y", server.members.get("17").coursePrivateSetting.get(101));
	}

	@Test
	public void rankingMarksOwnRow() throws Exception {
		AppRun.server();
		IndexActivity index = AppRun.home().get();
		MenuTest.menu(index, 1, 2);
		assertEquals("1", ((TextView) index.findViewById(R.id.selfRank)).getText().toString());
		assertEquals("[Alice Chan, Bob Lee]", column(index, R.id.rankingListView, R.id.personname).toString());
		assertEquals(0xFFCECBC4, ((android.graphics.drawable.ColorDrawable) row(index, R.id.rankingListView, R.id.personname, "Alice Chan").getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((android.graphics.drawable.ColorDrawable) row(index, R.id.rankingListView, R.id.personname, "Bob Lee").getBackground()).getColor());
	}
}
