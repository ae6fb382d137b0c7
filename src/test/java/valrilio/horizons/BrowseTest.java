package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import valrilio.horizons.functions.PagerContainer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import standin.HorizonsServer;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;

/** J12 folders and course lists, J13 reorder, J14 the menu button on them, J15 the course page: alice from LoginActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

	/** A new process starts on home with no module open. */
	@After
	public void endProcess() {
		Folder.isIndex = true;
		Folder.isWorkshop = false;
		Module.isGroupOpen = false;
		Course.currentCoursePage = 0;
		PageControl.setCurrentPage(0);
		PageControl.setPreviousPage(0);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The rows of a list from the first given one on, each as the texts of the given views joined by "|". */
	static List<String> rows(ListView list, int first, int... ids) {
		List<String> rows = new ArrayList<String>();
		// Starting at first lets the menu cell (row 0) be skipped. Only rows laid out as children
		// are read.
		for (int i = first; i < list.getChildCount(); i++) {
			String row = "";
			for (int id : ids) {
				// Texts are joined with "|", e.g. "Fire safety basics|2".
				row += (row.isEmpty() ? "" : "|") + text(list.getChildAt(i), id);
			}
			rows.add(row);
		}
		return rows;
	}

	/** The course names of the course list on screen (row 0 is the menu cell). */
	static List<String> courses(IndexActivity index) {
		return rows((ListView) index.findViewById(R.id.dragSortListView1), 1, R.id.courseTitle);
	}

	/** Taps the course list's row of this course: its course page opens. */
	static void openCourse(IndexActivity index, String name) throws Exception {
		ListView list = (ListView) index.findViewById(R.id.dragSortListView1);
		// indexOf gives -1 for a missing course, so row 0 fails the assert instead of tapping the
		// menu cell.
		int row = courses(index).indexOf(name) + 1;
		assertTrue(name, row > 0);
		list.performItemClick(list.getChildAt(row), row, 0);
		AppRun.settle(1000);
	}

	/** Alice's course page of this course, opened from a home folder. */
	static IndexActivity course(String folder, String name) throws Exception {
		IndexActivity index = AppRun.home().get();
		MenuTest.tapRow(index, folder);
		openCourse(index, name);
		return index;
	}

	/** The menu button (row 0's, or a page's own) shows the side menu; tapping it again shows the page. */
	static void menuButton(IndexActivity index, View button) {
		button.performClick();
		assertEquals(View.VISIBLE, index.findViewById(R.id.leftmenu).getVisibility());
		button.performClick();
		assertEquals(View.VISIBLE, index.findViewById(R.id.content).getVisibility());
		assertEquals(View.GONE, index.findViewById(R.id.leftmenu).getVisibility());
	}

	/** Long-presses a home row's handle and lets go over another row: the DragSortController's drag and drop. */
	static void drag(IndexActivity index, int from, int to) throws Exception {
		ListView list = (ListView) index.findViewById(R.id.indexListView);
		// The drag starts only from the row's handle view.
		View handle = list.getChildAt(from).findViewById(R.id.indexCellLL2);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		// The handle's rect in the list's coordinates, so the touch lands at its centre.
		list.offsetDescendantRectToMyCoords(handle, r);
		View target = list.getChildAt(to);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		// Runs the clock past the long-press timeout so the drag starts before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		t = SystemClock.uptimeMillis();
		// Released at the vertical middle of the target row.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), (target.getTop() + target.getBottom()) / 2, 0));
		AppRun.settle(300);
	}

	@Test
	public void foldersOfEachTypeLeadToTheirCoursesAndTheCoursePage() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = AppRun.home().get();
		assertEquals("[My courses, Safety academy, Reading room, Favourites]", MenuTest.rows(index).toString());
		// type C: the member's enrolled courses
		MenuTest.tapRow(index, "My courses");
		assertEquals("[Fire safety basics, First aid, Customer care, Company handbook]", courses(index).toString());
		// Row 0 of the course list carries its own menu button.
		menuButton(index, ((ListView) index.findViewById(R.id.dragSortListView1)).getChildAt(0).findViewById(R.id.leftmenuimage));
		BackgroundTest.back(index);
		// type B: its sub-folders; type A: its courses, each with its module count and likes
		MenuTest.tapRow(index, "Safety academy");
		assertEquals("[Compulsory, Elective]", MenuTest.rows(index).toString());
		MenuTest.tapRow(index, "Compulsory");
		assertEquals("[Fire safety basics, First aid]", courses(index).toString());
		View row = ((ListView) index.findViewById(R.id.dragSortListView1)).getChildAt(1);
		assertEquals("2", text(row, R.id.modulenumber));
		assertEquals("1", text(row, R.id.peoplecount));

		openCourse(index, "Fire safety basics");
		View page = index.findViewById(R.id.CoursepagerContainer);
		assertEquals("Fire safety basics", text(page, R.id.CourseTitle));
		assertEquals("Compulsory", text(page, R.id.category));
		assertEquals("2", text(page, R.id.moduleCount));
		assertEquals("01/09/2023", text(page, R.id.CreateDate));
		ExpandableListView modules = (ExpandableListView) page.findViewById(R.id.moduleExpandableListView);
		assertEquals("Extinguishers", text(modules.getChildAt(0), R.id.moduleTitle));
		long start = System.currentTimeMillis();
		// Expanding a module logs one view, with alice's id 17 and a time after the tap.
		modules.performItemClick(modules.getChildAt(0), 0, 0);
		AppRun.settle(800);
		assertTrue(modules.isGroupExpanded(0));
		assertEquals("Which extinguisher for which fire.", text(page, R.id.moduleDetail));
		assertEquals(1, server.views.size());
		assertEquals("1001", server.views.get(0).id);
		assertEquals("17", server.views.get(0).memberId);
		assertTrue(server.views.get(0).actionTime >= start);
		menuButton(index, page.findViewById(R.id.leftmenuimage));
	}

	@Test
	public void droppedFolderOrderIsKeptLoggedAndOpensTheTappedFolder() throws Exception {
		HorizonsServer server = AppRun.server();
		ActivityController<IndexActivity> home = AppRun.home();
		IndexActivity index = home.get();
		// Rows count from the menu cell at 0, so row 4 is Favourites and row 2 is Safety academy.
		drag(index, 4, 2);
		assertEquals("[My courses, Favourites, Safety academy, Reading room]", MenuTest.rows(index).toString());
		// a drop on the menu row is ignored
		drag(index, 3, 0);
		assertEquals("[My courses, Favourites, Safety academy, Reading room]", MenuTest.rows(index).toString());
		// S1: the tapped row's own folder opens
		MenuTest.tapRow(index, "Safety academy");
		assertEquals("[Compulsory, Elective]", MenuTest.rows(index).toString());
		BackgroundTest.back(index);
		// the order is logged on the next resume and uploaded on the one after
		home.pause().resume();
		AppRun.settle(1500);
		home.pause().resume();
		AppRun.settle(1500);
		String order = null;
		for (HorizonsServer.LogEntry e : server.logs) {
			// If several order entries were logged, the last one is kept.
			if (e.actionId == 402) order = e.id;
		}
		assertNotNull(order);
		// Spaces are stripped so "[1, 2, 4, 7]" also matches; these are the folder ids in the
		// dropped order.
		assertTrue(order, order.replace(" ", "").contains("[1,2,4,7]"));
		// a new start of the app keeps it
		LoginActivity login = AppRun.launch();
		// Built from the new login's start, so home reads the kept order again.
		index = Robolectric.buildActivity(IndexActivity.class, shadowOf(login).getNextStartedActivity()).setup().visible().get();
		AppRun.settle(2000);
		assertEquals("[My courses, Favourites, Safety academy, Reading room]", MenuTest.rows(index).toString());
		MenuTest.tapRow(index, "Favourites");
		assertEquals("[Fire safety basics]", courses(index).toString());
	}

	/** The like count of the course page at this pager position (CourseFragment gives it the id 700000 + position). */
	static TextView likes(IndexActivity index, int position) {
		return (TextView) index.findViewById(700000 + position);
	}

	/** Taps the like button (the parent of the icon, id 800000 + position) of a course page. */
	static void like(IndexActivity index, int position) throws Exception {
		((View) index.findViewById(800000 + position).getParent()).performClick();
		AppRun.settle(800);
	}

	@Test
	public void likeAndUnlikeMoveTheCountOnScreenAndOnTheServer() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = course("My courses", "Fire safety basics");
		assertEquals("1", likes(index, 0).getText().toString());
		long stamp = server.stamps.get("like");
		like(index, 0);
		assertEquals("0", likes(index, 0).getText().toString());
		assertFalse(server.members.get("17").likedCourses.contains(101));
		// The like stamp must move with every change.
		assertTrue(server.stamps.get("like") > stamp);
		like(index, 0);
		assertEquals("1", likes(index, 0).getText().toString());
		assertTrue(server.members.get("17").likedCourses.contains(101));

		// S23: 999 999 shows in thousands on a new card, after a like and after an unlike
		BackgroundTest.back(index);
		BackgroundTest.back(index);
		MenuTest.tapRow(index, "My courses");
		// Set in the list before opening, so the new card reads the large count.
		Course.courseListArray.get(0).setLikeCount(999999);
		openCourse(index, "Fire safety basics");
		assertEquals("999k", likes(index, 0).getText().toString());
		like(index, 0);
		assertEquals("999k", likes(index, 0).getText().toString());
		like(index, 0);
		assertEquals("999k", likes(index, 0).getText().toString());
		Course.courseListArray.get(0).setLikeCount(1000000);
		like(index, 0);
		assertEquals("999k", likes(index, 0).getText().toString());
	}

	@Test
	public void likesTappedOnTwoCardsBeforeTheRepliesLandOnTheirOwnCards() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = course("My courses", "Fire safety basics");
		((View) index.findViewById(800000).getParent()).performClick();
		((View) index.findViewById(800001).getParent()).performClick();
		AppRun.settle(800);
		assertFalse(server.members.get("17").likedCourses.contains(101));
		assertTrue(server.members.get("17").likedCourses.contains(102));
		assertEquals("0", likes(index, 0).getText().toString());
		assertEquals("2", likes(index, 1).getText().toString());
		assertTrue(index.findViewById(800000).isEnabled());
		assertTrue(index.findViewById(800001).isEnabled());
	}

	@Test
	public void aLikeWhoseCardLeftThePagerBeforeTheReplyIsKept() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = course("My courses", "Fire safety basics");
		((View) index.findViewById(800000).getParent()).performClick();
		ViewPager pager = ((PagerContainer) index.findViewById(R.id.CoursepagerContainer)).getViewPager();
		pager.setCurrentItem(3, false);
		AppRun.settle(800);
		// null shows the card was taken down before the reply came.
		assertNull(index.findViewById(800000));
		assertFalse(server.members.get("17").likedCourses.contains(101));
		pager.setCurrentItem(0, false);
		AppRun.settle(300);
		// The card built again on return shows the unlike.
		assertEquals("0", likes(index, 0).getText().toString());
	}

	@Test
	public void aCourseWithoutACategoryColourShowsAndTakesLikes() throws Exception {
		HorizonsServer server = AppRun.server();
		// An empty colour string must break neither the card nor its like button.
		server.folders.get(6).catRGB = "";
		IndexActivity index = course("My courses", "Fire safety basics");
		((PagerContainer) index.findViewById(R.id.CoursepagerContainer)).getViewPager().setCurrentItem(2);
		AppRun.settle(300);
		like(index, 2);
		assertFalse(server.members.get("17").likedCourses.contains(103));
		like(index, 2);
		assertTrue(server.members.get("17").likedCourses.contains(103));
	}

	@Test
	public void favouritesFollowTheBookmarkButtonOnHomeAndOnTheServer() throws Exception {
		HorizonsServer server = AppRun.server();
		ActivityController<IndexActivity> home = AppRun.home();
		IndexActivity index = home.get();
		MenuTest.tapRow(index, "Favourites");
		openCourse(index, "Fire safety basics");
		((View) index.findViewById(900000).getParent()).performClick();
		AppRun.settle(800);
		assertTrue(server.members.get("17").bookmarkedCourses.isEmpty());
		// Back from the emptied favourites goes home, where the folder is gone
		BackgroundTest.back(index);
		assertEquals(index.getString(R.string.my_fav_is_clear), ShadowToast.getTextOfLatestToast());
		assertEquals("[My courses, Safety academy, Reading room]", MenuTest.rows(index).toString());

		// S3: the bookmarked course goes in, though the pager moved on before the reply
		MenuTest.tapRow(index, "Safety academy");
		MenuTest.tapRow(index, "Compulsory");
		openCourse(index, "First aid");
		((View) index.findViewById(900001).getParent()).performClick();
		((PagerContainer) index.findViewById(R.id.CoursepagerContainer)).getViewPager().setCurrentItem(0);
		AppRun.settle(800);
		assertEquals("[102]", server.members.get("17").bookmarkedCourses.toString());
		BackgroundTest.back(index);
		BackgroundTest.back(index);
		MenuTest.tapRow(index, "Favourites");
		assertEquals("[First aid]", courses(index).toString());
		// S26: both are logged
		home.pause().resume();
		AppRun.settle(1500);
		List<String> logged = new ArrayList<String>();
		// Entries are read in the server's order, so the assertion also checks that 101's change
		// was logged before 102's.
		for (HorizonsServer.LogEntry e : server.logs) {
			if (e.actionId == 226 || e.actionId == 232) logged.add(e.actionId + ":" + e.id);
		}
		assertEquals("[232:101, 226:102]", logged.toString());
	}
}
