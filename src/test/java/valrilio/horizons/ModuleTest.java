package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		new BrowseTest().endProcess();
	}

	/** Opens a course of My courses, expands its first module and long-presses its text: the fan of buttons. */
	static IndexActivity module(String course) throws Exception {
		IndexActivity index = BrowseTest.course("My courses", course);
		ExpandableListView modules = (ExpandableListView) index.findViewById(R.id.moduleExpandableListView);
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
		ListView l = (ListView) index.findViewById(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < l.getChildCount(); i++) {
			String row = "";
			for (int id : ids) {
				row += (row.isEmpty() ? "" : "|") + BrowseTest.text(l.getChildAt(i), id);
			}
			rows.add(row);
		}
		return rows;
	}

	@Test
	public void productsOfAModuleOrTheirAbsence() throws Exception {
		AppRun.server();
		IndexActivity index = module("Fire safety basics");
		fan(index, 1);
		assertEquals("[Foam extinguisher|A 6 litre foam extinguisher.]", rows(index, R.id.productList, R.id.productName, R.id.productDetail).toString());
		BrowseTest.menuButton(index, index.findViewById(R.id.leftmenu_call));
		BackgroundTest.back(index);
		// a module without products says so
		ExpandableListView modules = (ExpandableListView) index.findViewById(R.id.moduleExpandableListView);
		int flat = modules.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
		modules.performItemClick(modules.getChildAt(flat), flat, 0);
		AppRun.settle(500);
		index.findViewById(R.id.moduleDetail).performLongClick();
		fan(index, 1);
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
		List<String> shown = rows(index, R.id.commentList, R.id.person, R.id.comment, R.id.ago);
		assertEquals(3, shown.size());
		assertEquals("Alice Chan|Worth a second look|" + index.getString(R.string.now), shown.get(0));
		assertEquals("17", server.comments.get(2).memberId);
		assertEquals(1001, server.comments.get(2).mid);

		// an empty comment is sent as it is, as the code has no check for it
		index.findViewById(R.id.leaveComment).performClick();
		AppRun.settle(500);
		index.findViewById(R.id.leaveCommentButton).performClick();
		AppRun.settle(1500);
		assertEquals("", server.comments.get(3).comment);
		assertEquals(4, ((ListView) index.findViewById(R.id.commentList)).getChildCount());
	}

	@Test
	public void shareByMailStartsTheChooserWithTheModule() throws Exception {
		AppRun.server();
		IndexActivity index = module("Fire safety basics");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		fan(index, 3);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Alice Chan "));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains("Extinguishers") && text.contains("Which extinguisher for which fire."));
	}
}
