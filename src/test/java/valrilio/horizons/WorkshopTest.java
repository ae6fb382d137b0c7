package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.HorizonsServer;
import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;

/** J29 workshop by code, J30 workshop exam: alice's Workshops menu row, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WorkshopTest {

	@After
	public void endProcess() {
		// The same statics as the exam tests are reset, so this uses ExamTest's reset.
		new ExamTest().endProcess();
	}

	/** The Workshops menu row, then the workshop's row: the code dialog. */
	static Dialog codeDialog(IndexActivity index) throws Exception {
		MenuTest.menu(index, 1, 3);
		assertEquals("[Fire drill workshop]", MenuTest.rows(index).toString());
		((ListView) index.findViewById(R.id.indexListView)).getChildAt(1).performClick();
		// The click opens the code dialog, read here as the latest dialog.
		return ShadowDialog.getLatestDialog();
	}

	/** Types the code into the dialog and sends it. */
	static void enter(Dialog code, String text) throws Exception {
		((EditText) code.findViewById(R.id.workshop_verify_text)).setText(text);
		code.findViewById(R.id.submitverifycode).performClick();
		AppRun.settle(1000);
	}

	/** The exam page of question n (from 1). */
	static View question(IndexActivity index, int n) {
		// The pager is the container's first child. It holds only the pages built so far, so a
		// question not yet built gives null.
		ViewGroup pager = (ViewGroup) ((ViewGroup) index.findViewById(R.id.pager_container)).getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The dot and space keep question 1 from matching question 10.
			if (ExamTest.text(pager.getChildAt(i), R.id.WsExamQuestion).startsWith(n + ". ")) return pager.getChildAt(i);
		}
		return null;
	}

	@Test
	public void wrongCodeIsRefusedAndRightOneOpensTheWorkshop() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = AppRun.home().get();
		Dialog code = codeDialog(index);
		enter(code, "DRILL2");
		assertEquals("The workshop code is not right.", ShadowToast.getTextOfLatestToast());
		assertTrue(code.isShowing());
		// A wrong code leaves the dialog open and the page unchanged.
		assertEquals(0, PageControl.getCurrentPage());

		// a workshop with no questions yet: the spinner closes and the code dialog stays
		List<HorizonsServer.Question> questions = server.workshops.get(301).questions;
		// The list is swapped out and put back afterwards, since later steps in this test need the
		// questions.
		server.workshops.get(301).questions = new ArrayList<HorizonsServer.Question>();
		enter(code, "DRILL1");
		assertFalse(AccountTest.spinning());
		assertTrue(code.isShowing());
		assertEquals(0, PageControl.getCurrentPage());
		server.workshops.get(301).questions = questions;

		// S2: a failed reply offers Reconnect, which sends the code again
		String right = server.workshops.get(301).code;
		// A null code makes the server's reply to the check fail, not simply refuse.
		server.workshops.get(301).code = null;
		enter(code, "DRILL1");
		Dialog failed = ShadowDialog.getLatestDialog();
		// The failure dialog must be made on the main looper, though the reply arrives on another
		// thread.
		assertSame(Looper.getMainLooper(), failed.getWindow().getDecorView().getHandler().getLooper());
		server.workshops.get(301).code = right;
		failed.findViewById(R.id.reconnect).performClick();
		AppRun.settle(1500);
		assertEquals(17, PageControl.getCurrentPage());
		assertFalse(code.isShowing());
		assertEquals("Fire drill workshop", ExamTest.text(index.getWindow().getDecorView(), R.id.ws_title));
		// The intro page's URL carries the workshop id, the member's id as bi, the token as bt,
		// and the language.
		assertEquals(Link.workshopintroUrl + "?wid=301&bi=17&bt=" + Member.token + "&lang=en_US",
				shadowOf((WebView) index.findViewById(R.id.ws_detail)).getLastLoadedUrl());
	}

	@Test
	public void workshopExamIsScoredAndItsTimerStopsWhenLeft() throws Exception {
		HorizonsServer server = AppRun.server();
		HorizonsServer.Workshop drill = server.workshops.get(301);
		IndexActivity index = AppRun.home().get();
		enter(codeDialog(index), "DRILL1");
		index.findViewById(R.id.ws_start).performClick();
		AppRun.settle(1000);
		assertEquals(19, PageControl.getCurrentPage());
		// The server records the attempt as started, and the submit clears it again.
		assertTrue(drill.started.contains("17"));
		TextView time = (TextView) index.findViewById(R.id.WsTimeCount);
		assertTrue(time.getText().toString().endsWith(index.getString(R.string.sec)));

		question(index, 1).findViewById(R.id.WsExamButton1).performClick();
		question(index, 2).findViewById(R.id.WsExamButton2).performClick();
		AppRun.settle(300);
		View summary = ExamTest.dialog();
		assertEquals(index.getString(R.string.you_have_finished_all_question), ExamTest.text(summary, R.id.WsSubmitWarning));
		summary.findViewById(R.id.submitWsExam).performClick();
		AppRun.settle(1000);
		// the car park is right, "Nobody" is not
		assertEquals("1/2", ExamTest.text(ExamTest.dialog(), R.id.wsExamResult));
		assertEquals(Integer.valueOf(1), drill.scores.get("17"));
		assertFalse(drill.started.contains("17"));
		ShadowDialog.getLatestDialog().findViewById(R.id.backtoCourse).performClick();
		AppRun.settle(1000);

		// S6: Back out of a second attempt; the timer stops with the page
		enter(codeDialog(index), "DRILL1");
		index.findViewById(R.id.ws_start).performClick();
		AppRun.settle(1000);
		time = (TextView) index.findViewById(R.id.WsTimeCount);
		BackgroundTest.back(index);
		ShadowDialog.getLatestDialog().findViewById(R.id.ws_back).performClick();
		AppRun.settle(300);
		// The time is read after leaving and again 500 ms later; a timer still running would have
		// changed it.
		String left = time.getText().toString();
		AppRun.settle(500);
		assertEquals(left, time.getText().toString());
		assertEquals(0, PageControl.getCurrentPage());

		// S7: a workshop taken once may not be started again; the refusal closes the spinner
		drill.allowRetake = 0;
		// Starts are cleared, so only allowRetake can cause the refusal.
		drill.started.clear();
		enter(codeDialog(index), "DRILL1");
		index.findViewById(R.id.ws_start).performClick();
		AppRun.settle(1000);
		// The refusal shows the generic network toast and leaves the intro page open.
		assertEquals(index.getString(R.string.network_error_please_retry), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(17, PageControl.getCurrentPage());
	}

	@Test
	public void failedStartAndSubmitOfferARetryAndARefusalSaysWhy() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = AppRun.home().get();
		enter(codeDialog(index), "DRILL1");
		// the server is down: the start offers a retry and no toast besides; the retry starts the exam
		ShadowToast.reset();
		// The toast is cleared so that null below means the failed start showed no toast.
		server.stop();
		index.findViewById(R.id.ws_start).performClick();
		AppRun.settle(1000);
		Dialog retry = ShadowDialog.getLatestDialog();
		assertTrue(retry.isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
		server.listen();
		retry.findViewById(R.id.reconnect).performClick();
		AppRun.settle(1000);
		assertEquals(19, PageControl.getCurrentPage());

		// a failed submit of one answer of two leaves the second unanswered
		question(index, 1).findViewById(R.id.WsExamButton1).performClick();
		// Question 1 is answered, then the submit fails with the server down.
		server.stop();
		index.findViewById(R.id.wsExamSubmitButton).performClick();
		ExamTest.dialog().findViewById(R.id.submitWsExam).performClick();
		AppRun.settle(1000);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_connection_fail).performClick();
		server.listen();
		index.findViewById(R.id.wsExamSubmitButton).performClick();
		View summary = ExamTest.dialog();
		View second = ((ViewGroup) summary.findViewById(R.id.examQuestionll)).getChildAt(1);
		// The failed submit recorded nothing, so question 2 still shows as not finished.
		assertEquals(index.getString(R.string.not_finished), ExamTest.text(second, R.id.isFinished));

		// the server refuses an attempt it has not started: its reason, then home
		server.workshops.get(301).started.clear();
		// With starts cleared, the server refuses the submit and sends its reason, which is shown
		// in a dialog.
		summary.findViewById(R.id.submitWsExam).performClick();
		AppRun.settle(1000);
		View refused = ExamTest.dialog();
		assertEquals("This workshop exam was not started.", ExamTest.text(refused, R.id.ws_back_dialog_content));
		refused.findViewById(R.id.ws_back).performClick();
		AppRun.settle(1000);
		assertEquals(0, PageControl.getCurrentPage());
	}
}
