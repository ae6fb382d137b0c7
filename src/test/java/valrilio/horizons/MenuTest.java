/*
 * Covers the side menu: its member header and entries, returning home from it, scrolling it on a
 * low screen, logging out and leaving the app. Other tests reuse its helpers: rows and tapRow work
 * on the home list, and openMenu and menu open the side menu and pick an entry by group and child.
 * Logout is checked on the server (session removed, folder views uploaded), in the "ValriLio"
 * preferences, and in the activity and worker threads that follow.
 */
package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import standin.HorizonsServer;
import valrilio.horizons.objects.PageControl;

/** J14 side menu, J10 log out, J11 leave the app: alice logged in from LoginActivity, on home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuTest {

	/** The texts of the list's rows on screen, row 0 (the menu cell) left out. */
	static List<String> rows(IndexActivity index) {
		// Only rows laid out as children are read, so rows scrolled off screen are absent.
		ListView list = (ListView) index.findViewById(R.id.indexListView);
		List<String> titles = new ArrayList<String>();
		for (int i = 1; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.indexTitle)).getText().toString());
		}
		return titles;
	}

	/** Taps the home list's row showing this title. */
	static void tapRow(IndexActivity index, String title) throws Exception {
		ListView list = (ListView) index.findViewById(R.id.indexListView);
		// indexOf gives -1 when the title is absent, which makes row 0, and the assertion rejects
		// it with the title as its message; otherwise +1 maps back to the child index, e.g. the
		// first title is child 1.
		int row = rows(index).indexOf(title) + 1;
		assertTrue(title, row > 0);
		list.performItemClick(list.getChildAt(row), row, 0);
		AppRun.settle(1500);
	}

	/** Opens the side menu with the list's row 0 menu button. */
	static ExpandableListView openMenu(IndexActivity index) throws Exception {
		((ListView) index.findViewById(R.id.indexListView)).getChildAt(0).findViewById(R.id.leftmenuimage).performClick();
		AppRun.settle(300);
		return (ExpandableListView) index.findViewById(R.id.expandableListView1);
	}

	/** Opens the side menu and taps its row of that group and child. */
	static void menu(IndexActivity index, int group, int child) throws Exception {
		ExpandableListView menu = openMenu(index);
		// setSelection scrolls the entry into view, and its child index is its flat position minus
		// the first visible one, e.g. flat 12 with 8 first visible is child 4.
		int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		menu.setSelection(flat);
		AppRun.settle(300);
		menu.performItemClick(menu.getChildAt(flat - menu.getFirstVisiblePosition()), flat, 0);
		AppRun.settle(1500);
	}

	@Test
	public void menuShowsMemberAndIndexRowBringsBackHome() throws Exception {
		AppRun.server();
		IndexActivity index = AppRun.home().get();
		tapRow(index, "Safety academy");
		assertEquals("[Compulsory, Elective]", rows(index).toString());

		ExpandableListView menu = openMenu(index);
		AppRun.settle(1200);
		assertEquals(View.VISIBLE, index.findViewById(R.id.leftmenu).getVisibility());
		// While the side menu is open, the content area is hidden.
		assertEquals(View.GONE, index.findViewById(R.id.content).getVisibility());
		// Group 1's row holds the member's name and picture; using the flat position as the child
		// index assumes the menu is not scrolled.
		View member = menu.getChildAt(menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
		assertEquals("Alice Chan", ((TextView) member.findViewById(R.id.tvGroupName)).getText().toString());
		Bitmap picture = ((BitmapDrawable) ((ImageView) member.findViewById(R.id.groupPic)).getDrawable()).getBitmap();
		// The pixel is compared as an exact colour int.
		assertEquals(Color.parseColor("#5B8DEF"), picture.getPixel(1, 1));
		List<String> texts = new ArrayList<String>();
		// Rows without tvPlayerName, such as group rows, are skipped, so the first seven texts are
		// the entry rows in order.
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView t = (TextView) menu.getChildAt(i).findViewById(R.id.tvPlayerName);
			if (t != null) texts.add(t.getText().toString());
		}
		List<String> expected = new ArrayList<String>();
		for (int id : new int[] { R.string.index, R.string.average_result_point, R.string.courseWord, R.string.ranking,
				R.string.workshops, R.string.language, R.string.personal_setting }) {
			expected.add(index.getString(id));
		}
		assertEquals(expected, texts.subList(0, 7));
		AppRun.shot(index.getWindow(), "sidemenu.png");

		// Group 0, child 0 is the entry that closes the menu and shows the home rows again.
		int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		menu.performItemClick(menu.getChildAt(flat), flat, 0);
		AppRun.settle(1500);
		assertEquals(View.GONE, index.findViewById(R.id.leftmenu).getVisibility());
		assertTrue(rows(index).toString(), rows(index).contains("Safety academy") && rows(index).contains("Reading room"));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-xhdpi")
	public void menuScrolledOnALowScreenKeepsGroupArrowsAndPictures() throws Exception {
		AppRun.server();
		ExpandableListView menu = openMenu(AppRun.home().get());
		// the header's row leaves at the top and comes back as a lower group's row
		for (int step = 0; step < 12; step++) {
			menu.scrollListBy(100);
			AppRun.settle(50);
		}
		for (int group = 2; group <= 3; group++) {
			// The child index is the flat position minus the first visible one; groups 2 and 3
			// must still show their arrow and picture frame after rows were reused.
			View row = menu.getChildAt(menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)) - menu.getFirstVisiblePosition());
			assertEquals(View.VISIBLE, row.findViewById(R.id.imageView1).getVisibility());
			assertEquals(View.VISIBLE, row.findViewById(R.id.groupPicFL).getVisibility());
		}
	}

	@Test
	public void logoutUploadsLogsEndsSessionAndReturnsToLogin() throws Exception {
		HorizonsServer server = AppRun.server();
		ActivityController<IndexActivity> home = AppRun.home();
		IndexActivity index = home.get();
		String token = index.getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("token", "");
		assertTrue(server.sessions.containsKey(token));
		// Only folder views logged after this time are counted below.
		long start = System.currentTimeMillis();
		// Opening Reading room and going back logs the one folder view that the logout must
		// upload.
		tapRow(index, "Reading room");
		BackgroundTest.back(index);

		// Group 3, child 1 is the log-out entry.
		menu(index, 3, 1);
		AppRun.settle(1500);
		// Exactly one folder view since start reached the server, and the session token is gone.
		assertEquals(1, BackgroundTest.folderViews(server, "7", start).size());
		assertFalse(server.sessions.containsKey(token));
		// clear() runs before the editor's blanked token and memberId, and the upload's ClearLogs blanks the queue
		for (Object value : index.getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getAll().values()) {
			assertEquals("", value);
		}
		Intent next = shadowOf(index).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(index.isFinishing());
		// the finished page's worker thread ends with it
		int workers = workers();
		home.pause().stop().destroy();
		AppRun.settle(300);
		assertEquals(workers - 1, workers());
	}

	/** The app's live worker threads (named "name"). */
	static int workers() {
		int n = 0;
		// Threads are counted by the name "name" and by being alive.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("name") && t.isAlive()) n++;
		}
		return n;
	}

	@Test
	public void backFromAMenuPageOpenedOnTheLanguagePageGoesHome() throws Exception {
		AppRun.server();
		IndexActivity index = AppRun.home().get();
		// Group 1, child 4 opens page 31; going from there to page 6 and pressing back must land
		// on home, not page 31.
		menu(index, 1, 4);
		assertEquals(31, PageControl.getCurrentPage());
		ProgressTest.menu(index, 0);
		assertEquals(6, PageControl.getCurrentPage());
		BackgroundTest.back(index);
		assertTrue(index.getSupportFragmentManager().findFragmentById(R.id.content) instanceof IndexFragment);
	}

	@Test
	public void backOnHomeOffersExitDialog() throws Exception {
		AppRun.server();
		IndexActivity index = AppRun.home().get();
		openMenu(index);
		// With the menu open, the first back only closes it, so the latest dialog is noted for
		// comparison.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		index.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.GONE, index.findViewById(R.id.leftmenu).getVisibility());
		Dialog before = ShadowDialog.getLatestDialog();

		index.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Dialog exit = ShadowDialog.getLatestDialog();
		// The second back, on home, shows a new dialog.
		assertNotSame(before, exit);
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.cancelexit).performClick();
		assertFalse(exit.isShowing());
		assertFalse(index.isFinishing());

		index.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Exit kills the process, which Robolectric records, and finishes the activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(index.isFinishing());
	}
}
