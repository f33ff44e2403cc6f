/*
 * Tracks HttpCon objects by id from Load until Close, and forwards HttpMessage to native code only
 * while the id is registered. The constructor installs a process-wide cookie manager that accepts
 * all cookies before native init runs.
 */
package com.evmemex.flash;

import android.util.SparseArray;

import com.evmemex.third.utils.MLog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/* 网络连接 类*/
public class Http {
	/* 变量 */
	private HttpCon mHttpCon = null;
	
	private SparseArray<HttpCon> handleMap = new SparseArray<HttpCon>();
	
	/* jni方法 */
	public native void HttpInitJni();
	public native void HttpUninitJni();
	public native void HttpMessageJni(int id, int connect, int flow);
	
	/* 构造函数 */
	public Http() {
		//Cookie
		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		// setDefault is process-wide, so later URL connections in the app share this cookie store.
		CookieHandler.setDefault(cookieManager);
		
		HttpInitJni();
	}

	@Override
	protected void finalize() {
		HttpUninitJni();
	}
	
	/* 下载网页 */
	public void Load(int id, String url, String data, String path, byte[] sendBuf) {
		HttpCon curLoad = new HttpCon(id, url, data, path, sendBuf);
		// Loading with an id already in use replaces the earlier entry.
		handleMap.put(id, curLoad);
	}
	
	/* 关闭网页连接 */
	public void Close(int curId){
		MLog.d("线程:" + curId + " : close");
		HttpCon curLoad = handleMap.get(curId);
		if (curLoad != null) {
			handleMap.remove(curId);
		}
	}

	/* 网页消息回传 */
	public void HttpMessage(int curId, int flowId, int flowCount) {
		HttpCon curLoad = handleMap.get(curId);
		if (curLoad != null) {
			// Messages for closed or unknown ids are dropped.
			HttpMessageJni(curId, flowId, flowCount);
		}
	}
}
