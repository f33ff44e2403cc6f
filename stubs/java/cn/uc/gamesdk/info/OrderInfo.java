/*
 * Stand-in for the UC game SDK (sign-in and billing service, not served by any registry): only the
 * members that the project calls, in plain working state. See UCGameSDK.
 */
package cn.uc.gamesdk.info;

public class OrderInfo {
	private final String orderId;

	public OrderInfo(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}
}
