/*
 * Walks IndexActivity under Robolectric from home to a course page and into a module exam, answers
 * through the exam buttons and reads the feedback dialogs. It also checks the HorizonsServer
 * member record that the app changes: the exam in progress, which answers were right, and the best
 * score per module. The helpers have to run in order: coursePage sets Course.currentCoursePage,
 * startExam finds the card for that course and opens page 4, and answer taps a button on that
 * page. Every step is followed by AppRun.settle before its effect is asserted. The @After hook
 * puts back static fields in PageControl, Folder, Course and Module that the tests change.
 */
package valrilio.horizons;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import standin.HorizonsServer;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;

/** J27 module exam, J28 quitting it: alice on a course page reached from home, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExamTest {

	/** A new process opens home with no course, exam or workshop state; here app statics outlive a test. */
	@After
	public void endProcess() {
		// Each value here is what a fresh home screen starts from; a leftover currentCoursePage,
		// for example, would make the next startExam look for a different course card.
		PageControl.setCurrentPage(0);
		Folder.isIndex = true;
		Folder.isWorkshop = false;
		Folder.folderType = "";
		Course.currentCoursePage = 0;
		Module.currentModulePosition = 0;
		Module.isGroupOpen = false;
	}

	/** Home, Safety academy, Compulsory, then the course's row in the course list. */
	static void coursePage(IndexActivity index, String course) throws Exception {
		MenuTest.tapRow(index, "Safety academy");
		MenuTest.tapRow(index, "Compulsory");
		// Only rows already laid out are searched, so the course must be on screen; if no title
		// matches, nothing is clicked and the page-3 assertion fails.
		ListView courses = (ListView) index.findViewById(R.id.dragSortListView1);
		for (int i = 1; i < courses.getChildCount(); i++) {
			if (((TextView) courses.getChildAt(i).findViewById(R.id.courseTitle)).getText().toString().equals(course)) {
				// There is no break, so every row with this title is clicked.
				courses.performItemClick(courses.getChildAt(i), i, 0);
			}
		}
		AppRun.settle(1500);
		assertEquals(3, PageControl.getCurrentPage());
	}

	/** Opens the module's row on the course card showing (unless open) and taps its exam button. */
	static void startExam(IndexActivity index, int module) throws Exception {
		ExpandableListView modules = null;
		// The container's first child holds the course cards; each card is checked and the last
		// one whose title matches the current course's name supplies the module list; with no
		// match, modules stays null and the next use throws NullPointerException.
		ViewGroup pager = (ViewGroup) index.findViewById(R.id.CoursepagerContainer);
		pager = (ViewGroup) pager.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View card = pager.getChildAt(i);
			String title = ((TextView) card.findViewById(R.id.CourseTitle)).getText().toString();
			if (title.equals(Course.courseListArray.get(Course.currentCoursePage).getName())) modules = (ExpandableListView) card.findViewById(R.id.moduleExpandableListView);
		}
		// getChildAt(flat) treats the flat position as a child index, which holds only while the
		// list is not scrolled; for module 0 the group row is child 0 and its detail row is child
		// 1.
		int flat = modules.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(module));
		// Tapping an expanded group would collapse it, so the row is tapped only when it is
		// closed.
		if (!modules.isGroupExpanded(module)) modules.performItemClick(modules.getChildAt(flat), flat, 0);
		AppRun.settle(800);
		// The detail row with the exam button is the group's first child row, right below the
		// group row at flat + 1.
		View exam = modules.getChildAt(flat + 1).findViewById(R.id.module_exam);
		assertEquals(View.VISIBLE, exam.getVisibility());
		exam.performClick();
		AppRun.settle(1000);
		assertEquals(4, PageControl.getCurrentPage());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The dialog shown last. */
	static View dialog() {
		// Whatever dialog was shown most recently is read, so callers settle first to let the
		// expected dialog appear.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Taps the answer button and returns the feedback dialog the server's judgement fills. */
	static View answer(IndexActivity index, int button) throws Exception {
		// With the server down, the dialog returned is the retry dialog rather than a result, as
		// the third test relies on.
		index.findViewById(button).performClick();
		AppRun.settle(600);
		return dialog();
	}

	@Test
	public void examAsksInTurnScoresOnServerAndCountsDownEveryFirstQuestion() throws Exception {
		HorizonsServer server = AppRun.server();
		HorizonsServer.Member alice = server.members.get("17");
		// Sets a best score of 1.0 for module 1001 so the exam's 2 can be seen replacing a lower
		// score.
		alice.scores.put(1001, 1.0);
		IndexActivity index = AppRun.home().get();
		View screen = index.getWindow().getDecorView();
		coursePage(index, "Fire safety basics");
		startExam(index, 0);
		AppRun.settle(1000);
		assertEquals("1. Which extinguisher suits an electrical fire?", text(screen, R.id.ExamQuestion));
		assertEquals("CO2", text(screen, R.id.ExamButton2));
		assertEquals(View.GONE, index.findViewById(R.id.ExamButton4).getVisibility());
		// A progress above zero on the first question shows that its countdown has started.
		assertTrue(((ProgressBar) index.findViewById(R.id.ProgressGreen)).getProgress() > 0);
		// The server has an exam open for module 1001 and has recorded question 501 as shown.
		assertEquals(1001, alice.exam.mid);
		assertTrue(alice.exam.shown.containsKey(501));

		View result = answer(index, R.id.ExamButton2);
		assertEquals("Correct!", text(result, R.id.resultWord));
		assertEquals("1/2", text(result, R.id.examResultScore));
		assertEquals("CO2 does not conduct electricity.", text(result, R.id.explanationDetail));
		result.findViewById(R.id.exitDialog).performClick();
		AppRun.settle(300);
		assertEquals("2. What does the P in PASS stand for?", text(screen, R.id.ExamQuestion));
		result = answer(index, R.id.ExamButton2);
		assertEquals("Not quite. The answer is: Pull", text(result, R.id.resultWord));
		assertEquals(View.VISIBLE, index.findViewById(R.id.correctOrNot1).getVisibility());
		// After the last question the dialog's button reads submit, and closing it ends the exam.
		assertEquals(index.getString(R.string.submit), text(result, R.id.retakeOrNext));
		result.findViewById(R.id.exitDialog).performClick();
		AppRun.settle(1500);
		// 1 of 2 right: 5 x 1 / 2 = 2, below 3, so the same course page again
		assertEquals(Double.valueOf(2), alice.scores.get(1001));
		assertNull(alice.exam);
		assertEquals(3, PageControl.getCurrentPage());
		// The module list the app holds shows the same score the server stored, as an int.
		assertEquals(2, (int) Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(0).getModuleScore());

		// S5: the second exam counts down its first question too; left alone it times out as wrong
		startExam(index, 0);
		AppRun.settle(1000);
		assertTrue(((ProgressBar) index.findViewById(R.id.ProgressGreen)).getProgress() > 0);
		// No answer is given; waiting past the question's time lets it expire, and question 501 is
		// then scored as wrong on the server.
		AppRun.settle(30000);
		result = dialog();
		assertEquals("Time is up. The answer is: CO2", text(result, R.id.resultWord));
		assertEquals("0/2", text(result, R.id.examResultScore));
		assertEquals(Boolean.FALSE, alice.exam.right.get(501));
		result.findViewById(R.id.exitDialog).performClick();
		AppRun.settle(300);
		// "CO2" is wrong for question 2, so this exam ends with none right.
		answer(index, R.id.ExamButton2).findViewById(R.id.exitDialog).performClick();
		AppRun.settle(1500);
		// none right: 0, and the best score stays
		assertEquals(Double.valueOf(2), alice.scores.get(1001));
	}

	@Test
	public void backDuringExamOffersToQuitAndQuittingSendsRetake() throws Exception {
		HorizonsServer server = AppRun.server();
		HorizonsServer.Member alice = server.members.get("17");
		IndexActivity index = AppRun.home().get();
		View screen = index.getWindow().getDecorView();
		coursePage(index, "Fire safety basics");
		startExam(index, 0);
		// Back during the exam opens the quit dialog; cancelling dismisses it and the exam goes on
		// to question 2.
		BackgroundTest.back(index);
		Dialog quit = ShadowDialog.getLatestDialog();
		quit.findViewById(R.id.exam_back_cancel).performClick();
		assertFalse(quit.isShowing());
		answer(index, R.id.ExamButton2).findViewById(R.id.exitDialog).performClick();
		AppRun.settle(300);
		assertEquals("2. What does the P in PASS stand for?", text(index.getWindow().getDecorView(), R.id.ExamQuestion));
		assertEquals(Boolean.TRUE, alice.exam.right.get(501));

		BackgroundTest.back(index);
		// Stopping the server before confirming makes the quit request fail, which brings up a
		// retry dialog.
		server.stop();
		ShadowDialog.getLatestDialog().findViewById(R.id.exam_back_confirm).performClick();
		AppRun.settle(1500);
		// the failed quit's retry dialog is made on the main thread; Reconnect sends it again
		Dialog retry = ShadowDialog.getLatestDialog();
		assertSame(Looper.getMainLooper(), retry.getWindow().getDecorView().getHandler().getLooper());
		server.listen();
		retry.findViewById(R.id.reconnect).performClick();
		AppRun.settle(1500);
		// After Reconnect the exam record is gone and the app is back on the course page with a
		// CourseFragment as content.
		assertNull(alice.exam);
		assertEquals(Double.valueOf(5), alice.scores.get(1001));
		assertEquals(3, PageControl.getCurrentPage());
		assertTrue(index.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CourseFragment);
	}

	@Test
	public void anAnswerTheServerDidNotGetIsSentAgainNotJudgedAsTheLastOne() throws Exception {
		HorizonsServer server = AppRun.server();
		HorizonsServer.Member alice = server.members.get("17");
		IndexActivity index = AppRun.home().get();
		coursePage(index, "Fire safety basics");
		startExam(index, 0);
		// The first answer gets through while the server is up.
		answer(index, R.id.ExamButton2).findViewById(R.id.exitDialog).performClick();
		AppRun.settle(300);
		// the server is down: a retry, not the first answer's "Correct!"; the retry has it judged
		server.stop();
		// With the server down, answer returns the retry dialog, identified by its reconnect
		// button, and not the first answer's "Correct!" dialog.
		View retry = answer(index, R.id.ExamButton2);
		assertNotNull(retry.findViewById(R.id.reconnect));
		server.listen();
		retry.findViewById(R.id.reconnect).performClick();
		AppRun.settle(600);
		// After Reconnect the second answer is judged: "CO2" is wrong for question 502, so the
		// score stays 1/2.
		assertEquals("Not quite. The answer is: Pull", text(dialog(), R.id.resultWord));
		assertEquals("1/2", text(dialog(), R.id.examResultScore));
		assertEquals(Boolean.FALSE, alice.exam.right.get(502));
	}
}
