/*
 * Robolectric tests of the comic rules: which data set a screen size picks, how Page and Comix
 * parse the binary comic data, which images a 480x800 screen loads, and that some strokes and a
 * tap leave the page and the previews alone. The sizing works through static state in
 * ComixManager, and parse swaps the static MainActivity.instance, so each call replaces what
 * earlier calls set.
 */
package cz.galrirex.aloisnebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ComixRulesTest {

	/**
	 * initSizes stores its pick in the static MATCHED_SIZE, so the value holds only until the next
	 * call.
	 */
	static int chosenSet(int w, int h) {
		DisplayMetrics m = new DisplayMetrics();
		m.widthPixels = w;
		m.heightPixels = h;
		ComixManager.initSizes(m);
		return ComixManager.MATCHED_SIZE;
	}

	@Test
	public void screenSizePicksTheDataSet() {
		// Orientation does not matter: 720x1280 and 800x480 both give the 480x800 set, while
		// 400x700, 480x320 and 240x400 give the 320x480 set.
		assertEquals(ComixManager.INDEX_480_800, chosenSet(720, 1280));
		assertEquals(ComixManager.INDEX_480_800, chosenSet(800, 480));
		assertEquals(ComixManager.INDEX_320_480, chosenSet(400, 700));
		assertEquals(ComixManager.INDEX_320_480, chosenSet(480, 320));
		assertEquals(ComixManager.INDEX_320_480, chosenSet(240, 400));
		// The data directory follows the last pick, which is the 240x400 call above.
		assertEquals("/320x480", ComixManager.getDataDir());
	}

	/**
	 * Builds data for a comic named "Test": a leading short of 1, the name, the page count, then
	 * for each page four strings, a frame count of 2 and four shorts per frame. The test reads
	 * width 65535 and height 4 from the first frame, and a y equal to the page index from the
	 * second.
	 */
	static byte[] comicData(int pages) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(1);
		d.writeUTF("Test");
		d.writeShort(pages);
		for (int i = 0; i < pages; i++) {
			d.writeUTF("t" + i);
			d.writeUTF("d" + i);
			d.writeUTF("img" + i);
			d.writeUTF("m_" + i);
			d.writeShort(2);
			d.writeShort(1);
			d.writeShort(2);
			d.writeShort(65535);
			d.writeShort(4);
			d.writeShort(0);
			d.writeShort(i);
			d.writeShort(10);
			d.writeShort(20);
		}
		return b.toByteArray();
	}

	/** Comix reads its data through the running activity's resources. */
	static Comix parse(final byte[] data) {
		Resources app = RuntimeEnvironment.getApplication().getResources();
		final Resources res = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(data);
			}
		};
		// Any raw resource opened through this activity returns the given bytes, whatever its id.
		MainActivity.instance = new MainActivity() {
			@Override
			public Resources getResources() {
				return res;
			}
		};
		return new Comix(1, "/nowhere", 0, false);
	}

	@Test
	public void dataParsingOfPagesAndFramesWithTheCappedCount() throws Exception {
		byte[] data = comicData(5);
		// Skips the 10-byte header (short 2, UTF "Test" 2+4, page count 2), so the stream starts
		// at the first page.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 10, data.length));
		Page p = new Page(in, "/root", 0, null);
		assertEquals("img0", p.getImageFileName());
		assertEquals("m_0", p.getPreviewFileName());
		assertEquals(2, p.getFramesCount());
		Frame f = p.getFrame(0);
		assertEquals(65535, f.width);
		assertEquals(4, f.height);
		// A frame index equal to the count gives null, not an exception.
		assertNull(p.getFrame(2));
		// Each Page consumes exactly its own record, so a second Page on the same stream reads the
		// next page.
		assertEquals("img1", new Page(in, "/root", 1, null).getImageFileName());

		Comix five = parse(data);
		assertEquals("Test", five.getName());
		assertEquals(5, five.getPagesCount());
		assertEquals(4, five.getPage(4).getFrame(1).y);
		// Declaring 4 pages yields only 3, while 5 yields all 5.
		assertEquals(3, parse(comicData(4)).getPagesCount());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void wideScreenReadsThe480x800Set() throws Exception {
		ActivityController<MainActivity> c = TestApp.launch();
		MainActivity a = c.get();
		a.previewComicsPressed(null);
		assertEquals(ComixManager.INDEX_480_800, ComixManager.MATCHED_SIZE);
		// Under the w480dp-h800dp qualifier the page bitmap comes out at 480x800 and the preview
		// at an intrinsic width of 114.
		assertEquals(480, a.comixManager.getComix(0).getPageBitmap(0).getWidth());
		assertEquals(800, a.comixManager.getComix(0).getPageBitmap(0).getHeight());
		assertEquals(114, a.comixManager.getComix(0).getPage(0).getPreviewImage().getIntrinsicWidth());
		c.pause().stop().destroy();
	}

	@Test
	public void slowSteepOrUpperTapsDoNotTurnOrOpen() throws Exception {
		ActivityController<MainActivity> c = TestApp.launch();
		MainActivity a = c.get();
		a.previewComicsPressed(null);
		a.helpClicked(a.findViewById(R.id.comixhelppanel));
		ComixView v = a.comixView;
		Thread renderer = TestApp.render(v);

		TestApp.stroke(v, 250, 200, -30, 0, 100);
		TestApp.stroke(v, 250, 50, -30, 30, 20);
		TestApp.stroke(v, 250, 300, -30, -30, 20);
		TestApp.tap(v, 160, 50);
		// The sleep and the wait give any delayed reaction to the gestures time to run before the
		// page text and the preview panel are checked.
		Thread.sleep(700);
		TestApp.waitFor(() -> true);
		assertEquals("1/5", ((TextView) a.findViewById(R.id.textview_comix_page)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.page_preview_scrollview_panel).getVisibility());
		renderer.interrupt();
		c.pause().stop().destroy();
	}
}
