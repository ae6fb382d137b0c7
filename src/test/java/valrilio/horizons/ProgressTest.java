package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;
import standin.HorizonsServer;
import valrilio.horizons.fcm.FCMService;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.utils.UpdateUtil;

/** J31 average point, J32 course results, J33 result privacy, J34 ranking, J40 notification center, J41 push notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgressTest {

	@After
	public void endProcess() {
		// a new process starts on home with no pending profile; IndexActivity reopens the page it was last on
		PageControl.setCurrentPage(0);
		PageControl.setPreviousPage(0);
		// This flag is static, so without a reset it would carry into the next test in the same
		// process.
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

	/** Opens the side menu with the page's menu button and taps its member row (group 1) child. */
	static void menu(IndexActivity index, int child) throws Exception {
		index.findViewById(R.id.leftmenuimage).performClick();
		AppRun.settle(300);
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child));
		// Scrolling the row into view first matters because getChildAt only holds rows on screen.
		menu.setSelection(flat);
		AppRun.settle(300);
		menu.performItemClick(menu.getChildAt(flat - menu.getFirstVisiblePosition()), flat, 0);
		AppRun.settle(1500);
	}

	/** The average page's GPA, lit stars and lit blocks. */
	static String average(IndexActivity index) {
		// Gives "GPA stars blocks": stars from star1 to star5 (0 to 5) and blocks from block201 to
		// block225 (0 to 25), for example "4.00 4 12".
		return ((TextView) index.findViewById(R.id.userGPA)).getText() + " " + shown(index, "star", 1, 5, R.drawable.y_star) + " "
				+ shown(index, "block", 201, 225, R.drawable.yellow_bg);
	}

	/** The user leaves the app and comes back, so it picks up alice's moved user stamp, and opens the average page. */
	static String averageAfterResume(HorizonsServer server, ActivityController<IndexActivity> home) throws Exception {
		// Pausing and resuming makes the app check the moved user stamp and reload the results.
		server.touchUser("17");
		home.pause().resume();
		AppRun.settle(2500);
		menu(home.get(), 0);
		return average(home.get());
	}

	@Test
	public void averagePointShowsGpaStarsAndCreditBlocks() throws Exception {
		HorizonsServer server = AppRun.server();
		ActivityController<IndexActivity> home = AppRun.home();
		menu(home.get(), 0);
		// finished 101 (4.5) and 103 (3.5): GPA 4, credits 2 of 4 compulsory and 1 of 2 elective
		assertEquals("4.00 4 12", average(home.get()));
		// a result stored by an exam shows after the app picks it up: 105 passed (3.0) gives 1 elective credit
		server.members.get("17").scores.put(1009, 3.0);
		// (4.5 + 3.5 + 3.0) / 3 = 3.67, so three stars are lit.
		assertEquals("3.67 3 16", averageAfterResume(server, home));
		// every module at 5: five stars, all credits
		for (int mid : new int[] { 1001, 1002, 1003, 1004, 1005, 1006, 1009 }) server.members.get("17").scores.put(mid, 5.0);
		// All 25 blocks are lit once every credit is earned.
		assertEquals("5.00 5 25", averageAfterResume(server, home));
	}

	@Test
	public void courseResultsListCreditsAndPrivacyIsKept() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = AppRun.home().get();
		menu(index, 1);
		// 4 compulsory + 2 elective = 6.
		assertEquals("Compulsory credits: 4, elective credits: 2, total credits: 6", ((TextView) index.findViewById(R.id.orgCourseDetail)).getText().toString());
		assertEquals("[Fire safety basics, Customer care, Company handbook]", column(index, R.id.courseResultEL, R.id.courseResultCourseTitle).toString());
		// Three titles but only two GPAs and credits: one row's GPA and credit views are hidden,
		// and column drops hidden views.
		assertEquals("[2, 1]", column(index, R.id.courseResultEL, R.id.courseResultGPA).toString());
		assertEquals("[2, 1]", column(index, R.id.courseResultEL, R.id.takedCourseC).toString());

		index.findViewById(R.id.privacy).performClick();
		AppRun.settle(500);
		ToggleButton fire = (ToggleButton) row(index, R.id.el_privacy, R.id.courseResultCourseTitle, "Fire safety basics").findViewById(R.id.privacyToggleButton);
		assertFalse(fire.isChecked());
		assertTrue(((ToggleButton) row(index, R.id.el_privacy, R.id.courseResultCourseTitle, "Customer care").findViewById(R.id.privacyToggleButton)).isChecked());
		fire.performClick();
		AppRun.settle(1500);
		// A checked toggle means shared, which the server stores as "Y" for course 101.
		assertEquals(index.getString(R.string.open), fire.getText().toString());
		assertEquals("Y", server.members.get("17").coursePrivateSetting.get(101));

		// Back to the results; S24: results opened again from the menu keep the new setting
		BackgroundTest.back(index);
		assertNotNull(index.findViewById(R.id.courseResultEL));
		menu(index, 1);
		index.findViewById(R.id.privacy).performClick();
		AppRun.settle(500);
		fire = (ToggleButton) row(index, R.id.el_privacy, R.id.courseResultCourseTitle, "Fire safety basics").findViewById(R.id.privacyToggleButton);
		assertTrue(fire.isChecked());

		// refused by the server: the toggle stays
		server.sessions.clear();
		fire.performClick();
		AppRun.settle(1500);
		// Neither the toggle nor the stored value changes when the server refuses.
		assertTrue(fire.isChecked());
		assertEquals("Y", server.members.get("17").coursePrivateSetting.get(101));
	}

	@Test
	public void rankingMarksOwnRowAndCountsAllOwnResults() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = AppRun.home().get();
		menu(index, 2);
		assertEquals("1", ((TextView) index.findViewById(R.id.selfRank)).getText().toString());
		assertEquals("[Alice Chan, Bob Lee]", column(index, R.id.rankingListView, R.id.personname).toString());
		// her own view counts 101, which she keeps to herself: 4.0 x 2
		assertEquals("[Total score: 8.00, Total score: 5.00]", column(index, R.id.rankingListView, R.id.tv_cell_score).toString());
		// The member's own row is grey and other rows are white.
		assertEquals(0xFFCECBC4, ((ColorDrawable) row(index, R.id.rankingListView, R.id.personname, "Alice Chan").getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) row(index, R.id.rankingListView, R.id.personname, "Bob Lee").getBackground()).getColor());

		// scrolled to the end, her row's cell is reused for other ranks, in their own colours
		for (int id = 30; id < 50; id++) {
			HorizonsServer.Member other = new HorizonsServer.Member();
			other.memberId = other.employeeId = other.name = "" + id;
			server.members.put(other.memberId, other);
		}
		menu(index, 2);
		ListView list = (ListView) index.findViewById(R.id.rankingListView);
		// Scrolling continues until the last item is on screen.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(100);
			AppRun.settle(50);
		}
		assertEquals("49", ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.personname)).getText().toString());
		// Every row on screen is white with the plain text colour, so a recycled cell must not
		// keep the own-row highlight.
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(0xFFFFFFFF, ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
			assertEquals(0xFF333333, ((TextView) list.getChildAt(i).findViewById(R.id.personname)).getCurrentTextColor());
		}
	}

	@Test
	public void rankingCountsOnlySharedResultsOfOthersAndBreaksTiesById() throws Exception {
		HorizonsServer server = AppRun.server();
		// carol shares the result alice shares (103 at 3.5; alice keeps 101 to herself)
		HorizonsServer.Member carol = new HorizonsServer.Member();
		carol.memberId = "9";
		carol.employeeId = carol.name = "Carol";
		carol.scores.put(1005, 4.0);
		carol.scores.put(1006, 3.0);
		server.members.put("9", carol);
		LoginActivity login = AppRun.login("bob", "bob456");
		// Bob's login starts IndexActivity, and that activity is built from the started intent.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, shadowOf(login).getNextStartedActivity()).setup().visible().get();
		AppRun.settle(4000);
		menu(index, 2);
		// Carol scores (4.0 + 3.0) / 2 = 3.50 for 103, the same as Alice's shared 103, and Carol
		// (id 9) comes before Alice (id 17).
		assertEquals("[Bob Lee, Carol, Alice Chan]", column(index, R.id.rankingListView, R.id.personname).toString());
		assertEquals("[Total score: 5.00, Total score: 3.50, Total score: 3.50]", column(index, R.id.rankingListView, R.id.tv_cell_score).toString());
		assertEquals("1", ((TextView) index.findViewById(R.id.selfRank)).getText().toString());

		// alice shares 101 too: 4.0 x 2 courses, ahead of bob, whose own row is now the second
		server.members.get("17").coursePrivateSetting.put(101, "Y");
		menu(index, 2);
		// (4.5 + 3.5) / 2 = 4.0 over 2 courses gives 8.00, ahead of Bob's 5.00.
		assertEquals("[Alice Chan, Bob Lee, Carol]", column(index, R.id.rankingListView, R.id.personname).toString());
		assertEquals("GPA: 4.0\nClasses taken: 2", ((TextView) row(index, R.id.rankingListView, R.id.personname, "Alice Chan").findViewById(R.id.rankmark)).getText().toString());
		assertEquals("2", ((TextView) index.findViewById(R.id.selfRank)).getText().toString());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) row(index, R.id.rankingListView, R.id.personname, "Alice Chan").getBackground()).getColor());
		// The highlight follows the viewer's own row, which is Bob's, not the top row.
		assertEquals(0xFFCECBC4, ((ColorDrawable) row(index, R.id.rankingListView, R.id.personname, "Bob Lee").getBackground()).getColor());
	}

	@Test
	public void notificationCenterFromMenuListsMessagesAndLinksPrivacy() throws Exception {
		AppRun.server();
		IndexActivity index = AppRun.home().get();
		menu(index, 6);
		assertEquals("[New course, Welcome]", column(index, R.id.list_msg, R.id.msgTitle).toString());
		// Back from the notification center returns to the home folders.
		BackgroundTest.back(index);
		assertTrue(MenuTest.rows(index).contains("Safety academy"));

		menu(index, 6);
		index.findViewById(R.id.privacy).performClick();
		AppRun.settle(500);
		// no results are loaded on this way, and both groups are open all the same
		ExpandableListView groups = (ExpandableListView) index.findViewById(R.id.el_privacy);
		assertTrue(groups.isGroupExpanded(0) && groups.isGroupExpanded(1));
	}

	@Test
	public void pushNotificationOpensSavedSessionAndNewTokenIsStored() throws Exception {
		HorizonsServer server = AppRun.server();
		AppRun.login("alice", "alice123");
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("ValriLio", 0).getString("token", "");
		FCMService fcm = Robolectric.buildService(FCMService.class).create().get();
		try {
			fcm.onNewToken("device-2");
		} finally {
			// The device token is static. The finally block resets it so later tests do not start
			// with "device-2", even if onNewToken throws.
			FCMService.setDeviceToken("");
		}
		// The new token is stored on the session saved at login.
		assertEquals("device-2", server.sessions.get(token).deviceToken);

		for (int id = 7; id <= 8; id++) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("id", "" + id);
			// The message's id becomes the notification id, which is looked up below.
			fcm.onMessageReceived(new RemoteMessage("horizons", data, "Message " + id));
		}
		ShadowNotificationManager shown = shadowOf((NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification first = shown.getNotification(7), second = shown.getNotification(8);
		assertEquals("Message 7", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent is immutable, so the receiver cannot fill in its extras.
		assertTrue(shadowOf(first.contentIntent).isImmutable());
		// S28: tapping one notification leaves the other one's intent usable
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// send() throws if a pending intent was cancelled, so the second send completing shows
		// that the first tap left it usable.
		first.contentIntent.send();
		second.contentIntent.send();
		// This takes the first started activity, which is the login screen.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().visible().get();
		AppRun.settle(1500);
		// With the saved session, the login screen passes straight on to IndexActivity.
		assertEquals(IndexActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
