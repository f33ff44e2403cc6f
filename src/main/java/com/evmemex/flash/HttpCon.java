/*
 * Runs one HTTP GET or POST per instance on its own worker thread and streams the reply to native
 * code. The constructor picks the method and starts the request at once. The thread applies the
 * caller's raw header block and executes through one static client shared by all instances. It
 * reports progress as (mObject, event, code) calls through sendMessage, while body chunks go to
 * HttpGetDataJni after HttpSetSizeJni has given the expected length. Event 0 carries the status
 * code and 3 follows each chunk; a successful run ends with 1, and every caught failure sends 2
 * and stops the thread.
 */
package com.evmemex.flash;

import android.net.http.AndroidHttpClient;
import android.os.SystemClock;

import com.evmemex.third.utils.MLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpCon {
	private String urlStr = null;
	private String methodStr = null;
	private String mHeader = null;
	private byte[] mContent = null;
	// http服务器回应中的数据长度
	private int size = 0;
	// http已经读取的长度
	private int readed = 0;
	/**
	 * Static, so every instance shares one client. It is created on the first getClient call, which
	 * is synchronized so that two first requests make only one, and then reused.
	 */
	private static AndroidHttpClient httpclient = null;
	private Thread mThread;
	private TimerTask task;
	private Timer timer;
	long lastTime = 0;
	private int mObject = 0;

	public HttpCon(int object, String url, String method, String header,
			byte[] content) {
		urlStr = url;
		methodStr = method;
		// 客户端的HTTP请求头
		mHeader = header;
		// 客户端的HTTP请求内容
		mContent = content;
		// 回调时用于标识请求的对象
		mObject = object;

		// Dispatch comes last because post and get start a thread that reads mHeader, mContent and
		// mObject. Any method name other than a case-insensitive "post", such as "GET" or "put",
		// is sent as a GET.
		if (methodStr.equalsIgnoreCase("post"))
			post(url);
		else
			get(url);
	}

	private static synchronized AndroidHttpClient getClient() {
		if (httpclient == null) {
			httpclient = AndroidHttpClient
					.newInstance("Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.62 Safari/537.36");
			MLog.d("new httpClient");
		}

		return httpclient;
	}

	/**
	 * Builds the POST with 10 s connect and read timeouts and redirect following turned off, so a
	 * 3xx status and its body are passed on as they are rather than followed.
	 */
	private HttpPost getHttpPost(String url) {
		HttpPost httpPost = new HttpPost(url);

		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		httpParameters.setParameter("http.protocol.handle-redirects", false);
		httpPost.setParams(httpParameters);

		return httpPost;
	}

	/**
	 * Same timeouts and redirect setting as getHttpPost, for a GET.
	 */
	private HttpGet getHttpGet(String url) {
		HttpGet httpGet = new HttpGet(url);

		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		httpParameters.setParameter("http.protocol.handle-redirects", false);
		httpGet.setParams(httpParameters);

		return httpGet;
	}

	/**
	 * Tags every event with mObject so the receiver can tell concurrent requests apart; the events
	 * used are 0 (with the status as code), 1, 2 and 3, and code is 0 for all but event 0.
	 */
	private void sendMessage(int event, int code) {
		Global.gView.httpMessage(mObject, event, code);
	}

	// 发起post请求，在子线程中读取结果并传给c++
	public void post(final String url) {

		MLog.d("线程:" + mObject + " : Http post url: " + urlStr);
		final HttpPost httpRequest = getHttpPost(url);

		new Thread() {

			public void run() {
				// 判断是否有请求HTTP头
				if (mHeader != null) {
					// The header block is CRLF-separated "Name:Value" lines; splitting with limit
					// 2 cuts only at the first colon, so "Host:example.com:8080" gives key "Host"
					// and value "example.com:8080". A space after the colon stays in the value,
					// and setHeader keeps only the last value of a repeated name.
					String[] headers = mHeader.split("\r\n");
					for (int i = 0; i < headers.length; i++) {
						String temp[] = headers[i].split(":", 2);
						String key = temp[0];
						String value = temp[1];
						httpRequest.setHeader(key, value);
					}
				}

				// 判断是否有请求内容
				if (mContent != null) {
					final InputStream instream = new ByteArrayInputStream(
							mContent);
					MLog.d("mContent : " + new String(mContent));
					HttpEntity entity;
					// Giving the entity the exact array length lets the client send a fixed
					// Content-Length instead of chunked encoding.
					entity = new InputStreamEntity(instream, mContent.length);
					httpRequest.setEntity(entity);
				}

				HttpResponse httpResponse;
				// The log lists only headers set on the request itself, not ones the client adds
				// during execute.
				Header[] httpHeaders = httpRequest.getAllHeaders();
				for (int i = 0; i < httpHeaders.length; i++)
					MLog.net(httpHeaders[i].getName() + ":" + httpHeaders[i].getValue());

				try {
					// Locking on the shared client makes execute calls from all instances run one
					// at a time; only execute is inside the lock, so bodies of different requests
					// can still be read in parallel.
					synchronized (getClient()) {
						httpResponse = getClient().execute(httpRequest);
					}
				} catch (ClientProtocolException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject
							+ ": httpclient.execute(httpRequest) ClientProtocolException : "
							+ e.toString());
					return;
				} catch (IOException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject
							+ ": httpclient.execute(httpRequest) IOException : "
							+ e.toString());
					return;
				}

				int status = httpResponse.getStatusLine().getStatusCode();
				MLog.d("线程:" + mObject + ":post status : " + status);
				// Status is reported before the body is read and for any code, so a 404 or 500
				// reply still streams its body and can still end with event 1.
				sendMessage(0, status);

				HttpEntity entity = httpResponse.getEntity();
				// A reply without a body, such as 204, is read as an empty one.
				if (entity == null) entity = new ByteArrayEntity(new byte[0]);
				InputStream input = null;
				try {
					input = entity.getContent();
				} catch (IllegalStateException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject
							+ ": httpResponse.getEntity() IllegalStateException : "
							+ e.toString());
					return;
				} catch (IOException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject
							+ ": httpResponse.getEntity() IOException : "
							+ e.toString());
					return;
				}
				// getContentLength returns -1 when the reply gives no length, as with chunked
				// bodies; that is clamped to 0, which later turns off the short-read check.
				size = (int) entity.getContentLength();
				MLog.d("线程:" + mObject + ":post size : " + size);
				if (size < 0) {
					size = 0;
				}
				// Native code learns the expected length before the first chunk arrives.
				HttpSetSizeJni(mObject, size);
				// 从输入流中读取数据
				readed = 0;
				// Each read fills at most 30720 bytes of this reused buffer; only the first ret
				// bytes of a call are new, and the next read overwrites them.
				byte[] buf = new byte[1024 * 30];
				int ret = -1;
				try {
					while ((ret = input.read(buf)) != -1) {
						readed = readed + ret;
						// Example: a 50000-byte body may arrive as 30720 then 19280 bytes, giving
						// two data calls each followed by event 3, with readed ending at 50000.
						HttpGetDataJni(mObject, buf, ret);
						sendMessage(3, 0);
						MLog.d("线程:" + mObject + ": readedSize:"
								+ (readed));
						SystemClock.sleep(1);
					}
				} catch (IOException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject + ": input.read(buf) IOException : "
							+ e.toString());
					return;
				}
				try {
					input.close();
				} catch (IOException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject + ": input.close() IOException : "
							+ e.toString());
					return;
				}
				// With size 50000, a stream that ends after 40000 bytes reports 2; when size is 0,
				// any amount read counts as complete.
				if (readed < size && size > 0) {
					MLog.d("线程:" + mObject + ":Http Size Error !!");
					sendMessage(2, 0);
				} else {
					sendMessage(1, 0);
					MLog.d("线程:" + mObject + ":Http post complite !!");
				}
				System.gc();
			}

		}.start();
	}

	// 发起get请求，在子线程中读取结果并传给c++
	public void get(final String url) {

		MLog.d("线程:" + mObject + " : Http get url: " + urlStr);
		final HttpGet httpRequest = getHttpGet(url);

		new Thread() {

			// Same sequence as post, except that no request body is attached.
			public void run() {
				// 判断是否有请求HTTP头
				if (mHeader != null) {
					String[] headers = mHeader.split("\r\n");
					for (int i = 0; i < headers.length; i++) {
						String temp[] = headers[i].split(":", 2);
						String key = temp[0];
						String value = temp[1];
						httpRequest.setHeader(key, value);
					}
				}
				
				Header[] httpHeaders = httpRequest.getAllHeaders();
				for (int i = 0; i < httpHeaders.length; i++)
					MLog.net(httpHeaders[i].getName() + ":" + httpHeaders[i].getValue());
				
				HttpResponse httpResponse;
				try {
					synchronized (getClient()) {
						httpResponse = getClient().execute(httpRequest);
					}
				} catch (ClientProtocolException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject
							+ ": httpclient.execute(httpRequest) ClientProtocolException : "
							+ e.toString());
					return;
				} catch (IOException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject
							+ ": httpclient.execute(httpRequest) IOException");
					return;
				}

				int status = httpResponse.getStatusLine().getStatusCode();
				MLog.d("线程:" + mObject + ":get status : " + status);
				sendMessage(0, status);

				HttpEntity entity = httpResponse.getEntity();
				// A reply without a body, such as 204, is read as an empty one.
				if (entity == null) entity = new ByteArrayEntity(new byte[0]);
				InputStream input = null;
				try {
					input = entity.getContent();
				} catch (IllegalStateException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject
							+ ": httpResponse.getEntity() IllegalStateException : "
							+ e.toString());
					return;
				} catch (IOException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject
							+ ": httpResponse.getEntity() IOException : "
							+ e.toString());
					return;
				}

				size = (int) entity.getContentLength();
				MLog.d("线程:" + mObject + ":get size : " + size);
				if (size < 0) {
					size = 0;
				}
				HttpSetSizeJni(mObject, size);
				// 从输入流中读取数据,读到达结尾
				readed = 0;
				byte[] buf = new byte[1024 * 30];
				int ret = -1;
				try {
					while ((ret = input.read(buf)) != -1) {
						readed = readed + ret;
						HttpGetDataJni(mObject, buf, ret);
						sendMessage(3, 0);
						MLog.d("线程:" + mObject + ": readedSize33:"
								+ (readed));
						SystemClock.sleep(1);
					}
				} catch (IOException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject + ": input.read(buf) IOException : "
							+ e.toString());
					return;
				}
				try {
					input.close();
				} catch (IOException e) {
					sendMessage(2, 0);
					e.printStackTrace();
					MLog.e("线程:" + mObject + ": input.close() IOException : "
							+ e.toString());
					return;
				}
				if (readed < size && size > 0) {
					MLog.d("线程:" + mObject + ": Http Size Error !!");
					sendMessage(2, 0);
				} else {
					sendMessage(1, 0);
					MLog.d("线程:" + mObject + ": Http get complite !!");
				}
				System.gc();
			}

		}.start();
	}

	/**
	 * Receives one chunk: data is the reused read buffer and size the count of valid leading
	 * bytes.
	 */
	public native void HttpGetDataJni(int id, byte[] data, int size);

	/**
	 * Called once per request before any data, with 0 when the length is unknown.
	 */
	public native void HttpSetSizeJni(int id, int size);
}
