/*
 * Stand-in for the UC game SDK (sign-in and billing service, not served by any registry): only the
 * members that the project calls, in plain working state. See UCGameSDK.
 */
package cn.uc.gamesdk.info;

public class PaymentInfo {
	private float amount;
	private String customInfo;
	private int serverId;

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
}
