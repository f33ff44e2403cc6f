/*
 * Hosts the game screen. On creation it keeps the screen on, hands the layout's GL view, text
 * field and image to the shared Global holder and to helper objects, starts analytics, shows the
 * platform float bar through NdCom and turns on push handling. Back, volume and home keys are
 * handled here, and all other key presses go to the GL view as down and up events. Lifecycle
 * callbacks are passed on to NdCom, the view and the media player. The system screen-off timeout
 * is overridden on resume and put back on pause and destroy, using the value read at creation.
 */
package com.evmemex.flash;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.evmemex.third.NdCom;
import com.evmemex.third.utils.MLog;
import com.evmemex.third.utils.Utils;
import com.alsatra.res.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.entity.UMessage;

import java.util.List;

public class glActivity extends Activity {
	static{
		// Loads the native library when the class is loaded, before onCreate runs and before
		// NdCom's constructor calls its native init.
		System.loadLibrary("iavaFlashJni");
	}
	private PushAgent mPushAgent;
	private glView mView;
	private Media mMedia;
	private Tool mTool;
	/**
	 * The device's screen-off timeout in milliseconds, captured in onCreate and written back by
	 * onPause and recoverScreenTimeOut; it stays 0 if the setting cannot be read.
	 */
	private int defTimeOut;
	private boolean isAppForeground = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.gl);

		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.onError(this);

		isAppForeground = true;
		ViewGroup		vgMain = (ViewGroup) findViewById(R.id.main);
		mView 			= (glView) findViewById(R.id.glview);
		Global.gView 		= mView;
		EditText 		mEdit 		= (EditText)findViewById(R.id.edit);
		ImageView 		mAnimated 	= (ImageView)findViewById(R.id.animated);
		try
		{
			// 60000000 is the value setScreenTimeOut writes. If it is already stored, the reading
			// is the game's own override rather than the user's setting, so 180000 ms (3 minutes)
			// is kept instead; otherwise restoring would write the override back.
			defTimeOut = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT);
			if(defTimeOut == 60000000)
				defTimeOut = 180000;
		}
		catch(Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Helpers are built after the views are found. Only mMedia and mTool are kept here, for
		// the lifecycle and back-key handling below.
		new Download(this);
		new Unzip(this);
		new Font();
		mMedia 			= new Media(this);	
		Global.gAnimated 	= new Animated(this,mAnimated);		
		new Input(this,mEdit);		
		mTool 			= new Tool(this, vgMain);		
		Global.gHttp 		= new Http();
		Global.gSocket 	= new Socket();
		
		MLog.d("glActivity complite");
		// First getInstance call: it creates the NdCom singleton, which runs its network check,
		// then asks the listener to show the float bar.
		NdCom.getInstance(this, handler).showFloatBar();
        setUmengPush();
	}
	
	private void setUmengPush() {
		mPushAgent = PushAgent.getInstance(this);
		// Handles custom push messages. If no process of this package is in the foreground, it
		// starts the package's MainActivity, so a message brings the app up only when the user is
		// not already in it.
		UHandler umsgHandler = new UHandler() {

			@Override
			public void handleMessage(Context context, UMessage msg) {
				MLog.e("UMENG push: " + msg.custom);
				ApplicationInfo app = context.getApplicationInfo();
				String launchClass = app.packageName + ".MainActivity";
				Class<?> mainClass = null;
				try {
					mainClass = Class.forName(launchClass);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				boolean isAppRunning = false;
				ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
				String packageName = context.getApplicationContext().getPackageName();
				List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
				// A null process list counts as not running, so the main activity is launched.
				if (list == null)
					isAppRunning = false;
				else
					for (ActivityManager.RunningAppProcessInfo info : list) {
						if (info.processName.equals(packageName)
								&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							isAppRunning = true;
						}
					}
				if (!isAppRunning) {
					Intent launcherIntent = new Intent(context, mainClass);// 自己的Activity类名
					// NEW_TASK is required because the context passed in need not be an activity.
					launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(launcherIntent);
				}
			}
		};
		mPushAgent.setMessageHandler(umsgHandler);
		// Quiet window from 23:00 to 7:00.
		mPushAgent.setNoDisturbMode(23, 0, 7, 0);
		mPushAgent.enable();
		MLog.e("umeng push is enable:"+mPushAgent.isEnabled());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When webViewBack returns false, the exit is handed to the platform listener.
			if(!mTool.webViewBack()){
				NdCom.getInstance(this, handler).exit();
			}
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Returning false lets the system handle volume keys, here and in onKeyUp; every other
			// key is consumed.
			return false;

		}else if (keyCode == KeyEvent.KEYCODE_HOME) {
			isAppForeground = false;

		}else {
			Global.gView.onKeyEvent(KeyEvent.ACTION_DOWN,keyCode);
		}

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return false;

		}else {
			Global.gView.onKeyEvent(KeyEvent.ACTION_UP,keyCode);
		}

		return true;
	}

	public void setScreenTimeOut()
	{
		MLog.i("游戏释获得幕超时锁");
		Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,60000000);
	}

	public void recoverScreenTimeOut()
	{
		MLog.i("游戏释放屏幕超时锁");
		Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,defTimeOut);
	}

	@Override
	public void onPause() {
		NdCom.getInstance(this, handler).onPause();
		// Undoes the override from onResume on every pause, so the device's own timeout applies
		// while the game is in the background.
		Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,defTimeOut);
		MobclickAgent.onPause(this);
		super.onPause();		
		mView.onPause();		
		mMedia.pauseAllMusic();
	}

	@Override
	public void onResume() {
		super.onResume();
		mView.onResume();
		mMedia.resumeAllMusic();
		MobclickAgent.onResume(this);
		// Reapplied on every resume, pairing with the restore in onPause.
		setScreenTimeOut();
		NdCom.getInstance(this, handler).onResume();
		isAppForeground = true;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		NdCom.getInstance(this, handler).onRestart();
	}
	@Override
	protected void onStart() {
		super.onStart();
		NdCom.getInstance(this, handler).onStart();
	}
	@Override
	protected void onStop() {
		if (!Utils.isAppOnForeground(this)) {
			isAppForeground = false;
		}
		super.onStop();
		NdCom.getInstance(this, handler).onStop();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NdCom.getInstance(this, handler).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the timeout before the process is killed, since nothing runs after killProcess.
		recoverScreenTimeOut();
		NdCom.getInstance(this, handler).onDestroy();
		// Ending the process drops all static state, including the NdCom singleton and the Global
		// references.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread. NdCom posts
	 * its dialogs and SDK calls through it.
	 */
	private Handler handler = new Handler();
}
