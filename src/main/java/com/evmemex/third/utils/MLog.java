/*
 * Writes tagged log lines to logcat and appends them, timestamped, to AndroidLog.txt in the
 * project's external folder. init must run first: it sets initFlag. Only when AndroidConfig.xml
 * exists there does it set up the log file, the date format and the level from a buglevel element.
 * Without that config LEVEL becomes 100, which mutes every method, so writeFile is never reached
 * with a null logFile or format.
 */
package com.evmemex.third.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 用于应用程序日志记录
 */
public class MLog {

	private final static String TAG = "mobi2sns";

	private static SimpleDateFormat format;

	private static File config = null;

	private static File logFile = null;

	private static FileWriter writer = null;

	/** 需要显示的级别 */
	public static int LEVEL = 2;

	private final static int NET = 2;
	private final static int D = 3;
	private final static int I = 4;
	private final static int E = 5;

	private static boolean initFlag = false;

	private static boolean animated = false;
	private static boolean assets = false;
	private static boolean download = false;
	private static boolean http = false;
	private static boolean media = false;
	private static boolean notify = false;
	private static boolean socket = false;

	/**
	 * 初始化Log管理器
	 * 
	 * @param projectName
	 *            项目名
	 */
	public static void init(String projectName) {

		initFlag = true;

		config = new File(Environment.getExternalStorageDirectory() + "/" + projectName+ "/AndroidConfig.xml");

		if (config.exists()) {

			logFile = new File(Environment.getExternalStorageDirectory() + "/"+ projectName + "/AndroidLog.txt");

			// hh is the 12-hour hour with no AM/PM field, so 1 AM and 1 PM stamp alike.
			format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss--SSS");

			String tag = null;
			String levelStr = null;

			try (FileReader reader = new FileReader(config)) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();

				parser.setInput(reader);

				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						// Only buglevel is read; if it appears more than once, the last one wins,
						// since each overwrites LEVEL.
						tag = parser.getName();
						if ("buglevel".equalsIgnoreCase(tag)) {
							levelStr = parser.nextText();
							LEVEL = Integer.parseInt(levelStr);
						}
						break;
					}
					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Marks a new session with a separator. Each call still adds a timestamp and its own
			// CRLF, so the "\r\n" entries become stamped empty lines around the dashed line.
			writeFile("\r\n");
			writeFile("\r\n");
			writeFile("-------------------------------------------------"
					+ format.format(new Date(System.currentTimeMillis()))
					+ "----------------------------------------------------\r\n");
			writeFile("\r\n");
			writeFile("\r\n");

		} else {
			LEVEL = 100;
		}
	}

	/**
	 * 系统消息
	 * 
	 * @param msg
	 */
	public static void i(String msg) {
		if (initFlag) {
			if (I > LEVEL) {
				Log.i(TAG, msg);
				writeFile(msg);
			}
		}
	}

	/**
	 * 网络信息
	 * 
	 * @param msg
	 */
	public static void net(String msg) {
		if (initFlag) {
			if (NET > LEVEL) {
				Log.i(TAG, msg);
				writeFile(msg);
			}
		}
	}

	/**
	 * 测试数据
	 * 
	 * @param msg
	 */
	public static void d(String msg) {
		if (initFlag) {
			if (D > LEVEL) {
				Log.d(TAG, msg);
				writeFile(msg);
			}
		}
	}

	/**
	 * 写文件
	 * 
	 * @param log
	 */
	private static void writeFile(String log) {

		// Locks on the shared logFile so writes from several threads don't interleave. The file is
		// reopened in append mode and closed on every call, so each line is written out before the
		// call returns.
		synchronized (logFile) {
			try {
				writer = new FileWriter(logFile, true);
				writer.write(format.format(new Date(System.currentTimeMillis()))
						+ " : " + log + "\r\n");
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
					writer = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 错误信息
	 * 
	 * @param msg
	 */
	public static void e(String msg) {
		if (initFlag) {
			if (E > LEVEL) {
				Log.e(TAG, msg);
				writeFile(msg);
			}
		}
	}

}
