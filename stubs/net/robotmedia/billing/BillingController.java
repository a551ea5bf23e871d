/*
 * Stand-in for the in-app billing library: no billing service is rebuilt here. It keeps the
 * configuration and the registered observers and answers them at once. A purchase is answered
 * unpaid (cancelled) unless a test's own call to setPaying(true) lets it record a purchase.
 */
package net.robotmedia.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class BillingController {

	public interface IConfiguration {
		byte[] getObfuscationSalt();

		String getPublicKey();
	}

	private static IConfiguration configuration;
	private static boolean paying;
	private static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();
	/** Recorded purchases, kept per installed app (its application context). */
	private static final Map<Context, Map<String, List<Transaction>>> purchases = new WeakHashMap<Context, Map<String, List<Transaction>>>();

	/** The stand-in has no debug output. */
	public static void setDebug(boolean value) {
	}

	public static void setConfiguration(IConfiguration config) {
		configuration = config;
	}

	/** Only a test calls this; no start, setting or run of the app does. */
	public static void setPaying(boolean value) {
		paying = value;
	}

	public static void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	private static List<AbstractBillingObserver> observers() {
		return new ArrayList<AbstractBillingObserver>(observers);
	}

	/**
	 * Always reports billing as supported and ignores the context, where the library asks the
	 * device's billing service and reports its answer later.
	 */
	public static void checkBillingSupported(Context context) {
		for (AbstractBillingObserver o : observers())
			o.onBillingChecked(true);
	}

	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		if (!paying) {
			for (AbstractBillingObserver o : observers()) {
				o.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
				o.onPurchaseStateChanged(itemId, Transaction.PurchaseState.CANCELLED);
			}
			return;
		}
		Map<String, List<Transaction>> items = transactions(context);
		List<Transaction> list = items.get(itemId);
		if (list == null) {
			list = new ArrayList<Transaction>();
			items.put(itemId, list);
		}
		list.add(new Transaction(Transaction.PurchaseState.PURCHASED, System.currentTimeMillis()));
		for (AbstractBillingObserver o : observers()) {
			o.onPurchaseStateChanged(getTransactions(context, itemId));
			o.onPurchaseStateChanged(itemId, Transaction.PurchaseState.PURCHASED);
		}
	}

	private static Map<String, List<Transaction>> transactions(Context context) {
		Map<String, List<Transaction>> map = purchases.get(context.getApplicationContext());
		if (map == null) {
			map = new HashMap<String, List<Transaction>>();
			purchases.put(context.getApplicationContext(), map);
		}
		return map;
	}

	public static List<Transaction> getTransactions(Context context, String itemId) {
		List<Transaction> list = transactions(context).get(itemId);
		return list == null ? new ArrayList<Transaction>() : new ArrayList<Transaction>(list);
	}

	/**
	 * Reports the restore as finished without adding any transaction, where the library asks the
	 * billing service to resend past purchases.
	 */
	public static void restoreTransactions(Context context) {
		for (AbstractBillingObserver o : observers())
			o.onTransactionsRestored();
	}
}
