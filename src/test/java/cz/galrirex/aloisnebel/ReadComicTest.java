/*
 * Robolectric tests of reading the preview comic: opening it, turning pages by swipe and by
 * preview, the locked pages and the buy dialog, frame mode with zoom, pinch and drag, the order in
 * which back closes things, rotating the device, and handing a page bitmap to the GL render
 * thread. Each test opens the comic and starts a render thread for the view, and that thread is
 * interrupted before the activity is destroyed.
 */
package cz.galrirex.aloisnebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadComicTest {

	ActivityController<MainActivity> controller;
	MainActivity a;
	ComixView view;
	Thread renderer;

	@Before
	public void openComic() throws Exception {
		controller = TestApp.launch();
		a = controller.get();
		a.previewComicsPressed(null);
		view = a.comixView;
		renderer = TestApp.render(view);
	}

	@After
	public void tearDown() {
		renderer.interrupt();
		controller.pause().stop().destroy();
	}

	String pageText() {
		return ((TextView) a.findViewById(R.id.textview_comix_page)).getText().toString();
	}

	View previews() {
		return a.findViewById(R.id.page_preview_scrollview_panel);
	}

	ImageView preview(int page) {
		LinearLayout panel = a.findViewById(R.id.page_preview_panel);
		// Each page's preview sits at child index page*2 of the panel; for example, page 3 is
		// child 6.
		return (ImageView) ((LinearLayout) panel.getChildAt(page * 2)).getChildAt(0);
	}

	static boolean buyDialogShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the buy dialog has this button, which tells it apart from other dialogs.
		return d != null && d.isShowing() && d.findViewById(R.id.buyButtonInDialog) != null;
	}

	void key(int code) {
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// Runs what the key posted, so its effect can be checked at once.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aPageHandedOnDuringAnUploadIsUploadedNext() throws Exception {
		// The render thread is stopped, so this test alone calls onDrawFrame.
		renderer.interrupt();
		renderer.join();
		final Bitmap next = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The UI thread hands on the next page while the render thread uploads the current one.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures"))
						GLRenderer.setBitmap(next);
					// Every GL call, including the texture call above, returns null and does
					// nothing else.
					return null;
				});
		GLRenderer.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		view.glRenderer.onDrawFrame(gl);
		// The page handed on during the upload stays pending; it is not cleared along with the one
		// just uploaded.
		assertSame(next, GLRenderer.getBitmap());
		view.glRenderer.onDrawFrame(TestApp.GL);
		// The next frame uploads it and leaves nothing pending.
		assertNull(GLRenderer.getBitmap());
	}

	@Test
	public void openTurnPagesAndPreviews() throws Exception {
		// While a comic is shown, the main menu flipper shows child 1; back at the menu it shows
		// 0.
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.mainmenu_viewflipper)).getDisplayedChild());
		ImageView help = a.findViewById(R.id.comixhelppanel);
		assertEquals(View.VISIBLE, help.getVisibility());
		assertEquals(R.drawable.help1, shadowOf(help.getDrawable()).getCreatedFromResId());
		// The help image covers the view when it opens, and a click hides it.
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());
		assertEquals("1/5", pageText());
		assertNotNull(a.comixManager.getComix(0).getPageBitmap(0));

		// A single tap low on the view opens the top panel and the previews.
		TestApp.tap(view, 160, 400);
		TestApp.waitFor(() -> previews().getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.comixview_toppanel).getVisibility());
		// The previews of page indexes 3 and 4 are dimmed to alpha 96 and keep the default image,
		// while page index 2 has an image of its own.
		assertEquals(96, preview(3).getImageAlpha());
		assertEquals(96, preview(4).getImageAlpha());
		assertSame(Page.DefaultPreviewImg, preview(3).getDrawable());
		assertTrue(preview(2).getDrawable() != Page.DefaultPreviewImg);

		preview(1).performClick();
		assertEquals("2/5", pageText());
		// A locked page opens the buy dialog instead of turning.
		preview(3).performClick();
		assertTrue(buyDialogShown());
		ShadowDialog.getLatestDialog().findViewById(R.id.serepesButtonInDialog).performClick();

		TestApp.tap(view, 160, 400);
		TestApp.waitFor(() -> previews().getVisibility() == View.GONE);

		TestApp.swipe(view, 250, 200, -30);
		TestApp.waitFor(() -> "3/5".equals(pageText()));
		// Swiping past the last free page opens the buy dialog, and the page stays at 3/5.
		TestApp.swipe(view, 250, 200, -30);
		TestApp.waitFor(ReadComicTest::buyDialogShown);
		assertEquals("3/5", pageText());
		ShadowDialog.getLatestDialog().dismiss();
		TestApp.swipe(view, 50, 200, 30);
		TestApp.waitFor(() -> "2/5".equals(pageText()));
		// The saved position is the zero-based index, so 2/5 is saved as 1.
		assertEquals(1, SettingsManager.getLastComixPage(0));
	}

	@Test
	public void frameZoomAndFreeMode() throws Exception {
		a.helpClicked(a.findViewById(R.id.comixhelppanel));
		// Two taps 30 ms apart make a double tap, which zooms into frame 0.
		TestApp.tap(view, 160, 100);
		Thread.sleep(30);
		TestApp.tap(view, 160, 100);
		TestApp.waitFor(() -> view.frameMode && !view.isAnimating);
		assertEquals(0, view.frameIndex);
		Frame f = a.comixManager.getComix(0).getPage(0).getFrame(0);
		// The zoom fits the whole frame on the display. For example, a 320x480 display and a
		// 200x400 frame give min(1.6, 1.2) = 1.2.
		assertEquals(Math.min(view.getDisplay().getWidth() / (float) f.width,
				view.getDisplay().getHeight() / (float) f.height), view.scale, 0.01f);

		Thread.sleep(300); // not a second tap of the double tap
		// In frame mode a single tap moves to the next frame.
		TestApp.tap(view, 160, 100);
		TestApp.waitFor(() -> view.frameIndex == 1);
		settle();
		TestApp.swipe(view, 250, 200, -30);
		TestApp.waitFor(() -> view.frameIndex == 2);
		settle();
		// A swipe from the last frame goes to the next page and stays in frame mode at that page's
		// frame 0.
		TestApp.swipe(view, 250, 200, -30);
		TestApp.waitFor(() -> "2/5".equals(pageText()) && view.frameMode && view.frameIndex == 0);

		// Back leaves frame mode and zooms out to the minimal scale.
		key(KeyEvent.KEYCODE_BACK);
		TestApp.waitFor(() -> !view.frameMode && !view.isAnimating);
		assertEquals(view.minimalScale, view.scale, 0.01f);

		// pinch: the fingers spread apart, the page grows
		long down = TestApp.clock += 1000;
		TestApp.touch(view, MotionEvent.ACTION_DOWN, down, down, 100, 200);
		// The second finger goes down as pointer index 1, shifted into the action's pointer index
		// bits.
		pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200);
		// The spread grows from 200 to 575 pixels in 25-pixel steps.
		for (int i = 1; i <= 15; i++)
			pinch(down, MotionEvent.ACTION_MOVE, 200 + i * 25);
		assertTrue(view.scale > 1.3f * view.minimalScale);

		// drag and fling move the page
		float x0 = view.cameraX;
		down = TestApp.clock += 1000;
		TestApp.touch(view, MotionEvent.ACTION_DOWN, down, down, 200, 200);
		// The finger moves 60 pixels left in 50 ms steps, after which the camera must have moved
		// left by more than 30.
		for (int i = 1; i <= 6; i++)
			TestApp.touch(view, MotionEvent.ACTION_MOVE, down, TestApp.clock += 50, 200 - i * 10, 200);
		TestApp.touch(view, MotionEvent.ACTION_UP, down, TestApp.clock += 50, 140, 200);
		TestApp.waitFor(() -> view.cameraX < x0 - 30);
	}

	/** Lets a zoom that has just begun run to its end. */
	void settle() throws Exception {
		Thread.sleep(100);
		// Also waits for CoverView's steps, since a zoom may still be running there.
		TestApp.waitFor(() -> !view.isAnimating && CoverView.animationSteps == 0);
	}

	/**
	 * Places two pointers, ids 0 and 1, at y 200 and symmetric about x 160, spread apart; each
	 * event comes 20 ms after the last.
	 */
	void pinch(long down, int action, float spread) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 160 - spread / 2;
		coords[1].x = 160 + spread / 2;
		coords[0].y = coords[1].y = 200;
		MotionEvent e = MotionEvent.obtain(down, TestApp.clock += 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void backClosesPreviewsThenFrameModeThenComicThenAsksToLeave() throws Exception {
		a.helpClicked(a.findViewById(R.id.comixhelppanel));
		// Back closes the previews first, then frame mode, then the comic, and at the menu it asks
		// to leave.
		TestApp.tap(view, 160, 400);
		TestApp.waitFor(() -> previews().getVisibility() == View.VISIBLE);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, previews().getVisibility());

		TestApp.tap(view, 160, 100);
		Thread.sleep(30);
		TestApp.tap(view, 160, 100);
		TestApp.waitFor(() -> view.frameMode && !view.isAnimating);
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(view.frameMode);

		key(KeyEvent.KEYCODE_BACK);
		assertFalse(a.comixDisplayed);
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.mainmenu_viewflipper)).getDisplayedChild());

		key(KeyEvent.KEYCODE_BACK);
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void turningTheDeviceLaysTheComicOutAgain() throws Exception {
		float portraitY = view.cameraY;
		RuntimeEnvironment.setQualifiers("+land");
		// The same activity handles the change and lays the comic out again, with cameraY 0 and a
		// minimal scale above 1.
		controller.configurationChange(new Configuration(a.getResources().getConfiguration()));
		assertSame(a, controller.get());
		assertEquals(0, view.cameraY, 0.01f);
		assertTrue(portraitY != 0);
		assertTrue(view.minimalScale > 1);
	}
}
