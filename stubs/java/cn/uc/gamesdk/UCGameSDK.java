/*
 * Stand-in for the UC game SDK (sign-in and billing service, not served by any registry): only the
 * members that the project calls, in plain working state. Callbacks arrive later on the main
 * thread, as the SDK's own screens would give them. initSDK answers 0 when the parameters hold a
 * cpId and a gameId, else -100. login answers -10 before a successful init, else 0 with a new
 * session id. pay answers -10 when not logged in, else unpaid (-500); only a test's own call to
 * setPaid makes it answer paid (0 with an order).
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

public class UCGameSDK {
	private static final String TAG = "UCGameSDK";
	private static final UCGameSDK sdk = new UCGameSDK();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private UCOrientation orientation;
	private UCCallbackListener<String> logoutListener;
	private boolean inited;
	private String sid;
	private boolean paid;

	public static UCGameSDK defaultSDK() {
		return sdk;
	}

	private <T> void answer(final UCCallbackListener<T> listener, final int code, final T data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.callback(code, data);
			}
		});
	}

	private static void check(UCCallbackListener<?> listener) throws UCCallbackListenerNullException {
		if (listener == null)
			throw new UCCallbackListenerNullException();
	}

	public void setOrientation(UCOrientation orientation) {
		this.orientation = orientation;
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		logoutListener = listener;
	}

	public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo info,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		inited = info != null && info.getCpId() != 0 && info.getGameId() != 0;
		Log.d(TAG, "initSDK " + orientation + " inited=" + inited);
		answer(listener, inited ? 0 : -100, inited ? "init success" : "init failed");
	}

	public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		if (!inited) {
			answer(listener, -10, "not initialised");
			return;
		}
		sid = UUID.randomUUID().toString();
		answer(listener, 0, "login success");
	}

	public String getSid() {
		return sid;
	}

	public void logout() throws UCCallbackListenerNullException {
		sid = null;
		if (logoutListener != null)
			answer(logoutListener, -702, "logout");
	}

	/** Makes pay answer paid. For tests only: nothing in the program calls it. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void pay(Context context, PaymentInfo info, UCCallbackListener<OrderInfo> listener) throws UCCallbackListenerNullException {
		check(listener);
		if (sid == null)
			answer(listener, -10, null);
		else if (paid)
			answer(listener, 0, new OrderInfo(UUID.randomUUID().toString().replace("-", "")));
		else
			answer(listener, -500, null);
	}

	public void enterUserCenter(Context context, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		answer(listener, sid == null ? -10 : 0, "user center");
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
		check(listener);
		if (!inited)
			throw new UCFloatButtonCreateException("SDK not initialised");
	}

	/** No float button is drawn here, so showing and destroying it change nothing. */
	public void showFloatButton(Activity activity, double x, double y, boolean visible) {
	}

	public void destoryFloatButton(Activity activity) {
	}

	public void exitSDK() {
		inited = false;
		sid = null;
	}
}
