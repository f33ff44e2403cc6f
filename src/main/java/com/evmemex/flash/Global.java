/*
 * Holds static state shared across the package. This includes screen size and orientation, the
 * single renderer, player and network objects, native input and frame entry points, a debug log
 * printer, and storage names. Download reads gView and preferencesName from here.
 */
package com.evmemex.flash;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.LogPrinter;

@SuppressLint("SdCardPath")
public class Global {
	/* 设备分辨率 */
	public static int gDpi;
	
	public static int screenOrientation = 0; //当前屏幕翻转
	public static int screenWidth = 0, screenHeight = 0; //宽度和高度
	public static Animated gAnimated = null; //播放器
	public static glView gView = null; //播放渲染类
	public static Socket gSocket = null; //网络
	public static Http gHttp = null; //Http网络

	public static native void keyEvent(int type, int value);
	public static native void touchEvent(int id, int type, int x, int y);	
	public static native void init(int width, int height);
	public static native void step();
	public static native void resume();
	public static native void nativeMessage(int id, int message, String buf);

	/* 状态标志 */
	public static boolean mustPause = true; //是否变化则暂停
	
	/* 打印调试日志 */
	public static final LogPrinter Printf = new LogPrinter(Log.DEBUG, "IavaDebug");

	/* 路径 */
	public static final String workPath = "/sdcard/";
	/**
	 * The preferences file that Download uses for its resume record.
	 */
	public static final String preferencesName = "com.evmemex.flash.prefs"; //记录文件
	public static final String mainFileName = "Main.swf";
	public static String projectPath;
}
