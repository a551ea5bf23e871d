package cz.galrirex.aloisnebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import cz.galrirex.security.GalrirexSecurity;

import java.io.DataInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	ActivityController<MainActivity> controller;
	MainActivity a;

	@Before
	public void launch() throws Exception {
		controller = TestApp.launch();
		a = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	int rootPage() {
		// As the asserts below read it, the root flipper shows 1 on the video choice and 2 while a
		// video plays.
		return ((ViewFlipper) a.findViewById(R.id.root_viewflipper)).getDisplayedChild();
	}

	ImageView thumbnail() {
		return a.findViewById(R.id.videoThumbnailView);
	}

	void back() {
		// Sends only a key-down, then runs what it posted, such as a confirmation dialog.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void videoSelectPlayAndClose() throws Exception {
		assertEquals(R.drawable.videothumb0, shadowOf(thumbnail().getDrawable()).getCreatedFromResId());
		// The first press only selects: the thumbnail changes and nothing plays. Pressing the same
		// button again plays.
		a.video1ButtonPressed(null);
		assertEquals(R.drawable.videothumb1, shadowOf(thumbnail().getDrawable()).getCreatedFromResId());
		assertEquals(1, rootPage());
		a.video1ButtonPressed(null);
		assertEquals(2, rootPage());
		VideoView video = a.findViewById(R.id.videoView);
		// This button plays raw/video2, and the second button, below, plays raw/video1.
		assertEquals("android.resource://cz.galrirex.aloisnebel/raw/video2", shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		// The options menu is refused while a video plays.
		assertFalse(a.onPrepareOptionsMenu(null));
		back();
		assertEquals(1, rootPage());
		// Back ends playback, removes the video view and returns to the choice.
		assertNull(a.findViewById(R.id.videoView));

		a.video2ButtonPressed(null);
		assertEquals(R.drawable.videothumb0, shadowOf(thumbnail().getDrawable()).getCreatedFromResId());
		a.video2ButtonPressed(null);
		assertEquals("android.resource://cz.galrirex.aloisnebel/raw/video1",
				shadowOf((VideoView) a.findViewById(R.id.videoView)).getVideoURIString());
		// The full-screen button also returns to the choice.
		a.videoFullScreenButtonPressed(null);
		assertEquals(1, rootPage());
	}

	@Test
	public void onlyAThumbnailTapUnder200msPlays() throws Exception {
		// Advancing the shared TestApp.clock gives this gesture later event times than any earlier
		// one.
		long down = TestApp.clock += 1000;
		TestApp.touch(thumbnail(), MotionEvent.ACTION_DOWN, down, down, 10, 10);
		// A press held for 200 ms does not play; only the quicker tap below does.
		TestApp.touch(thumbnail(), MotionEvent.ACTION_UP, down, down + 200, 10, 10);
		assertEquals(1, rootPage());
		TestApp.tap(thumbnail(), 10, 10);
		assertEquals(2, rootPage());
	}

	@Test
	public void infoLinksOpenTheBrowser() throws Exception {
		a.infoButtonPressed(null);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
		String[] links = { "http://www.comic-site.example", "http://www.comic-site-intl.example", "http://www.publisher.example" };
		int[] views = { R.id.textView1, R.id.textView2, R.id.textView3 };
		for (int i = 0; i < 3; i++) {
			info.findViewById(views[i]).performClick();
			Intent browser = shadowOf(info).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(links[i], browser.getDataString());
		}
	}

	@Test
	public void facebookSharesTheComicsAddress() {
		a.facebookButtonPressed(null);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Uri.encode in ShareManager turns the address's ":" and "/" into %3A and %2F.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fwww.comic-site.example", browser.getDataString());
	}

	@Test
	public void leaveAsksThenNoKeepsAndYesStopsTheDownloadAndFinishes() {
		// The first back asks to leave, and No keeps the activity running.
		back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(a.isFinishing());
		// With an agent in the field, Yes also aborts it and clears the field before finishing.
		DownloadAgent agent = new DownloadAgent(a, false, 0);
		a.downloadAgent = agent;
		back();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.exit_app_confirmation), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(agent.isAbortDownload());
		assertNull(a.downloadAgent);
		assertTrue(a.isFinishing());
	}

	@Test
	public void readingPositionAndSaltKeptAcrossARestart() throws Exception {
		// A copy, so the comparison after the restart does not rest on the same array.
		byte[] salt = a.settingsManager.getObfuscationSalt().clone();
		a.previewComicsPressed(null);
		// Child 2 is the preview of page index 1, so the comic is left at 2/5 and reopens there
		// after the restart.
		LinearLayout panel = a.findViewById(R.id.page_preview_panel);
		((LinearLayout) panel.getChildAt(2)).getChildAt(0).performClick();
		controller.pause().stop().destroy();

		controller = TestApp.launch();
		a = controller.get();
		assertArrayEquals(salt, a.settingsManager.getObfuscationSalt());
		a.previewComicsPressed(null);
		assertEquals("2/5", ((TextView) a.findViewById(R.id.textview_comix_page)).getText().toString());
	}

	@Test
	public void settingsFileLayout() throws Exception {
		SettingsManager.setLastComixPage(0, 4);
		a.settingsManager.saveSettings();
		// The settings file "0" holds the last page as an unsigned short, followed by the 20-byte
		// salt and nothing else: 22 bytes in all.
		DataInputStream in = new DataInputStream(a.openFileInput("0"));
		assertEquals(4, in.readUnsignedShort());
		byte[] salt = new byte[20];
		in.readFully(salt);
		assertEquals(-1, in.read());
		in.close();
		assertArrayEquals(a.settingsManager.getObfuscationSalt(), salt);

		FileOutputStream out = a.openFileOutput("0", 0);
		// In this short file page 3 is still read, but three salt bytes are too few, so a 20-byte
		// salt that does not start with them is used.
		out.write(new byte[] { 0, 3, 9, 9, 9 });
		out.close();
		SettingsManager short_ = new SettingsManager(a);
		assertEquals(3, SettingsManager.getLastComixPage(0));
		assertEquals(20, short_.getObfuscationSalt().length);
		assertFalse(short_.getObfuscationSalt()[0] == 9 && short_.getObfuscationSalt()[1] == 9 && short_.getObfuscationSalt()[2] == 9);

		out = a.openFileOutput("0", 0);
		// A single byte, too short even for the page, still yields a 20-byte salt.
		out.write(7);
		out.close();
		assertEquals(20, new SettingsManager(a).getObfuscationSalt().length);

		a.openFileOutput("0", 0).close();
		// An empty file counts as no saved data. A new manager then resets the page to 0 and
		// writes a full 22-byte file.
		assertFalse(short_.saveDataExist(false));
		new SettingsManager(a);
		assertEquals(0, SettingsManager.getLastComixPage(0));
		assertEquals(22, a.getFileStreamPath("0").length());

		SettingsManager.setLastComixPage(0, 2);
		// deleteData resets the page to 0 and leaves a full 22-byte file.
		short_.deleteData();
		assertEquals(0, SettingsManager.getLastComixPage(0));
		assertEquals(22, a.getFileStreamPath("0").length());
	}

	@Test
	public void obfuscateAndBack() {
		byte[] salt = "0123456789abcdefghij".getBytes();
		String hidden = GalrirexSecurity.obfuscate(salt, "chapter two", "password");
		assertFalse(hidden.contains("chapter"));
		assertEquals("chapter two", GalrirexSecurity.unobfuscate(salt, hidden, "password"));
		assertNull(GalrirexSecurity.unobfuscate(salt, "not obfuscated", "password"));
		assertNull(GalrirexSecurity.unobfuscate(salt, hidden, "another password"));
		assertNull(GalrirexSecurity.unobfuscate("another salt of 20 b".getBytes(), hidden, "password"));
		assertNull(GalrirexSecurity.unobfuscate(salt, "@@@", "password"));
		assertEquals("9c49173fad5f4f89c68231237df85b8", GalrirexSecurity.md5("cz"));
	}
}
