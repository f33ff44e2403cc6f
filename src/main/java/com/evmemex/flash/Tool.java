/*
 * Gives the native engine access to Android features: an in-app WebView overlay, alert dialogs,
 * clipboard, scheduled notifications, network, memory and storage figures, app version, locale and
 * analytics events. Asynchronous results go back through Global.gView.nativeMessage, tagged with
 * the object id stored by the latest openWeb or showDialog call and one of the event codes below.
 * The constructor builds and configures the WebView and registers with native code through
 * ToolInitJni, and finalize releases it. Because the Handler and WebView are created during
 * construction, an instance has to be built on the UI thread.
 */
package com.evmemex.flash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.text.ClipboardManager;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class Tool {

    /**
     * Values returned by getNetworkType; GPRS is 0x10 (16), unlike the 2 that getNetStatus uses
     * for non-wifi networks.
     */
    public static final int NET_TYPE_NONE = 0x0;
    public static final int NET_TYPE_WIFI = 0x1;
    public static final int NET_TYPE_GPRS = 0x10;

    /**
     * Event codes sent to nativeMessage: the first four with objectWeb, the last with objectPop.
     */
    private static final int WEBVIEW_FINISH = 215;
    private static final int WEBVIEW_FAIL = 216;
    private static final int WEBVIEW_REDIRECT = 217;
    private static final int WEBVIEW_CLOSE = 218;
    private static final int POP_BUTTON_CLICK = 200;

    private Activity mContext;
    private ViewGroup mViewGroup;
    private ClipboardManager mClipboard;
    /**
     * Native targets for callbacks; each openWeb or showDialog call replaces the stored id, so
     * only the latest caller is notified.
     */
    private int objectWeb;
    private int objectPop;

    private WebView mWebView;
    private boolean isWebViewOpen = false;

    // 用于在ui线程中展示UI组件
    private Handler mHandler = new Handler();

    public native void ToolInitJni();

    public native void ToolUninitJni();

    @SuppressLint("DefaultLocale")
    public static int getNetworkType(Context context) {
        int netType = NET_TYPE_NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        // Connected networks of any other type, such as ethernet, are still reported as
        // NET_TYPE_NONE.
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            netType = NET_TYPE_GPRS;
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NET_TYPE_WIFI;
        }
        return netType;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public Tool(Activity activity, ViewGroup viewGroup) {
        mContext = activity;
        mViewGroup = viewGroup;
        // 显示网页
        // 显示当前网页内容
        mWebView = new WebView(mContext);
        // 背景透明
        mWebView.setBackgroundColor(0);
        // 处理返回错误的问题
        mWebView.setWebViewClient(new MyWebViewClient());
        // 支持JavaScript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // 获取剪切板管理器
        mClipboard = (ClipboardManager) activity
                .getSystemService(Activity.CLIPBOARD_SERVICE);

        ToolInitJni();
    }

    /**
     * Native teardown is tied to garbage collection, so it runs at an unpredictable time or not at
     * all.
     */
    protected void finalize() {
        ToolUninitJni();
    }

    /**
     * Forwards page load events of the shared WebView to the native object in objectWeb.
     */
    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Global.Printf.println("onPageFinished:" + url);
            // 加载页面结束时
            Global.gView.nativeMessage(objectWeb, WEBVIEW_FINISH, null);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Global.Printf.println("onReceivedError:" + errorCode + description
                    + failingUrl);
            // 加载错误时
            Global.gView.nativeMessage(objectWeb, WEBVIEW_FAIL, "ErrorCode="
                    + errorCode + ",Error=" + description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Global.Printf.println("shouldOverrideUrlLoading:" + url);
            // 重定向加载时
            Global.gView.nativeMessage(objectWeb, WEBVIEW_REDIRECT, url);
            // Loading the URL here and returning true keeps redirects inside this WebView instead
            // of handing them to another app.
            view.loadUrl(url);
            return true;
        }
    }

    // 在WebView中打开
    public void openWeb(String sUrl, int object) {
        objectWeb = object;
        // A view can have only one parent, so closeWeb must run before openWeb is called again.
        mViewGroup.addView(mWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.loadUrl(sUrl);
        isWebViewOpen = true;
    }

    /**
     * Removes the view but keeps the instance, so a later openWeb reuses the same WebView.
     */
    public void closeWeb() {
        mViewGroup.removeView(mWebView);
        isWebViewOpen = false;
    }

    /**
     * Returns true when a back press was consumed: it steps back in page history or, at the first
     * page, notifies WEBVIEW_CLOSE and removes the view; false lets the caller handle back when no
     * page is open.
     */
    public boolean webViewBack() {
        boolean handle = false;
        if (isWebViewOpen) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                Global.gView.nativeMessage(objectWeb, WEBVIEW_CLOSE, null);
                closeWeb();
            }
            handle = true;
		}
		return handle;
	}

	// 在浏览器中打开
	public void openUrl(String str) {
		Uri uri = Uri.parse(str);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mContext.startActivity(intent);
	}

	// 本地消息
	public void Notification(int delay, String info) {
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// NotiRecevier receives the broadcast with the message under the "text" extra.
		Intent intent = new Intent(mContext, NotiRecevier.class);
		Bundle bundle = new Bundle();
		bundle.putString("text", info);
		intent.putExtras(bundle);
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		// delay is in seconds and is multiplied in int arithmetic, so 60 becomes 60000 ms, while
		// values above 2147483 overflow before the addition.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay
				* 1000, pi);
	}

	// 获取mac地址
	public String getMacAddress() {
		WifiManager wm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		return wi.getMacAddress();
	}

	public int getNetStatus() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
			return 0;
        // Returns 0 offline, 1 when the type name is wifi in any case, and 2 for every other
        // network, a different scale from getNetworkType.
        return ni.getTypeName().toLowerCase(Locale.ROOT).equals("wifi") ? 1 : 2;
	}

	// 获取内存可用
	public int getMemoryLeft() {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// availMem is in bytes, so the result is kilobytes; 3221225472 bytes gives 3145728.
		return (int) (mi.availMem / 1024);
	}

	// 获取app内存占用
	public int getMemoryUse() {
		// totalMemory is the heap the runtime currently holds, including free space inside it,
		// also in kilobytes.
		return (int) (Runtime.getRuntime().totalMemory() / 1024);
	}

	// 获取磁盘可用
	@SuppressLint("SdCardPath")
	public int getDeviceLeft() {
		StatFs stat = new StatFs("/sdcard/");
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Example: 4096-byte blocks with 1000 available give 4096000 / 1024 = 4000 KB.
		long remain = availableBlocks * blockSize / 1024;

		// Above Integer.MAX_VALUE kilobytes, about 2 TiB, the cast wraps.
		return (int) remain;
	}

	// 获取apk的版本号
	public String getVersion() {
		// Stays empty when versionName is null or empty or the package lookup throws.
		String version = "";
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					mContext.getPackageName(), 0);
			String tmp = info.versionName;
            if (tmp != null && tmp.length() > 0) version = tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
		return version;
	}

	// 粘贴板读
	public String readClipboard() {
        CharSequence text = mClipboard.getText();
        if (text == null) return "";
        else return text.toString();
    }

    // 粘贴板写
    public void writeClipboard(String str) {
        mClipboard.setText(str);
    }

    // 自定义事件
    public void customEvent(String key, String value) {
        MobclickAgent.onEvent(mContext, key, value);

    }

    /**
     * Events go to the analytics SDK; begin and end calls are paired by key to time an event.
     */
    public void customBeginEvent(String key) {
        MobclickAgent.onEventBegin(mContext, key);
    }

    public void customEndEvent(String key) {
        MobclickAgent.onEventEnd(mContext, key);
    }

    // get config
    public String getConfigParams(String key) {
        return MobclickAgent.getConfigParams(mContext, key);
    }

    // get local lang
    public String localLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Gives forms such as en_US; with no country set it ends in an underscore, as en_.
        language += "_" + Locale.getDefault().getCountry();
        return language;
    }

    public void showDialog(int object, String title, String msg,
                           String[] button) {
        objectPop = object;
		// Each present button reports its index 0, 1 or 2 to objectPop; entries past the third are
		// ignored, and an empty array gives a dialog with no buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(msg);
		builder.setTitle(title);
		if (button.length >= 1) {
			builder.setPositiveButton(button[0],
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Global.gView.nativeMessage(objectPop,
                                    POP_BUTTON_CLICK, String.valueOf(0));
                            // The first button ends the whole process once the engine has handled
                            // its click, which is queued ahead of the kill on the GL thread.
                            Global.gView.queueEvent(new Runnable() {
                                public void run() {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                        }
                    });
        }
        if (button.length >= 2) {
            builder.setNeutralButton(button[1],
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Global.gView.nativeMessage(objectPop,
                                    POP_BUTTON_CLICK, String.valueOf(1));
                        }
                    });
        }
        if (button.length >= 3) {
            builder.setNegativeButton(button[2],
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Global.gView.nativeMessage(objectPop,
                                    POP_BUTTON_CLICK, String.valueOf(2));
                        }
                    });
        }

        // 事件通知在ui线程中完成
        mHandler.post(new Runnable() {
            public void run() {
                // Only showing is posted to the handler; the builder is filled on the calling
                // thread.
                builder.create().show();
            }
        });

    }

	// 退出游戏
	public void exit() {
		// Finishes the activity only; unlike the first dialog button it does not kill the process.
		mContext.finish();
	}
}
