package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import standin.HorizonsServer;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.objects.AudioPlayer;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;

/** J16 video, J17 slides, J18 audio: alice opens a course from home (folder, then course) and taps a module's buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StudyTest {

	private HorizonsServer server;
	private IndexActivity index;

	/** Each test: alice logged in from LoginActivity, on home. */
	@Before
	public void home() throws Exception {
		server = AppRun.server();
		index = AppRun.home().get();
	}

	@After
	public void endProcess() {
		// what a new process starts with: the home page, no module open, no audio
		PageControl.setCurrentPage(0);
		Module.isGroupOpen = false;
		AudioPlayer.mediaPlayer = null;
	}

	/** Idles the main looper on a moving clock, so animations and delayed posts (players, audio) run too. */
	static void play(long millis) throws Exception {
		// Idling for a span moves the clock, which a plain settle does not; the settle after it
		// runs what the moved clock posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		AppRun.settle(300);
	}

	/** From home, taps the folders, then the course in the course list: that course's card on the course page. */
	static View course(IndexActivity index, String course, String... folders) throws Exception {
		for (String folder : folders) MenuTest.tapRow(index, folder);
		play(500);
		ListView list = (ListView) index.findViewById(R.id.dragSortListView1);
		// Row 0 is never taken as a course. getChildCount counts only rows on screen, so a course
		// scrolled out of view ends in the AssertionError.
		for (int row = 1; row < list.getChildCount(); row++) {
			if (((TextView) list.getChildAt(row).findViewById(R.id.courseTitle)).getText().toString().equals(course)) {
				list.performItemClick(list.getChildAt(row), row, 0);
				play(500);
				return card(index, course);
			}
		}
		throw new AssertionError(course);
	}

	/** The course page's card that shows this course. */
	static View card(IndexActivity index, String course) {
		ViewPager pager = ((PagerContainer) index.findViewById(R.id.CoursepagerContainer)).getViewPager();
		// Only cards the pager has created are its children, so a card far from the current one is
		// not found.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View card = pager.getChildAt(i);
			if (((TextView) card.findViewById(R.id.CourseTitle)).getText().toString().equals(course)) return card;
		}
		throw new AssertionError(course);
	}

	/** Taps a module's header on the card: the module's row below it, expanded. */
	static View module(View card, int group) throws Exception {
		ExpandableListView list = (ExpandableListView) card.findViewById(R.id.moduleExpandableListView);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		// setSelection scrolls the group onto the screen, because getChildAt reaches only visible
		// rows.
		list.setSelection(flat);
		AppRun.settle(300);
		// Child views are indexed from the first visible row: with the group at flat 5 and the
		// first visible row at 3, the view is child 2.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		AppRun.settle(800);
		// The flat position is worked out again after the expansion, for the group's first child
		// row.
		flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	static void tapVideo(View row) throws Exception {
		row.findViewById(R.id.moduleVideoPlayButton).performClick();
		AppRun.settle(800);
	}

	/** Taps the module's video button: the player the app started, opened; the course page's activity has finished. */
	@SuppressWarnings("unchecked")
	static Activity watch(IndexActivity index, View row, Class<?> kind) throws Exception {
		tapVideo(row);
		Intent next = shadowOf(index).getNextStartedActivity();
		assertEquals(kind.getName(), next.getComponent().getClassName());
		assertTrue(index.isFinishing());
		// The player is built from the intent the app started it with, so it gets exactly the
		// extras the app sent. The cast is unchecked because kind is only a Class<?>.
		Activity player = Robolectric.buildActivity((Class<Activity>) kind, next).setup().visible().get();
		AppRun.settle(300);
		return player;
	}

	/** After the player's end: the finish report was stored and the player went back to the course page, the module marked and open. */
	static IndexActivity back(Activity player, HorizonsServer server, int mid, String course) throws Exception {
		AppRun.settle(800);
		assertTrue(server.members.get("17").viewed.contains(mid));
		assertTrue(player.isFinishing());
		Intent next = shadowOf(player).getNextStartedActivity();
		// The player hands back through a new IndexActivity, built here from the intent the player
		// started.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().visible().get();
		play(500);
		// The reopened page must still point at the module just watched, with it marked viewed and
		// its group open.
		Module module = Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition);
		assertEquals(mid, module.getMid());
		assertEquals(1, module.getViewed());
		ExpandableListView list = (ExpandableListView) card(index, course).findViewById(R.id.moduleExpandableListView);
		assertTrue(list.isGroupExpanded(Module.currentModulePosition));
		return index;
	}

	/** The custom-URL player and the MYSTU player (a VideoView): the link it was handed, prepared, started, then its end. */
	static void custom(Activity player, String link) {
		ShadowVideoView video = shadowOf((android.widget.VideoView) player.findViewById(R.id.video_view));
		assertEquals(link, video.getVideoURIString());
		// The VideoView's listeners are called by hand, as the shadow plays nothing. START after
		// onPrepared shows that the player starts itself once prepared.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.getOnCompletionListener().onCompletion(null);
	}


	@Test
	public void eachVideoKindPlaysInItsOwnPlayerAndReportsItsEnd() throws Exception {
		View card = course(index, "Fire safety basics", "Safety academy", "Compulsory");
		Activity player = watch(index, module(card, 0), YouTubeActivity.class);
		// the user leaves the app for a moment and comes back: the video plays on to its end
		new Instrumentation().callActivityOnPause(player);
		new Instrumentation().callActivityOnResume(player);
		View youtube = ((ViewGroup) player.findViewById(R.id.youtube_player_view)).getChildAt(0);
		assertEquals("YouTube FireSafety1", ((TextView) youtube).getText().toString());
		// The clock moves far enough for the YouTube player to reach its end and send the finish
		// report.
		play(3000);
		index = back(player, server, 1001, "Fire safety basics");
		assertEquals(index.getString(R.string.please_join_exam), ShadowToast.getTextOfLatestToast());

		player = watch(index, module(card(index, "Fire safety basics"), 1), YoukuActivity.class);
		WebView web = (WebView) player.findViewById(R.id.youkuWebview);
		// The closing quote makes the id match whole, not as a prefix of a longer id.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("player.youku.com/embed/XMTAwMjAwMg\""));
		// a link off the video host opens in the browser, not in this WebView with its bridge
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
		// shouldOverrideUrlLoading returning true means the WebView loaded nothing itself; the
		// link went out as an ACTION_VIEW intent instead.
		assertNull(shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.com/", browser.getAction() + " " + browser.getDataString());
		// the Youku page's script reports the end through the cpjs bridge, on the bridge's own thread
		final Object cpjs = shadowOf(web).getJavascriptInterface("cpjs");
		// The bridge object is known only as Object, so sendToAndroid is called by reflection. It
		// runs off the main thread, as a WebView calls a bridge, so the app must post the end back
		// to the main thread itself.
		Thread bridge = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					cpjs.getClass().getMethod("sendToAndroid").invoke(cpjs);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		bridge.start();
		// The join makes sure the call has returned before back() settles the main looper.
		bridge.join();
		index = back(player, server, 1002, "Fire safety basics");

		((PagerContainer) index.findViewById(R.id.CoursepagerContainer)).getViewPager().setCurrentItem(1);
		// The clock moves so the pager's scroll to the second card runs to its end.
		play(500);
		player = watch(index, module(card(index, "First aid"), 0), CustomVideoActivity.class);
		custom(player, server.url() + "resources/video/1003.mp4");
		index = back(player, server, 1003, "First aid");

		BackgroundTest.back(index);
		// Course 105 is not enrolled before; watching one of its modules enrolls it.
		assertFalse(server.members.get("17").enrolledCourses.contains(105));
		// Back from a course of a type A folder: the folder list it was in
		card = course(index, "Working at height", "Elective");
		// The type A folder's course opens straight from "Elective", with no "Safety academy"
		// step.
		player = watch(index, module(card, 1), MYSTUVideoActivity.class);
		custom(player, server.url() + "resources/video/1010.mp4");
		back(player, server, 1010, "Working at height");
		assertTrue(server.members.get("17").enrolledCourses.contains(105));
	}

	@Test
	public void theVideoReplyPicksPlayerOrSaysNotReady() throws Exception {
		View card = course(index, "Working at height", "Safety academy", "Elective");
		// no video and no slides: "null"
		tapVideo(module(card, 2));
		// Module 2 has no video and no slides, so the reply is "null".
		assertEquals(index.getString(R.string.video_is_not_ready), ShadowToast.getTextOfLatestToast());
		// a kind the app has no player for, and no slides
		server.courses.get(105).modules.get(0).video.type = "vimeo";
		// The server's data is read on each tap, so changing the type takes effect without
		// reopening. The toast is cleared so the next read can only be this tap's.
		ShadowToast.reset();
		View row = module(card, 0);
		tapVideo(row);
		assertEquals(index.getString(R.string.video_is_not_ready), ShadowToast.getTextOfLatestToast());
		// Nothing is left behind: the spinner is closed, no player is started, and the course page
		// does not finish.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(index).getNextStartedActivity());
		assertFalse(index.isFinishing());

		// a failed reply offers a retry, which then opens the player
		server.courses.get(105).modules.get(0).video.type = "youtube";
		String token = index.getSharedPreferences("ValriLio", 0).getString("token", "");
		// Removing the session makes the server refuse the reply. The same session goes back
		// later, so the retry sends the unchanged token.
		HorizonsServer.Session session = server.sessions.remove(token);
		tapVideo(row);
		Dialog retry = ShadowDialog.getLatestDialog();
		assertNotNull(retry.findViewById(R.id.reconnect));
		assertNull(shadowOf(index).getNextStartedActivity());
		server.sessions.put(token, session);
		retry.findViewById(R.id.reconnect).performClick();
		AppRun.settle(800);
		assertEquals(YouTubeActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void slidesShowTheModulePicturesPaged() throws Exception {
		// a course of a folder at home's level: Back twice from its slides is home again
		View card = course(index, "Company handbook", "Reading room");
		// Tapping the video button of a module with slides opens the slide page, not a player.
		tapVideo(module(card, 0));
		play(500);
		assertEquals("Chapter 1: Values", ((TextView) index.findViewById(R.id.moduleImageTitle)).getText().toString());
		TextView count = (TextView) index.findViewById(R.id.moduleImageCount);
		assertEquals("1 / 2", count.getText().toString());
		ViewPager pager = (ViewPager) index.findViewById(R.id.moduleImagePager);
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		play(500);
		assertEquals("2 / 2", count.getText().toString());
		for (int i = 0; i < pager.getChildCount(); i++) {
			Bitmap slide = ((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap();
			// server.pictures holds each slide's colour as "#RRGGBB". The pixel is masked to drop
			// alpha and formatted to match, so 0xFF2E7D32 gives "#2E7D32". Slides are numbered
			// from 1.
			assertTrue(server.pictures.get("resources/module/1007-" + (i + 1) + ".png").equalsIgnoreCase(String.format("#%06X", slide.getPixel(1, 1) & 0xFFFFFF)));
		}

		BackgroundTest.back(index);
		// The first Back leaves the slides for the course page, which still shows this course's
		// card.
		assertEquals(3, PageControl.getCurrentPage());
		card(index, "Company handbook");
		BackgroundTest.back(index);
		assertEquals(0, PageControl.getCurrentPage());
		assertEquals("[My courses, Safety academy, Reading room, Favourites]", MenuTest.rows(index).toString());
	}

	@Test
	public void audioDownloadsPlaysPausesAndReportsItsEnd() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every clip reports 1000 ms, so play(1000) from any later point reaches the end.
				return new ShadowMediaPlayer.MediaInfo(1000, 0); // the length of the server's clips
			}
		});
		View card = course(index, "Customer care", "Safety academy", "Elective");
		View row = module(card, 0);
		View play = row.findViewById(R.id.module_audio_play), pause = row.findViewById(R.id.module_audio_pause);
		View video = row.findViewById(R.id.moduleVideoPlayButton);
		play.performClick();
		AppRun.settle(1000);
		byte[] file = Files.readAllBytes(new File(Link.cacheFile, "audio/1005.wav").toPath());
		// The downloaded file must start with the WAV "RIFF" header; a saved error page would not.
		assertEquals("RIFF", new String(file, 0, 4));
		assertTrue(AudioPlayer.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, pause.getVisibility());
		// The video button is disabled while audio plays, so the two never play together.
		assertFalse(video.isEnabled());

		pause.performClick();
		// The pause comes some 400 ms in, so the resumed position is above 0.
		play(400);
		assertFalse(AudioPlayer.mediaPlayer.isPlaying());
		assertTrue(video.isEnabled());
		play.performClick();
		assertTrue(AudioPlayer.mediaPlayer.isPlaying());
		// it goes on from where it was paused, not from the start
		assertTrue(AudioPlayer.mediaPlayer.getCurrentPosition() > 0);
		assertFalse(video.isEnabled());
		assertFalse(server.members.get("17").viewed.contains(1005));

		// At most 1000 ms remain after the resume, so this runs the clip to its end and its finish
		// report.
		play(1000);
		AppRun.settle(500);
		assertTrue(server.members.get("17").viewed.contains(1005));
		// The player is let go at the end, so the next play builds a new one.
		assertNull(AudioPlayer.mediaPlayer);
		assertEquals(1, Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(0).getViewed());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());
		// S16: the row that played gets its video button back
		assertTrue(video.isEnabled());

		// a drag of the page that stays on it stops the audio; pause then just shows play again
		play.performClick();
		// The fake drag starts and ends with no move, so the page stays where it was.
		AppRun.settle(1000);
		ViewPager pager = ((PagerContainer) index.findViewById(R.id.CoursepagerContainer)).getViewPager();
		pager.beginFakeDrag();
		pager.endFakeDrag();
		play(500);
		assertNull(AudioPlayer.mediaPlayer);
		pause.performClick();
		assertEquals(View.VISIBLE, play.getVisibility());
		assertTrue(video.isEnabled());

		// paused here, then home by the side menu and another course, whose module opens where this one was:
		// its play starts its own audio, not the paused one
		play.performClick();
		// The paused player is kept so that its identity can be checked against the next course's
		// player.
		AppRun.settle(1000);
		pause.performClick();
		MediaPlayer paused = AudioPlayer.mediaPlayer;
		// The other course gets the same clip, so only the player object, not the file, tells the
		// two apart.
		server.courses.get(102).modules.get(0).audio = "1005.wav";
		card.findViewById(R.id.leftmenuimage).performClick();
		AppRun.settle(300);
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		menu.performItemClick(menu.getChildAt(flat - menu.getFirstVisiblePosition()), flat, 0);
		AppRun.settle(1500);
		ExpandableListView modules = (ExpandableListView) course(index, "First aid", "Safety academy", "Compulsory").findViewById(R.id.moduleExpandableListView);
		assertTrue(modules.isGroupExpanded(0));
		// With group 0 expanded at flat 0, its first child is flat 1.
		modules.getChildAt(1 - modules.getFirstVisiblePosition()).findViewById(R.id.module_audio_play).performClick();
		AppRun.settle(1000);
		assertNotSame(paused, AudioPlayer.mediaPlayer);
		assertTrue(AudioPlayer.mediaPlayer.isPlaying());
	}

	@Test
	public void finishReportIsRetriedFromPlayerAndReadingCourseMarksModuleRead() throws Exception {
		View card = course(index, "Company handbook", "Reading room");
		View row = module(card, 1);
		Activity player = watch(index, row, YouTubeActivity.class);
		// The module's score is already set on both the server and the device when the player
		// opens, before any finish report.
		assertEquals(6.0, server.members.get("17").scores.get(1008), 0);
		assertEquals(6.0, Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(1).getModuleScore(), 0);

		// a rejected report keeps the player open; its first Back sends it again
		String token = index.getSharedPreferences("ValriLio", 0).getString("token", "");
		// Without the session, the end-of-video report is refused and the player stays open.
		HorizonsServer.Session session = server.sessions.remove(token);
		ShadowToast.reset();
		play(3000);
		AppRun.settle(800);
		assertFalse(player.isFinishing());
		assertFalse(server.members.get("17").viewed.contains(1008));
		server.sessions.put(token, session);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back after a refusal resends the report and consumes the key.
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		index = back(player, server, 1008, "Company handbook");
		// a reading course asks for no exam
		assertNull(ShadowToast.getTextOfLatestToast());
		// a later Back is left to the default handling
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, back));
	}

	/** The report that Back sent lost with the server down, the retry dialog put away: the next Back leaves the player. */
	@Test
	public void backLeavesTheYouTubePlayerAfterALostReport() throws Exception {
		Activity player = watch(index, module(course(index, "Fire safety basics", "Safety academy", "Compulsory"), 0), YouTubeActivity.class);
		server.stop();
		// With the server down, Back sends the report and the send fails, so the retry dialog
		// opens.
		pressBack(player);
		Dialog retry = ShadowDialog.getLatestDialog();
		assertTrue(retry.isShowing());
		retry.findViewById(R.id.confirm_connection_fail).performClick();
		AppRun.settle(300);
		assertFalse(retry.isShowing());
		assertFalse(player.isFinishing());
		pressBack(player);
		assertTrue(player.isFinishing());
	}

	/** The report that Back sent refused, the session having ended: the spinner goes and the next Back leaves the player. */
	@Test
	public void backLeavesTheYouTubePlayerAfterARefusedReport() throws Exception {
		Activity player = watch(index, module(course(index, "Fire safety basics", "Safety academy", "Compulsory"), 0), YouTubeActivity.class);
		// With no sessions left, the server refuses the report instead of failing to answer.
		server.sessions.clear();
		pressBack(player);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		pressBack(player);
		assertTrue(player.isFinishing());
	}

	/** Back pressed and let go, through the activity's key dispatch. */
	static void pressBack(Activity activity) throws Exception {
		// Both the key down and the key up are sent, so Back's handling runs whichever half it
		// acts on.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppRun.settle(800);
	}
}
