/*
 * Drives the long-press fan of a module on a course page and checks each screen it opens:
 * products, comments with posting, e-mail sharing and keywords with bookmarks. It also checks the
 * side menu's keyword group and keyword search, which follow those bookmarks. module() leads from
 * home through My courses to the fan, and fan() taps one of its buttons; comment posting and
 * loading are tested against a server that refuses or is stopped, with Reconnect retrying. Another
 * test reads each screen's private mThread by reflection and checks that every worker ends once
 * its screen is left.
 */
package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ToggleButton;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.HorizonsServer;

/** J21 products, J22 reading comments, J23 posting one, J24 sharing by e-mail: the long-press menu of a module. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ModuleTest {

	@After
	public void endProcess() {
		// The static state is reset the same way as in BrowseTest.
		new BrowseTest().endProcess();
	}

	/** Opens a course of My courses, expands its first module and long-presses its text: the fan of buttons. */
	static IndexActivity module(String course) throws Exception {
		return module(AppRun.home().get(), course);
	}

	/** The same from this home. */
	static IndexActivity module(IndexActivity index, String course) throws Exception {
		MenuTest.tapRow(index, "My courses");
		BrowseTest.openCourse(index, course);
		ExpandableListView modules = (ExpandableListView) index.findViewById(R.id.moduleExpandableListView);
		// Clicking group 0 expands the first module so its detail row can be long-pressed.
		modules.performItemClick(modules.getChildAt(0), 0, 0);
		AppRun.settle(500);
		index.findViewById(R.id.moduleDetail).performLongClick();
		AppRun.settle(300);
		return index;
	}

	/** Taps a button of the fan: 0 keywords, 1 products, 2 comments, 3 e-mail. */
	static void fan(IndexActivity index, int button) throws Exception {
		((ViewGroup) index.findViewById(R.id.flowerRL)).getChildAt(button).performClick();
		AppRun.settle(1000);
	}

	/** The rows of a list on screen, each as the texts of the given views joined by "|". */
	static List<String> rows(IndexActivity index, int list, int... ids) {
		return BrowseTest.rows((ListView) index.findViewById(list), 0, ids);
	}

	@Test
	public void productsOfAModuleOrTheirAbsence() throws Exception {
		AppRun.server();
		IndexActivity index = module("Fire safety basics");
		fan(index, 1);
		assertEquals("[Foam extinguisher|A 6 litre foam extinguisher.]", rows(index, R.id.productList, R.id.productName, R.id.productDetail).toString());
		BrowseTest.menuButton(index, index.findViewById(R.id.leftmenu_call));
		// Back leaves the product screen for the module list, where the second module (group 1) is
		// opened.
		BackgroundTest.back(index);
		// a module without products says so
		ExpandableListView modules = (ExpandableListView) index.findViewById(R.id.moduleExpandableListView);
		int flat = modules.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
		modules.performItemClick(modules.getChildAt(flat), flat, 0);
		AppRun.settle(500);
		index.findViewById(R.id.moduleDetail).performLongClick();
		fan(index, 1);
		// A module with no products shows the empty notice and hides the list.
		assertEquals(View.VISIBLE, index.findViewById(R.id.noRelatedProduct).getVisibility());
		assertEquals(View.GONE, index.findViewById(R.id.productList).getVisibility());
	}

	@Test
	public void commentsNewestFirstAndAPostedOneOnTop() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = module("Fire safety basics");
		fan(index, 2);
		assertEquals("[Alice Chan|The CO2 part helped me., Bob Lee|Good overview of the types.]",
				rows(index, R.id.commentList, R.id.person, R.id.comment).toString());
		BrowseTest.menuButton(index, index.findViewById(R.id.leftmenu_call));

		index.findViewById(R.id.leaveComment).performClick();
		AppRun.settle(500);
		((EditText) index.findViewById(R.id.leaveComment)).setText("Worth a second look");
		index.findViewById(R.id.leaveCommentButton).performClick();
		AppRun.settle(1500);
		List<String> shown = rows(index, R.id.commentList, R.id.person, R.id.comment);
		assertEquals(3, shown.size());
		// The posted comment comes first; on the server it is the third one, stored for member 17
		// and module 1001.
		assertEquals("Alice Chan|Worth a second look", shown.get(0));
		assertEquals("17", server.comments.get(2).memberId);
		assertEquals(1001, server.comments.get(2).mid);

		// an empty comment is sent as it is, as the code has no check for it
		index.findViewById(R.id.leaveComment).performClick();
		AppRun.settle(500);
		index.findViewById(R.id.leaveCommentButton).performClick();
		AppRun.settle(1500);
		// The empty comment is stored as the fourth, and the list grows to four rows.
		assertEquals("", server.comments.get(3).comment);
		assertEquals(4, ((ListView) index.findViewById(R.id.commentList)).getChildCount());
	}

	@Test
	public void aCommentRefusedAsTheSessionEndedIsSentAgainByReconnect() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = module("Fire safety basics");
		fan(index, 2);
		index.findViewById(R.id.leaveComment).performClick();
		AppRun.settle(500);
		((EditText) index.findViewById(R.id.leaveComment)).setText("Worth a second look");
		// The sessions are copied and then cleared, so the server refuses the post as coming from
		// an ended session; they are put back before Reconnect.
		Map<String, HorizonsServer.Session> sessions = new HashMap<String, HorizonsServer.Session>(server.sessions);
		server.sessions.clear();
		index.findViewById(R.id.leaveCommentButton).performClick();
		AppRun.settle(1000);
		// The failure must not leave a progress spinner running.
		assertFalse(AccountTest.spinning());
		Dialog failed = AccountTest.showing(R.id.reconnect);
		server.sessions.putAll(sessions);
		failed.findViewById(R.id.reconnect).performClick();
		AppRun.settle(1500);
		assertEquals("Alice Chan|Worth a second look", rows(index, R.id.commentList, R.id.person, R.id.comment).get(0));
	}

	@Test
	public void aFailedCommentLoadOffersReconnectAndNothingOnceThePageIsGone() throws Exception {
		HorizonsServer server = AppRun.server();
		ActivityController<IndexActivity> home = AppRun.home();
		IndexActivity index = module(home.get(), "Fire safety basics");
		server.stop();
		// With the server stopped, opening comments fails and a retry dialog is shown.
		fan(index, 2);
		// the retry dialog is made on the main thread; Reconnect loads the comments
		Dialog failed = AccountTest.showing(R.id.reconnect);
		assertSame(Looper.getMainLooper(), failed.getWindow().getDecorView().getHandler().getLooper());
		server.listen();
		failed.findViewById(R.id.reconnect).performClick();
		AppRun.settle(1500);
		assertEquals(2, rows(index, R.id.commentList, R.id.person, R.id.comment).size());

		// a load that fails after the page is destroyed offers nothing
		server.stop();
		failed.findViewById(R.id.reconnect).performClick();
		Thread.sleep(1000);
		home.pause().stop().destroy();
		AppRun.settle(300);
		server.listen();
	}

	/** The worker thread of the screen shown (its mThread). */
	static Thread worker(IndexActivity index) throws Exception {
		Fragment shown = index.getSupportFragmentManager().findFragmentById(R.id.content);
		// getDeclaredField looks only at the fragment's own class, so it throws
		// NoSuchFieldException if mThread is declared in a superclass or not at all.
		Field thread = shown.getClass().getDeclaredField("mThread");
		thread.setAccessible(true);
		return (Thread) thread.get(shown);
	}

	@Test
	public void productCommentAndKeywordScreensEndTheirWorkersWhenLeft() throws Exception {
		AppRun.server();
		IndexActivity index = module("Fire safety basics");
		List<Thread> workers = new ArrayList<Thread>();
		fan(index, 1);
		// A worker is taken from each of the product, comment, comment-posting and keyword screens
		// after it opens; each is left before the check.
		workers.add(worker(index));
		BackgroundTest.back(index);
		index.findViewById(R.id.moduleDetail).performLongClick();
		AppRun.settle(300);
		fan(index, 2);
		workers.add(worker(index));
		index.findViewById(R.id.leaveComment).performClick();
		AppRun.settle(500);
		workers.add(worker(index));
		BackgroundTest.back(index);
		BackgroundTest.back(index);
		// The menu button inside the course pager opens the side menu.
		index.findViewById(R.id.CoursepagerContainer).findViewById(R.id.leftmenuimage).performClick();
		keywordGroup(index);
		openKeyword(index, 0);
		workers.add(worker(index));
		BackgroundTest.back(index);
		// Each worker gets up to one second to end before it must be dead.
		for (Thread t : workers) {
			t.join(1000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void shareByMailStartsTheChooserWithTheModule() throws Exception {
		AppRun.server();
		IndexActivity index = module("Fire safety basics");
		// Clearing earlier starts ensures PagesTest.mail reads the intent from this tap.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		fan(index, 3);
		Intent mail = PagesTest.mail();
		assertEquals("text/html", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Alice Chan "));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains("Extinguishers") && text.contains("Which extinguisher for which fire."));
	}

	/** Taps the row of the side menu's keyword group (2) at this place: the keyword opens. */
	static void openKeyword(IndexActivity index, int child) throws Exception {
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		// The child index is the flat position minus the first visible one, so this works after
		// scrolling.
		int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, child));
		menu.performItemClick(menu.getChildAt(flat - menu.getFirstVisiblePosition()), flat, 0);
		AppRun.settle(800);
	}

	/** The rows of the side menu's keyword group (2), expanded. */
	static List<String> keywordGroup(IndexActivity index) throws Exception {
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		menu.expandGroup(2);
		AppRun.settle(200);
		List<String> tags = new ArrayList<String>();
		// The group's first child sits one flat position after the group row, and the adapter's
		// count sets how many rows are read.
		int first = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)) + 1;
		for (int i = 0; i < menu.getExpandableListAdapter().getChildrenCount(2); i++) {
			tags.add(BrowseTest.text(menu.getChildAt(first + i - menu.getFirstVisiblePosition()), R.id.tvPlayerName));
		}
		return tags;
	}

	@Test
	public void keywordsOfAModuleAreBookmarkedIntoTheMenuAndFoundBySearch() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = module("Fire safety basics");
		fan(index, 0);
		assertEquals("[PPE|Personal protective equipment., Fire|Preventing and fighting fires.]",
				rows(index, R.id.keywordList, R.id.keywordTag, R.id.keywordDesc).toString());
		ListView keywords = (ListView) index.findViewById(R.id.keywordList);
		ToggleButton ppe = (ToggleButton) keywords.getChildAt(0).findViewById(R.id.keywordBookmark);
		ToggleButton fire = (ToggleButton) keywords.getChildAt(1).findViewById(R.id.keywordBookmark);
		assertTrue(ppe.isChecked());
		assertFalse(fire.isChecked());
		// The member's stamp must grow when a bookmark changes.
		long stamp = server.members.get("17").stamp;
		fire.performClick();
		AppRun.settle(800);
		// The server's bookmarked tags gain one id on checking Fire and lose one on unchecking
		// PPE.
		assertEquals("[1, 2]", server.members.get("17").bookmarkedTags.toString());
		assertTrue(server.members.get("17").stamp > stamp);
		ppe.performClick();
		AppRun.settle(800);
		assertEquals("[2]", server.members.get("17").bookmarkedTags.toString());
		// The list is looked up again before the toggles are re-read.
		keywords = (ListView) index.findViewById(R.id.keywordList);
		assertFalse(((ToggleButton) keywords.getChildAt(0).findViewById(R.id.keywordBookmark)).isChecked());
		assertTrue(((ToggleButton) keywords.getChildAt(1).findViewById(R.id.keywordBookmark)).isChecked());

		// the menu's keyword group follows, and its row opens the keyword
		BackgroundTest.back(index);
		index.findViewById(R.id.CoursepagerContainer).findViewById(R.id.leftmenuimage).performClick();
		// Only Fire is bookmarked now, so it is the group's only row.
		assertEquals("[Fire]", keywordGroup(index).toString());
		openKeyword(index, 0);
		assertEquals("Fire", BrowseTest.text(index.getWindow().getDecorView(), R.id.bookmarkTitle));
		assertEquals("Preventing and fighting fires.", BrowseTest.text(index.getWindow().getDecorView(), R.id.bookmarkDescription));

		// J26: the search box matches part of a tag, case and all, and opens what is tapped
		BackgroundTest.back(index);
		index.findViewById(R.id.CoursepagerContainer).findViewById(R.id.leftmenuimage).performClick();
		EditText search = (EditText) index.findViewById(R.id.searchKeyWord);
		// Lowercase "fire" matches nothing while "P" matches three tags, so the search is
		// case-sensitive and matches part of a tag.
		search.setText("fire");
		AppRun.settle(200);
		assertEquals("[]", rows(index, R.id.searchKeywordlv, R.id.tvPlayerName).toString());
		search.setText("P");
		AppRun.settle(200);
		assertEquals("[PPE, CPR, Policy]", rows(index, R.id.searchKeywordlv, R.id.tvPlayerName).toString());
		ListView found = (ListView) index.findViewById(R.id.searchKeywordlv);
		// The third result, Policy, is opened.
		found.performItemClick(found.getChildAt(2), 2, 0);
		AppRun.settle(800);
		assertEquals("Policy", BrowseTest.text(index.getWindow().getDecorView(), R.id.bookmarkTitle));
		assertEquals("Company rules and values.", BrowseTest.text(index.getWindow().getDecorView(), R.id.bookmarkDescription));
		index.findViewById(R.id.cancelSearchKeyWord).performClick();
	}
}
