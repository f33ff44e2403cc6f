/*
 * Downloads one URL into a ".tmp" file using four ranged connections, then renames it to the
 * target name. start launches a DownloadAll thread. That thread reads the content length, restores
 * per-part byte counts from shared preferences through checkRecord, splits the length into equal
 * blocks, and starts one DownloadOne per block. Each DownloadOne streams its range into the shared
 * file and reports every chunk through updateRecord under the static lock. downloadLoop is shared
 * by all parts: stop or the first failing part clears it, and every part then leaves its read loop
 * after the current chunk.
 */
package com.evmemex.flash;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/************************************************
 * 多线程下载
 ***********************************************/
public class Download {

	/* 多重下载 */
	class DownloadAll extends Thread {
		private String urlStr;
		private String fileName;

		/**
		 * Writes the outer threadNum, realFileName and fresh flag arrays, so it must run before
		 * any DownloadOne is built; a second download on the same object replaces these shared
		 * fields.
		 */
		public DownloadAll(String url, int threadNum, String file) {
			urlStr = url;
			Download.this.threadNum = threadNum;
			realFileName = file;
			fileName = file + ".tmp";
			downloadFinish = new boolean[threadNum];
			threadRunning = new boolean[threadNum];
		}

		@Override
		public void run() {

			try {
				stateMessage = 0;
				URL url = new URL(urlStr); //创建url
				// The path must contain a '/', otherwise lastIndexOf gives -1, substring throws,
				// and the catch below reports DOWNLOAD_ERROR with code 0.
				File path = new File(fileName.substring(0, fileName.lastIndexOf("/"))); //检查目录是否存在，如没创建
				if (!path.exists()) {
					path.mkdirs();
				}
				File file = new File(fileName); //创建临时文件
				URLConnection conn;		
				conn = url.openConnection();//连接网址
				conn.setConnectTimeout(15000);
				// getContentLength gives -1 when the length is unknown, so a length of zero or
				// less ends here with error code 2 and no part is started.
				int threadFileSize = conn.getContentLength(); //获取文件信息
				if (threadFileSize > 0) {
					sendMessage(DOWNLOAD_START, threadFileSize);
				} else {
					//打开连接失败，不重试
					sendMessage(DOWNLOAD_ERROR, 2);
					return;
				}
				// cur[i] holds the bytes part i wrote in an earlier run, or zero when the record
				// does not match.
				int[] cur = checkRecord(urlStr, file, threadFileSize, threadNum);//检查进度
				for (int i = 0; i < threadNum; i++) {
					// Restored bytes are reported first, so the progress total counts data already
					// in the file.
					if (cur[i] > 0) sendMessage(DOWNLOAD_PROGRESS, cur[i]); //先发送上次记录
				}				
				// Example: 10 bytes over 4 parts gives block 2, so the parts cover 0-1, 2-3, 4-5
				// and the last covers 6-9, taking the remainder.
				int block = threadFileSize / threadNum; //计算划分数据
				DownloadOne[] mDownOnes = new DownloadOne[threadNum];
				// Must be true before the parts start, or their read loops would not run.
				downloadLoop = true;
				for (int i = 0; i < threadNum; i++) {
					DownloadOne one = null;
					// End positions are inclusive, and each start is moved forward by the restored
					// count for that part.
					if (i == threadNum - 1)	one = new DownloadOne(i, url, file, i * block + cur[i],	threadFileSize - 1); //默认加上上次记录
					else one = new DownloadOne(i, url, file, i * block + cur[i], (i + 1) * block - 1);
					one.start();
					mDownOnes[i] = one;
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(DOWNLOAD_ERROR, 0);
			}
		}
	}
	
	/* 单重下载 */
	class DownloadOne extends Thread {	
		private File mFile;		
		private URL mUrl;		
		private int curPosition;		
		private int endPosition;			
		private int mThreadID = -1;

		/**
		 * The finish flag starts false, so the all-finished check counts this part only once it
		 * passes its end.
		 */
		public DownloadOne(int threadID, URL url, File file, int curPosition, int endPosition) {
			this.mThreadID = threadID;
			this.mUrl = url;
			this.mFile = file;
			this.curPosition = curPosition;
			this.endPosition = endPosition;
			downloadFinish[threadID] = false;
		}

		@Override
		public void run() {
			Global.Printf.println("mThreadID:" + mThreadID + "Run");
			threadRunning[mThreadID] = true;
			URLConnection con = null;
			RandomAccessFile mAccessFile = null;
			InputStream mInput = null;
			byte[] buf = new byte[1024*1024];
			boolean reStartOne = true;
			boolean downloadAll = false;
			// A connection-reset error sets reStartOne and repeats the request; curPosition has
			// already advanced past the written bytes, so the retry asks only for the rest.
			while (reStartOne) {
				reStartOne = false;
				try {
					// A part restored past its end skips the request and goes straight to the
					// finish check.
					if (curPosition <= endPosition) {
						/* 当前点开始下载 */	
						Global.Printf.println("mThreadID:" + mThreadID + "start = " + curPosition + "; end = " + endPosition);
						con = mUrl.openConnection();
						con.setConnectTimeout(15000);
						con.setAllowUserInteraction(true);
						// Example: the last part of the 10-byte case sends "bytes=6-9"; bytes read
						// are written starting at curPosition.
						con.setRequestProperty("Range", "bytes=" + curPosition + "-" + endPosition); // 设置获取实体数据的范围
						mAccessFile = new RandomAccessFile(mFile, "rw");
						mAccessFile.seek(curPosition);
						mInput = con.getInputStream();
						// When downloadLoop is cleared, the loop ends without setting this part's
						// finish flag, so no finish is reported.
						while (curPosition <= endPosition && downloadLoop) {
							int read = mInput.read(buf);
							// End of stream before endPosition leaves the part unfinished with its
							// record kept.
							if (read < 0) break;
							mAccessFile.write(buf, 0, read);
							curPosition = curPosition + read;
							// The saved count grows only after the chunk is written, so a resume
							// starts no further than the data in the file.
							updateRecord(mThreadID, read);
						}
					}
					// Only the part that sets the last finish flag sees every flag set, and it alone
					// renames the file and reports the finish.
					synchronized (lock) {
						if (curPosition > endPosition) {
							downloadFinish[mThreadID] = true;
						}
						int i = 0;
						while (i < threadNum && downloadFinish[i]) i++;
						if (i == threadNum) downloadAll = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (e.getMessage() != null) {
						// Only these reset messages retry; the text is matched after upper- or
						// lower-casing.
						if (e.getMessage().toUpperCase().contains("ECONNRESET") || e.getMessage().toLowerCase().contains("unexpected end of stream") || e.getMessage().toLowerCase().contains("connection reset by peer")) //断开错误
							reStartOne = true;
						else { //其他错误
							int error = 0;
							// Error codes sent: 1 for no space, 2 for timeout or unreachable
							// network, and 0 for any other message.
							if (e.getMessage().toUpperCase().contains("ENOSPC")	|| e.getMessage().toLowerCase().contains("no space left on device")) { //空间不足
								error = 1;
							} else if (e.getMessage().toUpperCase().contains("ETIMEDOUT") || e.getMessage().toLowerCase().contains("connection timed out")	|| e.getMessage().toUpperCase().contains("ENETUNREACH")) { //打开失败
								error = 2;
							}							
							oneSendError(mThreadID, error);
						}
					} else { //未知错误
						oneSendError(mThreadID, 0);					
					}
				} finally {
					// Streams are closed on every pass, so a retry opens new ones.
					try {
						if (mInput != null) mInput.close();
						if (mAccessFile != null) mAccessFile.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			// The record is removed before the rename, so a later start of the same URL downloads
			// from zero.
			if (downloadAll) {
				deleteRecord();
				mFile.renameTo(new File(realFileName));
				sendMessage(DOWNLOAD_FINISH, 0);
			}
			// Cleared last, so the wait loop in oneSendError sees this part as stopped only after
			// its streams are closed.
			threadRunning[mThreadID] = false;
			Global.Printf.println("mThreadID:" + mThreadID + "Exit");
		}
	}

	/* 变量 */
	private static Object lock = new Object(); //更新进度时对象锁
	/**
	 * Time of the last progress message; it is set to 0 on DOWNLOAD_START, so the first progress
	 * is sent at once.
	 */
	private long lastTime;	//更新进度关系 		
	/**
	 * Progress bytes not yet sent.
	 */
	private int stateMessage; //缓冲进度		
	/**
	 * Id passed back with every message.
	 */
	private int mObject;//下载记录用
	private String realFileName;

	private int threadNum; //线程数目
	private boolean[] downloadFinish; //各个线程是否结束
	private boolean[] threadRunning; //各个线程是否运行
	private boolean downloadLoop; //全局循环，如果某个线程出错则停止全部线程
	
	//记录
	private final static String urlNameRecord = "DownloadUrlName";
	private final static String sizeRecord = "DownloadSize";
	private final static String numRecord = "DownloadNum";
	/**
	 * One key per part, formed by appending the index, for example DownloadCurrent3 for the last
	 * of four parts.
	 */
	private final static String currentRecord = "DownloadCurrent";

	private Context mContext;

	/* jni方法 */
	public native void DownloadInitJni();

	public native void DownloadUninitJni();

	/* 构造函数 */
	public Download(Context context) {
		mContext = context;
		DownloadInitJni();
	}

	@Override
	protected void finalize() {
		DownloadUninitJni();
	}

	/* 下载相关 */
	public void start(int object, String urlString, String saveFileName, String preDir) {
		// The part count is fixed at four; preDir and saveFileName are joined as given, so any
		// separator must come from preDir.
		mObject = object;
		DownloadAll mDownAll = new DownloadAll(urlString, 4, preDir + saveFileName);
		mDownAll.start();
	}

	public void stop() {
		// Parts end after their current chunk and keep their record, so a later start of the same
		// URL can resume.
		downloadLoop = false;
	}

	/* 下载回传信息*/

	private void sendMessage(int msg, int value) {
		// result stays null for DOWNLOAD_FINISH.
		String result = null;
		switch (msg) {
		case DOWNLOAD_START:
			Global.Printf.println("DOWNLOAD_START");
			lastTime = 0;
			result = String.valueOf(value);
			break;
		case DOWNLOAD_ERROR:
			Global.Printf.println("DOWNLOAD_ERROR");
			result = String.valueOf(value);
			break;
		case DOWNLOAD_PROGRESS:
			long nowTime = System.currentTimeMillis();
			// Progress bytes pile up in stateMessage and are sent at most once a second, only
			// while gView.isRunning; DOWNLOAD_FINISH sends what is left as progress first.
			stateMessage = stateMessage + value;
			if ((nowTime - lastTime < 1000) || !Global.gView.isRunning) {
				return;
			}
			result = String.valueOf(stateMessage);
			stateMessage = 0;
			lastTime = nowTime;
			break;
		case DOWNLOAD_FINISH:
			Global.Printf.println("DOWNLOAD_FINISH");
			if (stateMessage > 0) {
				Global.gView.nativeMessage(mObject, DOWNLOAD_PROGRESS, String.valueOf(stateMessage));
			}
			break;
		}
		Global.gView.nativeMessage(mObject, msg, result);
	}

	/* 进度记录 */
	private int[] checkRecord(String url,  File file, int fileSize, int threadNum) {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE);
		// The key is the name after the last '/', for example "Main.swf" from ".../a/Main.swf".
		String nowUrlName = url.substring(url.lastIndexOf("/") + 1); //记录url名字（不带路径）
		String urlName = mSharedPreferences.getString(urlNameRecord, "");
		int lastFileSize = mSharedPreferences.getInt(sizeRecord, 0);
		int lastThreadNum = mSharedPreferences.getInt(numRecord, 0);
		int[] cur = new int[threadNum];
		// Resume needs the same name, size and part count, and the temp file must still exist;
		// otherwise the old file is deleted and the counts restart at zero.
		if (urlName.compareTo(nowUrlName) == 0 && lastFileSize == fileSize&& lastThreadNum == threadNum && file.exists()) { //相同文件则读取上次记录
			for (int i = 0; i < threadNum; i++)
				cur[i] = mSharedPreferences.getInt(currentRecord + i, 0);
		} else { //不同文件则重新下载
			file.delete();
			SharedPreferences.Editor et = mSharedPreferences.edit();
			et.putString(urlNameRecord, nowUrlName);
			et.putInt(sizeRecord, fileSize);
			et.putInt(numRecord, threadNum);
			for (int i = 0; i < threadNum; i++) {
				cur[i] = 0;
				et.remove(currentRecord + i);
			}
			et.commit();
		}
		return cur;
	}
	
	private void updateRecord(int threadID, int value) {
		synchronized (lock) { // 注意数据处理同步
			sendMessage(DOWNLOAD_PROGRESS, value);
			SharedPreferences mSharedPreferences = mContext.getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE);
			// Each part has its own key, but the lock also keeps the shared stateMessage and
			// lastTime consistent across parts.
			int cur = mSharedPreferences.getInt(currentRecord + threadID, 0) + value;
			SharedPreferences.Editor et = mSharedPreferences.edit();
			et.putInt(currentRecord + threadID, cur);
			et.commit();
		}
	}

	private void deleteRecord() {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor et = mSharedPreferences.edit();
		et.remove(urlNameRecord);
		et.remove(sizeRecord);
		et.remove(numRecord);
		// Uses the current threadNum to know how many per-part keys exist.
		for (int i = 0; i < threadNum; i++)
			et.remove(currentRecord + i);
		et.commit();
	}
	
	/* 错误回传处理*/
	void oneSendError(int id, int error) {
		// Cleared before the lock is taken, so the part that gets in counts itself as stopped.
		threadRunning[id] = false;
		synchronized (lock) {
			// Only the first failing part gets in; it stops the others, waits until none is
			// running, then sends one error.
			if (downloadLoop) {
				downloadLoop = false;
				int i;
				do { //等待所有线程停止
					i = 0;
					while (i < threadNum && !threadRunning[i]) {
						i++;
					}
					// wait gives up the lock, which the other parts take to record their last chunk
					// before they can stop.
					if (i != threadNum) {
						try {
							lock.wait(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} while (i != threadNum);
				// Sent only after every part has stopped, so no progress from a part follows the
				// error.
				sendMessage(DOWNLOAD_ERROR, error);
			}
		}
	}

	/* 下载状态 */
	private static final int DOWNLOAD_START = 300; //开始下载
	/**
	 * Message ids passed to nativeMessage together with the string result.
	 */
	private static final int DOWNLOAD_ERROR = 301; //下载出错
	private static final int DOWNLOAD_PROGRESS = 302; //下载进度，最多每秒一次
	private static final int DOWNLOAD_FINISH = 303; //下载完整结束
}
