/*
 * Stand-in for the in-app billing library's request type: only its response codes are used.
 */
package net.robotmedia.billing;

public class BillingRequest {

	public enum ResponseCode {
		/**
		 * Two codes only; the library's enum has more, such as RESULT_OK.
		 */
		RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE
	}
}
