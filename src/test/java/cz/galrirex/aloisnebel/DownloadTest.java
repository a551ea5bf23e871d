/*
 * Robolectric tests of downloading the comic data from a local DataServer that serves the files
 * under stubs/dataserver. Each test starts with external storage mounted, the activity launched,
 * the comic bought with paying billing, Wi-Fi connected and 100 MB free; tearDown resets the
 * static paying flag. The tests cover a full download, reading an unlocked page from the data
 * files, resuming a partial file, a stopped server, the storage and Wi-Fi checks, deleting data
 * from the options menu, and DownloadAgent's size and file checks.
 */
package cz.galrirex.aloisnebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import dataserver.DataServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import net.robotmedia.billing.BillingController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The 320x480 copies that the server sends. They are used to compare bytes with the downloaded
	 * files and to fill the data directory by hand.
	 */
	static final File SERVED = new File("stubs/dataserver/files/cz.galrirex.aloisnebel/320x480");

	ActivityController<MainActivity> controller;
	MainActivity a;
	File dataDir;

	@Before
	public void unlocked() throws Exception {
		// Set before launch, so the activity starts with a mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = TestApp.launch();
		a = controller.get();
		dataDir = new File(DownloadAgent.getRootDir());
		// Paying must be on before buy; otherwise the purchase fails and the comic stays locked.
		BillingController.setPaying(true);
		PurchaseTest.buy(a);
		wifi(true);
		space(100);
	}

	@After
	public void tearDown() {
		BillingController.setPaying(false);
		controller.pause().stop().destroy();
	}

	void wifi(boolean on) {
		ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, on ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static void space(int mb) {
		// ShadowStatFs blocks are 4096 bytes, so 256 blocks make 1 MB and space(100) reports 100
		// MB total, free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
	}

	/** Waits for a new alert dialog and returns it. */
	static AlertDialog nextDialog(final AlertDialog before) throws Exception {
		// Compares by identity with the dialog that was latest before; a null before accepts any
		// showing dialog.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** Read; returns the dialog that gives the size. */
	AlertDialog read() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.readComicsPressed(null);
		return nextDialog(before);
	}

	/** Yes on the dialog that gives the size; returns its message. */
	static String agree(AlertDialog ask) {
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted to the main thread before the message is read.
		ShadowLooper.idleMainLooper();
		return message(ask);
	}

	String readAndAgree() throws Exception {
		return agree(read());
	}

	void waitForAgentEnd() throws Exception {
		TestApp.waitFor(() -> a.downloadAgent == null);
	}

	byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File(SERVED, name).toPath());
	}

	byte[] local(String name) throws Exception {
		return Files.readAllBytes(new File(dataDir, name).toPath());
	}

	/**
	 * Holds the data server, as a slow network would, until the request this starts is ended: the
	 * server reads one request at a time.
	 */
	static Socket holdServer() throws Exception {
		URL root = new URL(System.getProperty("dataRoot"));
		Socket s = new Socket(root.getHost(), root.getPort());
		// The request has no closing blank line, so the server keeps waiting for it; the sleep
		// gives the server time to accept and start reading.
		s.getOutputStream().write("GET / HTTP/1.1\r\nHost: test\r\n".getBytes());
		Thread.sleep(300);
		return s;
	}

	@Test
	public void downloadToTheEndWithTheDialogHidden() throws Exception {
		AlertDialog ask = read();
		// Held after the size dialog appears, so the download cannot finish while the progress
		// dialog is checked and hidden.
		Socket hold = holdServer();
		assertTrue(agree(ask).contains(" 0 MB"));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress instanceof android.app.ProgressDialog);
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The blank line completes the request. Reading one byte waits for the reply, and closing
		// frees the server for the download.
		hold.getOutputStream().write("\r\n".getBytes());
		hold.getInputStream().read();
		hold.close();
		waitForAgentEnd();
		TestApp.waitFor(() -> a.getString(R.string.data_toast_ready).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(served("i.0"), local("i.0"));
		assertArrayEquals(served("0.rar"), local("0.rar"));
		assertArrayEquals(served("b.0"), local("b.0"));
		assertTrue(DownloadAgent.areFilesOk());
	}

	@Test
	public void page4OfTheUnlockedComicComesFromTheDataFile() throws Exception {
		// Copying the three files stands in for a finished download, so Read opens the comic at
		// once.
		for (String name : new String[] { "i.0", "0.rar", "b.0" })
			Files.copy(new File(SERVED, name).toPath(), new File(dataDir, name).toPath());
		a.readComicsPressed(null);
		assertTrue(a.comixDisplayed);
		// Each page's preview sits at child index page*2 of the panel, so child 6 holds page index
		// 3, shown as 4/5.
		LinearLayout panel = a.findViewById(R.id.page_preview_panel);
		((LinearLayout) panel.getChildAt(6)).getChildAt(0).performClick();
		assertEquals("4/5", ((TextView) a.findViewById(R.id.textview_comix_page)).getText().toString());
		assertNotNull(a.comixManager.getComix(0).getPage(3).getImage());
		assertEquals(480, a.comixManager.getComix(0).getPage(3).getImage().getHeight());
	}

	@Test
	public void aPartialFileIsResumedWithARange() throws Exception {
		Files.copy(new File(SERVED, "i.0").toPath(), new File(dataDir, "i.0").toPath());
		try (FileOutputStream out = new FileOutputStream(new File(dataDir, "0.rar"))) {
			out.write(served("0.rar"), 0, 1000);
		}
		// loadSizes runs after the partial file is written, so the size reflects what is left to
		// fetch.
		DownloadAgent.loadSizes();
		// The expected size is the missing bytes in whole KB, never below 1. For example, 3000
		// missing bytes give 3000/1024 = 2 KB, and 500 give 0, which is raised to 1.
		assertEquals(Math.max(1, (served("0.rar").length - 1000) / 1024), DownloadAgent.getDownloadSizeKB(0));
		readAndAgree();
		waitForAgentEnd();
		assertArrayEquals(served("0.rar"), local("0.rar"));
	}

	@Test
	public void serverDownGivesEstimatesThenTheErrorDialog() throws Exception {
		DataServer server = TestApp.server;
		// The finally block starts a new server on the same port, so later tests still have one.
		server.stop();
		try {
			String ask = readAndAgree();
			// The estimate of 27000000 bytes is 26367 KB, which is 25 MB after integer division.
			assertTrue(ask, ask.contains(" 25 MB"));
			TestApp.waitFor(() -> a.getString(R.string.data_error_general).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
			// The failed download leaves no partial 0.rar behind.
			assertFalse(new File(dataDir, "0.rar").exists());
		} finally {
			TestApp.server = new DataServer(TestApp.port, new File("stubs/dataserver"));
		}
	}

	@Test
	public void storageAndWifiChecksStopOrWarn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		readAndAgree();
		// With no card the size dialog still shows, and agreeing to it brings the no-card message.
		assertEquals(a.getString(R.string.data_no_card), message(nextDialog(null)));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		space(0);
		readAndAgree();
		// With 0 MB free, the message starts with the not-enough-space text.
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("There is not enough free space"));

		space(100);
		wifi(false);
		readAndAgree();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.data_wifi_warning), message(warning));
		// No on the Wi-Fi warning cancels the download, so no agent is left running.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(a.downloadAgent == null);
	}

	@Test
	public void optionsMenuDeletesTheData() throws Exception {
		for (String name : new String[] { "i.0", "0.rar", "b.0" })
			Files.copy(new File(SERVED, name).toPath(), new File(dataDir, name).toPath());
		// The menu is offered on the main screen with the data present, refused while the comic is
		// shown, and refused again once the comic is locked.
		assertTrue(a.onPrepareOptionsMenu(null));
		a.readComicsPressed(null);
		assertFalse(a.onPrepareOptionsMenu(null));
		a.hideComixView();

		// Delete asks first; Yes removes every file in the data directory and shows the deleted
		// toast.
		shadowOf(a).clickMenuItem(R.id.delete_data);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.data_smazana), ShadowToast.getTextOfLatestToast());
		assertEquals(0, dataDir.list().length);
		SettingsManager.setComixUnlocked(0, false);
		assertFalse(a.onPrepareOptionsMenu(null));
	}

	@Test
	public void sizesAndFileChecks() throws Exception {
		assertFalse(DownloadAgent.areFilesOk(0));
		// With the estimates, the whole download is 27000000/1024 = 26367 KB, and 0.rar alone does
		// not make the set complete.
		DownloadAgent.useSizeEstimates();
		assertEquals(27000000 / 1024, DownloadAgent.getDownloadSizeKB());
		Files.copy(new File(SERVED, "0.rar").toPath(), new File(dataDir, "0.rar").toPath());
		assertFalse(DownloadAgent.areFilesOk());

		// Clearing the cached sizes makes the next call read them afresh.
		DownloadAgent.dataSizes = null;
		Files.copy(new File(SERVED, "i.0").toPath(), new File(dataDir, "i.0").toPath());
		// With both of its files present, item 0 checks out and its remaining size is 1 KB.
		assertTrue(DownloadAgent.areFilesOk(0));
		assertEquals(1, DownloadAgent.getDownloadSizeKB(0));
		// The free-space check fails at 1 MB and passes at 3 MB.
		space(1);
		assertFalse(DownloadAgent.isExternalStorageFreeSpaceOK());
		space(3);
		assertTrue(DownloadAgent.isExternalStorageFreeSpaceOK());
	}
}
