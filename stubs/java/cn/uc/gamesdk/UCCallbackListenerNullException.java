/*
 * Stand-in for the UC game SDK (sign-in and billing service, not served by any registry): only the
 * members that the project calls, in plain working state. See UCGameSDK.
 */
package cn.uc.gamesdk;

public class UCCallbackListenerNullException extends Exception {
	public UCCallbackListenerNullException() {
		super("callback listener is null");
	}
}
