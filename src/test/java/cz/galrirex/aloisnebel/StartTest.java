/*
 * Launches the app through TestApp and checks its first screens: the root flipper starts on child
 * 0, whose image was loaded from the portrait splash drawable, then, once the main looper has run
 * until child 1 shows, the locked bottom bar is visible and the unlocked one is gone.
 */
package cz.galrirex.aloisnebel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		// Null when the test failed before start returned, leaving no activity to wind down.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	@Test
	public void splashThenMainMenuWithLockedBar() throws Exception {
		controller = TestApp.start();
		MainActivity a = controller.get();
		ViewFlipper root = a.findViewById(R.id.root_viewflipper);
		assertEquals(0, root.getDisplayedChild());
		ImageView splash = a.findViewById(R.id.splashview);
		assertEquals(R.drawable.splash_portrait, shadowOf(splash.getDrawable()).getCreatedFromResId());

		TestApp.waitFor(() -> root.getDisplayedChild() == 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottomlista_locked).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bottomlista_unlocked).getVisibility());
	}
}
