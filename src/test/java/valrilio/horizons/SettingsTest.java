/*
 * Robolectric tests of the settings page's account actions, run against the HorizonsServer test
 * server. Each test logs in as member "17" and reaches settings through settings(). It then drives
 * the page through its views: changePassword() for the password boxes, pick() for the picture.
 * Results are checked three ways: the latest toast, the server's member record, and what the views
 * show afterwards.
 */
package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.HorizonsServer;
import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.PageControl;

/** The settings page's account jobs: password (J08), MangoApps unlink (J09), name (J36), picture (J37), log out (J10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest extends AccountRun {

	/** Alice logged in, on the page the side menu's Settings row opens. */
	static IndexActivity settings() throws Exception {
		// AppRun.home() yields a controller whose get() is the logged-in IndexActivity;
		// MenuTest.menu then opens the side menu's group 1, row 5, which is the Settings row.
		IndexActivity index = AppRun.home().get();
		MenuTest.menu(index, 1, 5);
		return index;
	}

	/** Types the three password boxes and taps Submit. */
	static void changePassword(IndexActivity index, String old, String fresh) throws Exception {
		AccountTest.type(index, R.id.oldpw, old);
		AccountTest.type(index, R.id.newpw1, fresh);
		// Both new-password boxes get the same value, so the two new entries always agree and only
		// the old password decides the outcome.
		AccountTest.type(index, R.id.newpw2, fresh);
		index.findViewById(R.id.submitnewpw).performClick();
		// The wait lets the request reach the server and its reply toast appear before callers
		// read ShadowToast.
		AppRun.settle(1500);
	}

	/** Taps the picture, and picks this file in the picker the cropper stand-in opens. */
	static void pick(IndexActivity index, File file) throws Exception {
		index.findViewById(R.id.changeProfilePic).performClick();
		// The click must have started an activity for a result; if it did not, this is null and
		// reading picker.intent fails the test.
		ShadowActivity.IntentForResult picker = shadowOf(index).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// Answers the picker as a real one would: RESULT_OK, with the file's URI as the data.
		shadowOf(index).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The wait is longer than for the other actions because it covers the upload of the picked
		// file.
		AppRun.settle(2500);
	}

	@Test
	public void passwordChangeChecksOldPassword() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = settings();
		// The wrong old password must be refused before the correct "alice123" is tried, so the
		// server record still holds the old password at that point.
		changePassword(index, "wrong", "alice999");
		assertEquals(index.getString(R.string.incorrect_old_password), ShadowToast.getTextOfLatestToast());
		changePassword(index, "alice123", "alice999");
		assertEquals(index.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
		assertEquals("alice999", server.members.get("17").password);
	}

	@Test
	public void unlinkMangoAppsAfterAFailedPasswordChange() throws Exception {
		HorizonsServer server = AppRun.server();
		// Marks the member as linked on the server, so the settings page offers the unlink button.
		server.members.get("17").mangoappsId = "alice.chan";
		server.members.get("17").mangoAppsLinked = 1;
		IndexActivity index = settings();
		// S17: the unlink sends its own bi/bt, not the failed login's form left behind
		changePassword(index, "wrong", "alice999");
		index.findViewById(R.id.unlink_mango).performClick();
		AppRun.settle(1500);
		assertEquals(index.getString(R.string.unlinkedMangoApps), ShadowToast.getTextOfLatestToast());
		// A successful unlink clears the member's mangoappsId on the server and hides the button.
		assertNull(server.members.get("17").mangoappsId);
		assertEquals(View.GONE, index.findViewById(R.id.unlink_mango).getVisibility());
	}

	@Test
	public void passwordChangeAndUnlinkWithTheServerDown() throws Exception {
		HorizonsServer server = AppRun.server();
		server.members.get("17").mangoAppsLinked = 1;
		IndexActivity index = settings();
		// The server stops after the page has loaded, so both the password change and the unlink
		// fail on the network.
		server.stop();
		// the loading dialog closes with the failure; nothing is unlinked, and the link stays offered
		changePassword(index, "alice123", "alice999");
		// The results are gathered into one string, so a failure shows all four of them at once:
		// dialog showing, toast, later toast, and button shown.
		String seen = ShadowDialog.getLatestDialog().isShowing() + " " + ShadowToast.getTextOfLatestToast();
		index.findViewById(R.id.unlink_mango).performClick();
		AppRun.settle(1500);
		seen += ", " + ShadowToast.getTextOfLatestToast() + " " + index.findViewById(R.id.unlink_mango).isShown();
		assertEquals("false " + index.getString(R.string.change_password_fail) + ", " + index.getString(R.string.network_error_please_retry) + " true", seen);
	}

	@Test
	public void nameChangeShownInSettingsAndMenu() throws Exception {
		HorizonsServer server = AppRun.server();
		IndexActivity index = settings();
		index.findViewById(R.id.changeUserNametv).performClick();
		AppRun.settle(300);
		AppRun.shot(AccountTest.showing(R.id.changeUserName).getWindow(), "change_name.png");
		// With the box still empty, Enter gives the cannot_no_name toast and leaves the dialog
		// open for the typing that follows.
		AccountTest.tap(R.id.enter, 300);
		assertEquals(index.getString(R.string.cannot_no_name), ShadowToast.getTextOfLatestToast());
		AccountTest.type(AccountTest.showing(R.id.changeUserName), R.id.changeUserName, "Alice Wong");
		AccountTest.tap(R.id.enter, 1500);
		assertEquals(index.getString(R.string.change_name_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals("Alice Wong", server.members.get("17").name);
		assertEquals("Alice Wong", ((TextView) index.findViewById(R.id.changeUserNametv)).getText().toString());
		// The side menu is built with the name when the app next starts (a new process starts on home)
		PageControl.setCurrentPage(0);
		ExpandableListView menu = MenuTest.openMenu(AccountTest.home(AppRun.launch()));
		View member = menu.getChildAt(menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
		assertEquals("Alice Wong", ((TextView) member.findViewById(R.id.tvGroupName)).getText().toString());
	}

	@Test
	public void pictureUploadedStoredAndShown() throws Exception {
		AppRun.server();
		IndexActivity index = settings();
		// S27: a refused upload offers a retry and leaves the screen and the picked file as they were
		File text = new File(index.getCacheDir(), "notes.txt");
		// The file holds plain text, not an image, so the upload is refused.
		Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
		View before = index.findViewById(R.id.profileUserPic);
		pick(index, text);
		AccountTest.tap(R.id.confirm_connection_fail, 300);
		assertTrue(text.exists());
		// assertSame proves the picture view was not replaced after the refusal.
		assertSame(before, index.findViewById(R.id.profileUserPic));

		File photo = new File(index.getCacheDir(), "photo.jpg");
		// The bitmap is a solid 64x64 block of #2E7D32, written as a JPEG at quality 95.
		Bitmap green = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.parseColor("#2E7D32"));
		FileOutputStream out = new FileOutputStream(photo);
		green.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		byte[] sent = Files.readAllBytes(photo.toPath());
		pick(index, photo);
		// The bytes the server now serves for member 17's picture must equal the picked file byte
		// for byte.
		assertArrayEquals(sent, new URL(Link.getProfilePicURL("17")).openStream().readAllBytes());
		AppRun.shot(index.getWindow(), "settings_picture.png");
		int shown = ((BitmapDrawable) ((ImageView) index.findViewById(R.id.profileUserPic)).getDrawable()).getBitmap().getPixel(10, 10);
		// JPEG is lossy, so the check allows a summed channel difference under 12; for example,
		// 0x2F7C33 differs by 1+1+1=3 and passes.
		assertTrue(Integer.toHexString(shown), Math.abs(Color.red(shown) - 0x2E) + Math.abs(Color.green(shown) - 0x7D) + Math.abs(Color.blue(shown) - 0x32) < 12);
	}

	@Test
	public void logoutUploadsLogsEndsSessionAndReturnsToLogin() throws Exception {
		HorizonsServer server = AppRun.server();
		long start = System.currentTimeMillis();
		IndexActivity index = settings();
		String token = index.getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("token", "");
		index.findViewById(R.id.logout).performClick();
		AppRun.settle(2000);
		// the settings view logged on the way here reached the server with the session still valid
		boolean uploaded = false;
		for (HorizonsServer.LogEntry e : server.logs) {
			// The |= makes one matching entry anywhere in the server's logs enough.
			uploaded |= e.memberId.equals("17") && e.actionId == Logs.VIEW_PERSONAL_SETTING && e.actionTime >= start;
		}
		assertTrue(uploaded);
		assertFalse(server.sessions.containsKey(token));
		assertEquals("", index.getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("token", ""));
		// Logout starts LoginActivity next and finishes the settings activity.
		assertEquals(LoginActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		assertTrue(index.isFinishing());
	}
}
