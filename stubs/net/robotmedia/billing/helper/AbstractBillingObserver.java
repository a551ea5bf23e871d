/*
 * Stand-in for the in-app billing library's observer: the callbacks that BillingController's
 * stand-in makes.
 */
package net.robotmedia.billing.helper;

import android.app.Activity;

import java.util.List;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingObserver {

	/**
	 * Keeps no reference to the activity, unlike the library's observer.
	 */
	public AbstractBillingObserver(Activity activity) {
	}

	public abstract void onBillingChecked(boolean supported);

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

	public abstract void onPurchaseStateChanged(List<Transaction> transactions);

	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	public abstract void onTransactionsRestored();

	public abstract void onResponseCode(BillingRequest request, BillingRequest.ResponseCode responseCode);
}
