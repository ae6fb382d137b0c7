package valrilio.horizons;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import standin.HorizonsServer;
import valrilio.horizons.objects.Course;
import valrilio.horizons.utils.UpdateUtil;

/** Background work on IndexActivity's resume: the log upload and the version-stamp check (UpdateUtil.checkUpdates). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundTest {

	@After
	public void endProcess() {
		// O11: a folder refresh leaves its flag set, which a new process would not have
		UpdateUtil.isUpdateFolderUpdateDate = false;
	}

	/** The user leaves the app and comes back to it. */
	private static void resume(ActivityController<IndexActivity> home) throws Exception {
		// The 2500 ms settle gives the upload and the stamp check on their workers time to answer
		// before the test reads the server.
		home.pause().resume();
		AppRun.settle(2500);
	}

	/**
	 * Also used by BrowseTest to leave a folder or a course page.
	 */
	static void back(IndexActivity index) throws Exception {
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.settle(1000);
	}

	/** The action times the server stored for alice's views of this folder since then (queued views of earlier tests left out). */
	static List<Long> folderViews(HorizonsServer server, String folderId, long since) {
		List<Long> times = new ArrayList<Long>();
		for (HorizonsServer.LogEntry e : server.logs) {
			// Action 400 and member 17 narrow the log to alice's folder views; since drops entries
			// from before this test's tap.
			if (e.memberId.equals("17") && e.actionId == 400 && e.id.equals(folderId) && e.actionTime >= since) times.add(e.actionTime);
		}
		return times;
	}

	@Test
	public void resumeUploadsLogsAndRefetchesMovedCourses() throws Exception {
		HorizonsServer server = AppRun.server();
		ActivityController<IndexActivity> home = AppRun.home();
		IndexActivity index = home.get();
		long before = System.currentTimeMillis();
		MenuTest.tapRow(index, "Reading room");
		long after = System.currentTimeMillis();
		back(index);
		// Course 104's date sits one past the stamp last synced, then touch moves the stamp and
		// course 101 takes the new value, so 104's change lies between the old and newest stamps.
		long last = server.stamps.get("course");
		server.courses.get(104).name = "Reading hour";
		server.courses.get(104).updateDate = last + 1;
		server.touch("course");
		server.courses.get(101).updateDate = server.stamps.get("course");

		resume(home);
		List<Long> times = folderViews(server, "7", before);
		assertEquals(1, times.size());
		// The stored time is no later than after, so it is the time of the tap rather than of the
		// upload.
		assertTrue(times.get(0) <= after);
		MenuTest.menu(index, 0, 0);
		MenuTest.tapRow(index, "Reading room");
		ListView courses = (ListView) index.findViewById(R.id.dragSortListView1);
		assertEquals("Reading hour", ((TextView) courses.getChildAt(1).findViewById(R.id.courseTitle)).getText().toString());
		// a course changed since the last sync gets its picture again, though the newest stamp is later
		assertTrue(Course.fullCourseListArray.get(104).getIsPhotoNeedUpdate());
	}

	@Test
	public void onlyAMovedStampRefetchesAndFolderRefreshKeepsColours() throws Exception {
		HorizonsServer server = AppRun.server();
		ActivityController<IndexActivity> home = AppRun.home();
		IndexActivity index = home.get();
		// Only the data changes here; the folder stamp stays, so the first resume still shows the
		// old title.
		server.folders.get(7).title = server.folders.get(7).title_en = "Library";

		resume(home);
		MenuTest.menu(index, 0, 0);
		assertTrue(MenuTest.rows(index).toString(), MenuTest.rows(index).contains("Reading room"));

		server.touch("folder");
		resume(home);
		MenuTest.menu(index, 0, 0);
		assertTrue(MenuTest.rows(index).toString(), MenuTest.rows(index).contains("Library"));
		// S19: the refreshed sub-folders still carry their category colour
		MenuTest.tapRow(index, "Safety academy");
		ListView list = (ListView) index.findViewById(R.id.indexListView);
		// Expected ARGB colours of the two sub-folder rows; row 0 is the menu row.
		int[] colours = { 0xFFD0312D, 0xFF2E8B57 };
		for (int row = 1; row <= 2; row++) {
			View bar = list.getChildAt(row).findViewById(R.id.rightColorBar);
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals(colours[row - 1], ((ColorDrawable) bar.getBackground()).getColor());
		}
	}

	@Test
	public void uploadedLogsAreNotResentAndFailedOnesKeepTheirTime() throws Exception {
		HorizonsServer server = AppRun.server();
		ActivityController<IndexActivity> home = AppRun.home();
		IndexActivity index = home.get();
		long start = System.currentTimeMillis();
		MenuTest.tapRow(index, "Reading room");
		back(index);
		resume(home);
		int sent = server.logs.size();
		assertEquals(1, folderViews(server, "7", start).size());
		resume(home);
		// A second resume adds nothing, so entries already uploaded are not sent again.
		assertEquals(sent, server.logs.size());

		long before = System.currentTimeMillis();
		MenuTest.tapRow(index, "Safety academy");
		long after = System.currentTimeMillis();
		back(index);
		String token = index.getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("token", "");
		// With the session gone the next upload fails; it is kept so it can be put back.
		HorizonsServer.Session session = server.sessions.remove(token);
		resume(home);
		assertTrue(folderViews(server, "4", before).isEmpty());
		// the failed batch stays stored, so it outlives the process
		assertTrue(index.getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("valrilio_log", "").contains("\"id\":\"4\""));

		server.sessions.put(token, session);
		resume(home);
		List<Long> times = folderViews(server, "4", before);
		assertEquals(1, times.size());
		// The retried entry still carries the tap's time, not the retry's.
		assertTrue(times.get(0) <= after);
	}
}
