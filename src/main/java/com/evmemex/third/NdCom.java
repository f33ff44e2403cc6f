/*
 * Bridges the game and a platform SDK. A process-wide singleton forwards login, payment, account,
 * sharing and lifecycle calls to a static OnCallNdComListener; calls that open platform screens
 * also record the caller's obj in the static object field and clear Global.mustPause. The listener
 * must be set with setListener before the first network check or any forwarding call, because each
 * one dereferences it. Construction binds native code and checks the network: with a connection it
 * calls listener.initSDK; without one it shows a dialog that opens system settings, then polls
 * once a second for up to 20 seconds before checking again.
 */
package com.evmemex.third;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.evmemex.flash.Global;
import com.evmemex.flash.Tool;
import com.evmemex.third.utils.MLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class NdCom {

	/**
	 * Status codes 8000 to 8020 for login, guest, payment, anti-addiction and real-name outcomes.
	 */
	public final static int LOGIN_ERROR = 8005;
	public final static int LOGIN_SUCCESS = 8000;
	public final static int GUEST_LOGIN_SUCCESS = 8001;
	public final static int GUEST_OFFICIAL_SUCCESS = 8002;
	public final static int GUEST_OFFICIAL_CANCEL = 8003;
	public final static int LOGIN_CANCEL = 8004;
	public final static int PLATFORM_BACKGROUND  = 8006;
	public final static int SESSION_INVALID  = 8007;
	public final static int PAY_UNLOGINI = 8008;//未登陆
	public final static int PAY_ORDERS_PROCESS = 8009;//订单正在处理当中
	public final static int PAY_ERROR = 8010;//支付失败
	public final static int PAY_CANCEL = 8011;//支付取消
	public final static int PAY_SUCCESS = 8012;//支付成功
	public final static int PAY_REQUEST_SUBMITTED = 8013;//已经正在支付
	public final static int ANTIADDICTIONQUERY_ERROR = 8014;//防沉迷查询失败
	public final static int ANTIADDICTIONQUERY_UNREALNAMEREGIST = 8015;//用户未实身份证
	public final static int ANTIADDICTIONQUERY_NONAGE  = 8016;//用户不满18岁
	public final static int ANTIADDICTIONQUERY_OK = 8017;//防沉迷
	public final static int REALNAMEREGIST_OK = 8018;//实名注册成功
	public final static int REALNAMEREGIST_FAILURE = 8019;//实名注册失败
	public final static int REALNAMEREGIST_FINISH = 8020; //实名注册结束

	/**
	 * Singleton instance, assigned only in getInstance.
	 */
	public static NdCom ndCom = null;
	/**
	 * Replaced on every getInstance call and in the constructor, so dialogs and network checks
	 * always use the latest activity.
	 */
	public static Activity mActivity;
	public static boolean initFlag = false;
	public static boolean loginFlag = false;
	public static boolean islogin = false;
	public ProgressDialog progressDialog;
	/**
	 * Set by Login, which replaces both on each call.
	 */
	public static Timer timer;
	public static TimerTask task;
	public static Handler goHandler;
	public static OnCallNdComListener listener = null;

	public static Handler _handler = new Handler();

	/**
	 * The activity and handler arguments replace the static ones even when the instance already
	 * exists. Only the first call constructs the object, and with it runs the network check.
	 */
	public static NdCom getInstance(Activity c, Handler handler) {
		mActivity = c;
		goHandler = handler;
		if (ndCom == null)
			ndCom = new NdCom(c, handler);
		return ndCom;
	}

	public static int loginCancelCount = 0;
	/**
	 * Last obj passed to a forwarding call. Login's repeating task reads it each time it fires, so
	 * a later call changes what the repeated sdkLogin sends.
	 */
	public static int object = 0;
	public static int idMessage = 0;
	/**
	 * Goes to the settings dialog when there is no network, otherwise straight to
	 * listener.initSDK.
	 */
	final static void checkNetWork() {
		int net = Tool.getNetworkType(mActivity);
		MLog.d("login checkNetWork = " + net);
		if (net == Tool.NET_TYPE_NONE) {
			gotoSetting();
		} else {
			listener.initSDK();
		}
	}
	
	/**
	 * Shows a dialog that cannot be cancelled and polls once a second. As soon as a network
	 * appears, polling stops and listener.initSDK is posted. After more than 20000 ms (10*2*1000)
	 * with no network, polling stops and checkNetWork is posted, which shows the settings dialog
	 * again. The cycle repeats until a network appears or the user quits.
	 */
	final static void showProgress() {

		final long showProgressTime = System.currentTimeMillis();
		final ProgressDialog progressDialog = ProgressDialog.show(mActivity,
				"等待网络连接中", "Please wait...", true, false);
		// Its own timer and task, not the static ones that Login replaces and NdComImpl cancels.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer's thread, so the listener call and the re-check are posted to
				// goHandler instead of being made here.
				if (Tool.getNetworkType(mActivity) != Tool.NET_TYPE_NONE) {
					cancel();
					timer.cancel();
					progressDialog.dismiss();
					goHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.initSDK();
						}
					});
				} else {
					long time = System.currentTimeMillis();
					if ((time - showProgressTime) > (10 * 2 * 1000)) {
						cancel();
						timer.cancel();
						progressDialog.dismiss();
						goHandler.post(new Runnable() {

							@Override
							public void run() {
								checkNetWork();
							}
						});
					}
				}
			}
		};
		// First run after 1 ms, then every 1000 ms.
		timer.scheduleAtFixedRate(task, 1, 1 * 1000);
	}

	private static void gotoSetting() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(false);
		builder.setTitle("无网络");
		builder.setMessage("当前没有可用的网络连接,是否去设置可用网络?");
		builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Above API 10 the general settings screen opens; on older releases the wireless
				// settings screen opens.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					mActivity.startActivity(new Intent(
							Settings.ACTION_SETTINGS));
				} else {
					mActivity.startActivity(new Intent(
							Settings.ACTION_WIRELESS_SETTINGS));
				}
				dialog.dismiss();
				// Waits 2 seconds after opening settings, then starts the polling dialog.
				goHandler.postDelayed(new Runnable() {
					public void run() {
						showProgress();
					}
				}, 2 * 1000);
			}
		});
		builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Quitting kills the process without going through the activity's onDestroy.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		// The dialog is shown through goHandler, so it is created on that handler's thread
		// whichever thread reached this point.
		goHandler.post(new Runnable() {

			@Override
			public void run() {
				builder.create().show();
			}
		});
	}
	
	/**
	 * Every forwarding method in NdCom calls the matching method here, so each must be implemented
	 * before the listener is set.
	 */
	public interface OnCallNdComListener {
		public String getVersion();

		public void sdkLogin(int obj, boolean guest);

		public int getLoginStatus();

		public void guestRegist(int obj);

		public String getSessionId();

		public String getLoginUin();

		public String getLoginNickName();

		public void Logout();

		public void enterPlatform(int obj);

		public void enterBBS();

		public void share(String title, String content, String url);

		public void userFeedback(int obj);

		public void createRole(String roleName);

		public void enterGame(String strZoneID);

		public void setServerName(String strServerName);

		public void realNameRegist(int obj, String userID);

		public void antiAddictionQuery(int obj, String userID);

		public void Pay(int obj, String strOrderSerial, String strProductName,
				String strProductDesc, double dMoneyAmount,
				double dExchangeRate, int nExtInfo, boolean bIsCaihongMobilePay);

		public void PayForCoin(int obj, String strOrderSerial,
				String strProductName, int nMoneyAmount);

		public void initSDK();

		public void showFloatBar();

		public void hideFloatBar();
		
		public void showBalance();

		public void onRestart();

		public void onStart();

		public void onResume();

		public void onPause();

		public void onStop();

		public void enterApp(int object);

		public void onActivityResult(int requestCode, int resultCode,
				Intent data);

		public void exit();

		public void onDestroy();
	}

	public static OnCallNdComListener getListener() {
		return listener;
	}

	public static void setListener(OnCallNdComListener listener) {
		MLog.d("setListener");
		NdCom.listener = listener;
	}

	/**
	 * Native init runs before the network check.
	 */
	public NdCom(Activity activity, Handler handler) {
		MLog.d("NdCom");
		mActivity = activity;
		goHandler = handler;
		NdComInitJni();
		initSDK();
	}

	/**
	 * checkNetWork either hands over to listener.initSDK or starts the no-network dialog flow.
	 */
	public void initSDK() {
		MLog.d("initSDK");
		checkNetWork();
		if (Tool.getNetworkType(mActivity) == Tool.NET_TYPE_NONE) {
			return;
		}
	}

	public String getVersion() {
		MLog.d("getVersion");
		return listener.getVersion();
	}

	/**
	 * Schedules sdkLogin on the static timer, first after 1 ms and then every 50 ms. This method
	 * never stops it; each call stores a new Timer and task in the static fields.
	 */
	public void Login(int obj, boolean guest) {
		MLog.d("Login");
		object = obj;
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				sdkLogin(object, guest);
			}
		};
		timer.scheduleAtFixedRate(task, 1, 50);
	}

	protected void sdkLogin(int obj, boolean guest) {
		MLog.d("sdkLogin");
		object = obj;
		// Cleared before platform screens open, here and in the other forwarding calls that show
		// SDK UI.
		Global.mustPause = false;
		listener.sdkLogin(obj, guest);
	}

	public int getLoginStatus() {
		MLog.d("getLoginStatus");
		return listener.getLoginStatus();
	}

	public void guestRegist(int obj) {
		MLog.d("guestRegist");
		object = obj;
		listener.guestRegist(obj);
	}

	public String getSessionId() {
		MLog.d("getSessionId");
		return listener.getSessionId();
	}

	public String getLoginUin() {
		MLog.d("getLoginUin");
		return listener.getLoginUin();
	}

	public String getLoginNickName() {
		MLog.d("getLoginNickName");
		return listener.getLoginNickName();
	}

	public void Logout() {
		MLog.d("Logout");
		listener.Logout();
	}

	public void enterApp(int obj) {
		MLog.d("enterApp");
		object = obj;
		Global.mustPause = false;
		listener.enterApp(obj);
	}

	public void enterPlatform(int obj) {
		MLog.d("enterPlatform");
		object = obj;
		Global.mustPause = false;
		listener.enterPlatform(obj);
	}

	public void enterBBS() {
		MLog.d("enterBBS");
		Global.mustPause = false;
		listener.enterBBS();
	}

	public void share(String _title, String _content, String _url) {
		MLog.d("share");
		Global.mustPause = false;
		listener.share(_title, _content, _url);
	}

	public void userFeedback(int obj) {
		MLog.d("userFeedback");
		Global.mustPause = false;
		listener.userFeedback(obj);
	}

	/**
	 * Role, zone and server calls forward without touching object or Global.mustPause.
	 */
	public void createRole(String roleName) {
		MLog.d("createRole : " + roleName);
		listener.createRole(roleName);
	}

	public void enterGame(String strZoneID) {
		MLog.d("enterGame : " + strZoneID);
		listener.enterGame(strZoneID);
	}

	public void setServerName(String strServerName) {
		MLog.d("setServerName : " + strServerName);
		listener.setServerName(strServerName);
	}

	public void realNameRegist(int obj, String userID) {
		object = obj;
		Global.mustPause = false;
		listener.realNameRegist(obj, userID);
	}

	public void antiAddictionQuery(int obj, String userID) {
		object = obj;
		Global.mustPause = false;
		listener.antiAddictionQuery(obj, userID);
	}

	/**
	 * A random UUID with its hyphens removed, giving 32 lowercase hex characters.
	 */
	public String getOrderSerial() {
		UUID uuid = UUID.randomUUID();
		String orderId = uuid.toString().replaceAll("-", "");
		MLog.d("getOrderSerial orderId:" + orderId);
		return orderId;
	}

	public void Pay(int obj, String strOrderSerial, String strProductName,
			String strProductDesc, double dMoneyAmount, double dExchangeRate,
			int nExtInfo, boolean bIsCaihongMobilePay) {
		// Logs every payment argument in one message, separated by ": ".
		MLog.d("pay order: name: des: price: oPrice: count: isAsyn \n"
				+ strOrderSerial + ": " + strProductName + ": "
				+ strProductDesc + ": " + dMoneyAmount + ": " + dExchangeRate
				+ ": " + nExtInfo + ": " + bIsCaihongMobilePay);
		Global.mustPause = false;
		object = obj;
		listener.Pay(obj, strOrderSerial, strProductName, strProductDesc,
				dMoneyAmount, dExchangeRate, nExtInfo, bIsCaihongMobilePay);
	}

	public void PayForCoin(int obj, String strOrderSerial,
			String strProductName, int nMoneyAmount) {
		MLog.d("PayForCoin");
		object = obj;
		Global.mustPause = false;
		listener.PayForCoin(obj, strOrderSerial, strProductName, nMoneyAmount);
	}

	public void showFloatBar() {
		MLog.d("NdCom showFloatBar");
		listener.showFloatBar();
	}

	public void hideFloatBar() {
		MLog.d("NdCom hideFloatBar");
		listener.hideFloatBar();
	}
	
	public void showBalance() {
		MLog.d("NdCom showBalance");
		listener.showBalance();
	}
	
	public void onRestart() {
		MLog.d("NdCom onRestart");
		listener.onRestart();
	}

	public void onStart() {
		MLog.d("NdCom onStart");
		listener.onStart();
	}

	public void onResume() {
		MLog.d("NdCom onResume");
		listener.onResume();
	}

	public void onPause() {
		MLog.d("NdCom onPause");
		listener.onPause();
	}

	public void onStop() {
		MLog.d("NdCom onPause");
		listener.onStop();
	}

	public void exit() {
		MLog.d("NdCom exit");
		listener.exit();
	}

	/**
	 * Releases native state when the instance is garbage-collected; onDestroy also calls
	 * NdComUninitJni.
	 */
	@Override
	protected void finalize() {
		MLog.d("NdCom finalize");
		NdComUninitJni();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		listener.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Native state is released before the listener's onDestroy runs.
	 */
	public void onDestroy() {
		MLog.d("NdCom onDestroy");
		NdComUninitJni();
		listener.onDestroy();
	}

	/**
	 * Native methods: the library loaded by glActivity's static block must be in place before the
	 * constructor calls NdComInitJni.
	 */
	private native int NdComGetAppID();

	private native String NdComGetAppKey();

	private native void NdComInitJni();

	private native void NdComUninitJni();
}
