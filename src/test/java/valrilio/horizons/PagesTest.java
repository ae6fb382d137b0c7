/*
 * Robolectric tests that drive IndexActivity through its side menu to the policy pages and the
 * language list, checking each web view's URL against what the test server answers at it. `menu`
 * taps a child row of the expandable side menu. `fetch` downloads a page. `mailto` follows a
 * page's mail link and reads the started chooser through `mail`. `language` taps a language row
 * and rebuilds the activity from the restart intent it leaves behind. Both tests get their server
 * from `AppRun.server()`, and the static `Member.locale` that the language test changes is reset
 * after each test.
 */
package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import standin.HorizonsServer;
import valrilio.horizons.objects.Member;

/** J38 the policy pages from the menu and the settings, J39 changing the language. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PagesTest {

	/**
	 * Runs BrowseTest's teardown and then puts the static `Member.locale` back to en_US, so a
	 * language picked here does not carry into later tests.
	 */
	@After
	public void endProcess() {
		new BrowseTest().endProcess();
		Member.locale = "en_US";
	}

	/** Opens the side menu with the page's menu button and taps its row of that group and child. */
	static void menu(IndexActivity index, int group, int child) throws Exception {
		// The button is looked up under R.id.content, so only a menu button inside that view is
		// clicked.
		index.findViewById(R.id.content).findViewById(R.id.leftmenuimage).performClick();
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		AppRun.settle(300);
		// Group and child become a flat index that also counts the group header rows, and the row
		// view sits at that index minus the first visible one: flat 7 with first visible 2 is
		// child view 5. The row must be on screen, or `getChildAt` gives null.
		int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		menu.performItemClick(menu.getChildAt(flat - menu.getFirstVisiblePosition()), flat, 0);
		AppRun.settle(1500);
	}

	/** What the server answers a web view's URL with. */
	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The URL is the failure message, so a failed page names itself.
		assertEquals(url, 200, c.getResponseCode());
		InputStream in = c.getInputStream();
		// The whole body is read into memory and decoded as UTF-8.
		String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return page;
	}

	/** Follows the page's first mailto: link as the web view does: the chooser of a mail to its address starts. */
	static void mailto(WebView view, String page) {
		// The group captures the href value from mailto: up to the closing quote, and `find` stops
		// at the first one.
		Matcher m = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		// Earlier started activities are dropped so that `mail()` reads the chooser this link
		// starts, not an older one.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// True means the client handles the link itself instead of loading it in the view.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(1)));
		// substring(7) drops the 7-character "mailto:" prefix, and the mail must address exactly
		// that one recipient.
		assertArrayEquals(new String[] { m.group(1).substring(7) }, mail().getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/** The mail to send in the chooser that the app started last. */
	static Intent mail() {
		// Each call takes one intent off the queue of started activities.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent travels inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	@Test
	public void policyPagesFromTheMenuAndTheSettingsRows() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = AppRun.home().get();
		// The notice's URL carries the locale twice, as the path's last segment and as the lang
		// parameter.
		MenuTest.menu(index, 3, 0);
		WebView notice = (WebView) index.findViewById(R.id.wv_t_and_c);
		assertEquals(server.url() + "pages/notice/en_US?lang=en_US", shadowOf(notice).getLastLoadedUrl());
		assertTrue(fetch(shadowOf(notice).getLastLoadedUrl()).contains("Privacy notice"));
		mailto(notice, fetch(shadowOf(notice).getLastLoadedUrl()));
		// a link in the page stays in the page
		shadowOf(notice).getWebViewClient().shouldOverrideUrlLoading(notice, server.url() + "pages/terms");
		// The client loads the followed link into the same web view.
		assertEquals(server.url() + "pages/terms", shadowOf(notice).getLastLoadedUrl());

		// This menu row opens the page that holds the four policy rows tapped below.
		menu(index, 1, 5);
		List<String> pages = new ArrayList<String>();
		for (int row : new int[] { R.id.privatePolicyLL, R.id.rulesandtreatysLL, R.id.termsLL, R.id.contactus }) {
			index.findViewById(row).performClick();
			// Each dialog is closed before the next row is tapped, so the latest dialog is always
			// the one just opened.
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			WebView page = (WebView) dialog.findViewById(R.id.webView1);
			String url = shadowOf(page).getLastLoadedUrl();
			// Records the path after the server URL with the page's h3 text, for example
			// "pages/privacy: Privacy". Because . does not match line breaks, the heading is left
			// alone only if the body is on one line.
			pages.add(url.substring(server.url().length()) + ": " + fetch(url).replaceAll(".*<h3>(.*)</h3>.*", "$1"));
			if (row == R.id.contactus) mailto(page, fetch(url));
			dialog.findViewById(R.id.exitButton).performClick();
			assertFalse(dialog.isShowing());
		}
		// The order follows the row array above.
		assertEquals("[pages/privacy: Privacy, pages/rulesandtreaty: Rules, pages/terms: Terms of use, pages/contactus: Contact us]", pages.toString());
	}

	/** Taps the language on the language page: the IndexActivity that the app restarts into, back on that page. */
	static IndexActivity language(IndexActivity index, String code) throws Exception {
		ListView languages = (ListView) index.findViewById(R.id.lvLangOption);
		// The language list has 17 entries.
		assertEquals(17, languages.getAdapter().getCount());
		int row = 0;
		while (!((String) languages.getAdapter().getItem(row)).startsWith(code)) row++;
		// `getChildAt(row)` assumes the list is not scrolled and that the row is on screen.
		languages.performItemClick(languages.getChildAt(row), row, 0);
		AppRun.settle(500);
		// Choosing a language finishes the activity so that the app can restart in it.
		assertTrue(index.isFinishing());
		// The stored value is the whole row text, which only starts with the code.
		assertEquals(languages.getAdapter().getItem(row), index.getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("current_locale", ""));
		// The new activity is built from the intent the finishing one started, and the next
		// assertion checks that it reopens on the language page.
		index = Robolectric.buildActivity(IndexActivity.class, shadowOf(index).getNextStartedActivity()).setup().visible().get();
		AppRun.settle(1500);
		assertNotNull(index.findViewById(R.id.lvLangOption));
		return index;
	}

	@Test
	public void languageIsStoredAndRedrawsTheScreensFolderTitlesAndRequests() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = AppRun.home().get();
		// Group 1 child 4 opens the language page.
		MenuTest.menu(index, 1, 4);
		// a language that the folders have no title of: their English ones
		index = language(index, "de");
		menu(index, 0, 0);
		// Under de the folders keep their English titles.
		assertEquals("[My courses, Safety academy, Reading room, Favourites]", MenuTest.rows(index).toString());
		MenuTest.tapRow(index, "Favourites");
		BrowseTest.openCourse(index, "Fire safety basics");
		assertEquals("Compulsory", BrowseTest.text(index.findViewById(R.id.CoursepagerContainer), R.id.category));

		menu(index, 1, 4);
		index = language(index, "zh_TW");
		menu(index, 0, 0);
		assertEquals("[我的課程, 安全學院, 閱讀室, 收藏]", MenuTest.rows(index).toString());
		// String resources switch with the stored language, not only the server's data.
		assertEquals("首頁", index.getString(R.string.index));
		// the next request that carries the language: taking the course out of the favourites
		MenuTest.tapRow(index, "收藏");
		BrowseTest.openCourse(index, "Fire safety basics");
		assertEquals("必修", BrowseTest.text(index.findViewById(R.id.CoursepagerContainer), R.id.category));
		((android.view.View) index.findViewById(900000).getParent()).performClick();
		AppRun.settle(800);
		// Alice's bookmarks on the server are empty once the tapped view's parent is clicked.
		assertTrue(server.members.get("17").bookmarkedCourses.isEmpty());
		// The session of the current token records the language that request carried.
		assertEquals("zh_TW", server.sessions.get(Member.token).lang);
	}
}
