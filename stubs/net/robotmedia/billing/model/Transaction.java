/*
 * Stand-in for the in-app billing library's transaction record: its state and purchase time.
 */
package net.robotmedia.billing.model;

public class Transaction {

	public enum PurchaseState {
		/**
		 * Lacks the library's REFUNDED state.
		 */
		PURCHASED, CANCELLED
	}

	public PurchaseState purchaseState;
	public long purchaseTime;

	public Transaction(PurchaseState purchaseState, long purchaseTime) {
		this.purchaseState = purchaseState;
		this.purchaseTime = purchaseTime;
	}
}
