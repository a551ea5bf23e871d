/*
 * Robolectric tests of buying the full comic through BillingController, whose static paying flag
 * decides whether a purchase succeeds and is reset after each test. A successful purchase unlocks
 * comic 0, swaps the locked bottom bar for the unlocked one and gives the comic its full name; a
 * failed one leaves all of these as they were. The tests also cover restoring purchases, missing
 * billing support and when the comic manager is rebuilt.
 */
package cz.galrirex.aloisnebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import net.robotmedia.billing.BillingController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		BillingController.setPaying(false);
		controller.pause().stop().destroy();
	}

	/** Buy on the main menu, then Buy in the dialog. */
	static void buy(MainActivity a) {
		// Opens the buy dialog, presses its Buy button and runs the posted work. The dialog must
		// close whether or not the purchase succeeds.
		a.buyComicsPressed(null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.buyButtonInDialog).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
	}

	static boolean unlockedBar(MainActivity a) {
		// Both bars are checked, since the unlocked state is one bar visible and the other gone.
		return a.findViewById(R.id.bottomlista_unlocked).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.bottomlista_locked).getVisibility() == View.GONE;
	}

	@Test
	public void buyUnpaidFailsAndStaysLocked() throws Exception {
		controller = TestApp.launch();
		MainActivity a = controller.get();
		a.buyComicsPressed(null);
		Dialog d = ShadowDialog.getLatestDialog();
		// This button closes the dialog without a purchase.
		d.findViewById(R.id.serepesButtonInDialog).performClick();
		assertFalse(d.isShowing());

		buy(a);
		assertEquals(a.getString(R.string.payfailed), ShadowToast.getTextOfLatestToast());
		assertFalse(SettingsManager.isComixUnlocked(0));
		assertFalse(unlockedBar(a));
	}

	@Test
	public void buyPaidUnlocksTheFullComic() throws Exception {
		controller = TestApp.launch();
		MainActivity a = controller.get();
		// While the comic is locked, its name carries the preview suffix.
		assertEquals("Alois Nebel (preview)", a.comixManager.getComixName(0));
		a.previewComicsPressed(null);
		TestApp.swipe(a.comixView, 250, 200, -30);
		// Reading to page 2 first shows that a purchase made while reading closes the comic.
		TestApp.waitFor(() -> "2/5".equals(((android.widget.TextView) a.findViewById(R.id.textview_comix_page)).getText().toString()));

		BillingController.setPaying(true);
		a.createBuyComicsConfirmation(a, 0, true);
		ShadowDialog.getLatestDialog().findViewById(R.id.buyButtonInDialog).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(a.comixDisplayed);
		assertTrue(SettingsManager.isComixUnlocked(0));
		assertTrue(unlockedBar(a));
		assertEquals("Alois Nebel", a.comixManager.getComixName(0));
	}

	@Test
	public void restoreRecomputesTheStateFromTheTransactions() throws Exception {
		controller = TestApp.launch();
		MainActivity a = controller.get();
		BillingController.setPaying(true);
		buy(a);
		// The unlock must survive a restart and be read back when the activity launches again.
		controller.pause().stop().destroy();

		controller = TestApp.launch();
		a = controller.get();
		assertTrue(unlockedBar(a));
		// Clearing the flag by hand lets the restore show that it rebuilds the state from the
		// transactions.
		SettingsManager.setComixUnlocked(0, false);
		// This button's confirmation starts the restore, and Yes runs it.
		a.video3ButtonPressed(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.purchases_restored), ShadowToast.getTextOfLatestToast());
		assertTrue(SettingsManager.isComixUnlocked(0));
	}

	@Test
	public void whereBillingIsNotSupportedBuyAndRestoreSaySo() throws Exception {
		controller = TestApp.launch();
		MainActivity a = controller.get();
		// The billing service's answer on a device without it.
		a.onBillingChecked(false);
		a.restorePurchasesButtonPressed(null);
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.billinnotsuported), ShadowToast.getTextOfLatestToast());
		// Cleared, so the toast checked next can only come from buy.
		ShadowToast.reset();
		buy(a);
		assertEquals(a.getString(R.string.billinnotsuported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutPurchaseLockedAndOnlyAnUnlockRebuildsTheComic() throws Exception {
		controller = TestApp.launch();
		MainActivity a = controller.get();
		ComixManager locked = a.comixManager;
		// Without a purchase, this call leaves the locked manager in place.
		a.onPurchaseStateChanged2();
		assertFalse(SettingsManager.isComixUnlocked(0));
		assertSame(locked, a.comixManager);

		BillingController.setPaying(true);
		buy(a);
		ComixManager unlocked = a.comixManager;
		// The purchase replaces the manager, and a later call with the comic already unlocked
		// keeps the new one.
		assertNotSame(locked, unlocked);
		a.onPurchaseStateChanged2();
		assertTrue(SettingsManager.isComixUnlocked(0));
		assertSame(unlocked, a.comixManager);
	}
}
