/*
 * Startup screen: it finds the game's project folder, records screen size in Global, and opens
 * glActivity once enough progress messages reach its handler. mHandler ties the work together:
 * onCreate queues message 2, goCallback counts messages 0, 1 and 2 into progressTime, and message
 * 2 also writes the version file and starts Assets.Copy with the same handler. At PROGRESSTIME,
 * goRunGame keeps the logo up for at least logoMinTime before switching. A negative message shows
 * an error dialog that ends the process.
 */
package com.alsatra.mxw.uc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.evmemex.flash.Assets;
import com.evmemex.flash.Global;
import com.evmemex.flash.glActivity;
import com.evmemex.third.NdCom;
import com.evmemex.third.utils.MLog;
import com.evmemex.third.utils.Utils;
import com.alsatra.mxw.uc.impl.NdComImpl;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends Activity {

	public static final int PROGRESSTIME = 3; //启动游戏前需完成的步骤数
    /**
     * Created on the thread running onCreate, so its messages are handled on that thread's looper.
     * The delete thread posts here, and the same handler is passed to Assets.Copy and
     * NdCom.getInstance.
     */
    private Handler mHandler = new Handler(new goCallback());
    private int progressTime = 0;
    private ImageView mBg2;
    private NdCom ndCom;
    
    private long startTime;
    private final long logoMinTime = 1000;
    
    static {
		// Runs once when the class is first loaded, before onCreate. If the library can't be
		// loaded, an UnsatisfiedLinkError is thrown and the activity never starts.
		System.loadLibrary("iavaFlashJni");
	}
    
    private void goRunGame(){
    	MLog.d("goRunGame");
    	// Example: if the count completes 300 ms after startTime, the switch is posted 700 ms
    	// later, and at 1500 ms it happens at once. Either way finish() takes this screen off the
    	// back stack.
    	long logoTime = System.currentTimeMillis() - startTime;
    	if(logoTime < logoMinTime){
    		mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startActivity(new Intent(MainActivity.this, glActivity.class));
					finish();
				}
			}, logoMinTime - logoTime);
    	} else{
    		startActivity(new Intent(this, glActivity.class));
    		finish();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AssetManager am = this.getAssets();
    	try {
			// The first top-level asset entry holding Main.swf or Main.mbf becomes the project
			// folder. open() throwing is what marks a file as absent, and each stream that does
			// open is closed at once.
			String[] files = am.list("");
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String name = files[i];
					boolean hasSwf = true;
					boolean hasMbf = true;
					try {
						am.open(name + "/Main.swf").close();
					} catch (Exception e) {
						hasSwf = false;
					}
					try {
						am.open(name + "/Main.mbf").close();
					} catch (Exception e) {
						hasMbf = false;
					}

					if (hasSwf || hasMbf) {
						Global.projectPath = name;
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Manifest meta-data is used only if projectPath is still null after the scan. That lookup
		// runs before MLog.init, so any log line it writes is dropped.
		if (Global.projectPath == null) {
			Global.projectPath = Utils.getMetaDataStr(this, "projectPath");
		}
        
        MLog.init(Global.projectPath);
        MLog.d("projectPath: " + Global.projectPath);
        
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    Global.gDpi = dm.densityDpi;
	    Global.screenWidth = dm.widthPixels;
	    Global.screenHeight = dm.heightPixels;
	    // Both sides must be short for the error: 480x800 passes because 800 is not under 480,
	    // while 480x320 fails. The error is queued ahead of the message 2 sent below, so
	    // goCallback handles it first.
	    if((Global.screenWidth < 800) && (Global.screenHeight < 480)){
	    	String errStr = "屏幕分辨率过低，不支持该游戏！";
	    	mHandler.sendMessage(mHandler.obtainMessage(-1, errStr));
	    }
        setContentView(R.layout.main);
        mBg2 = (ImageView)findViewById(R.id.mBg2);
        mBg2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MLog.d("video onClick");
			}
		});
        
        // Queued, not handled now: goCallback runs after onCreate returns, by which point
        // startTime has been set.
        mHandler.sendEmptyMessage(2);
        
        if(NdCom.getListener() == null){
        	NdCom.setListener(new NdComImpl());
        }
        
        ndCom = NdCom.getInstance(this, mHandler);
        startTime = System.currentTimeMillis();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * Compares the installed versionName, ignoring case, with the one saved in the hidden
     * .<projectPath>.xml under the external project folder. On a match it sends message 2
     * directly. On a mismatch or a missing file it hands the folder to deleteFile, which sends
     * message 2 when done. Unmounted external storage, or any read or parse failure, sends the
     * error message instead.
     */
    private void checkVersion(){

    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

    		File fVersion = new File(Environment.getExternalStorageDirectory()+"/"+Global.projectPath+"/."+Global.projectPath+".xml");

    		if(fVersion.exists()){
    			XmlPullParser xmlPullParser = Xml.newPullParser();
    			String version = null;
    			FileReader fr = null;

    			try {
    				fr = new FileReader(fVersion);
    				xmlPullParser.setInput(fr);
    				int eventType = xmlPullParser.getEventType();
    				MLog.d("parsing xml");
    				while(eventType!=XmlPullParser.END_DOCUMENT){
    					switch (eventType) {
    					case XmlPullParser.START_TAG:
    						if(xmlPullParser.getName().equalsIgnoreCase("version")){
    							version = xmlPullParser.nextText();
    							if(!version.equalsIgnoreCase(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)){
    								File fPackage = new File(Environment.getExternalStorageDirectory()+"/"+Global.projectPath);
    								deleteFile(fPackage);
    							}else{
    								MLog.i("版本相同");
    			    	    		mHandler.sendEmptyMessage(2);
    							}
    						}
    						break;
    					default:
    						break;
    					}
    					eventType = xmlPullParser.next();


    				}

    			} catch (Exception e) {
    				e.printStackTrace();
    				MLog.d("FileReader(file) error");
    				String errStr = "资源初始化错误，请检查磁盘空间或重新安装！";
    				mHandler.sendMessage(mHandler.obtainMessage(-1, errStr));
    			} finally{
    				if (fr != null) {
    					try {
    						fr.close();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    			}

    		}else{
    			MLog.d("versionFile not exsit");
    			File fPackage = new File(Environment.getExternalStorageDirectory()+"/"+Global.projectPath);
    			deleteFile(fPackage);
    		}

    	}else{
    		MLog.i("外部存储不存在");
    		String errStr = "资源初始化错误，请检查磁盘空间或重新安装！";
    		mHandler.sendMessage(mHandler.obtainMessage(-1, errStr));
    	}
    }

    /**
     * Writes one <version> element holding the installed versionName, the same file checkVersion
     * reads. mkdir creates only the last folder level. Failures are only printed, and the step was
     * already counted by the caller.
     */
    private void makeVersionFile(){
    	//创建版本标记文件 
    	File fVersion = new File(Environment.getExternalStorageDirectory()+"/"+Global.projectPath+"/."+Global.projectPath+".xml");
    	// The old file goes now, not at exit; the FileWriter below writes it afresh.
    	fVersion.delete();
    	File fDir = new File(Environment.getExternalStorageDirectory()+"/"+Global.projectPath);
    	if(!fDir.exists()){
    		fDir.mkdir();
    	}
    	//创建新版本信息文件
    	StringWriter sw = new StringWriter();
    	FileWriter fW = null;
    	try {
    		XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
    		XmlSerializer xmlSerializer = xmlFactory.newSerializer();
    		xmlSerializer.setOutput(sw);
    		xmlSerializer.startDocument("utf-8", true);
    		xmlSerializer.startTag(null, "version");
    		xmlSerializer.text(getPackageManager().getPackageInfo(getPackageName(),0).versionName);
    		xmlSerializer.endTag(null, "version");
    		xmlSerializer.endDocument();
    		fW = new FileWriter(fVersion);
    		fW.write(sw.toString());
    		fW.flush();
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally{
    		try {
    			sw.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		if(fW != null){
    			try {
    				fW.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * The tree is deleted only when an asset folder with the project's name exists (ignoring
     * case), so a build without one keeps its external files. If listing the assets fails, the
     * tree is also kept. Either way message 2 is sent, at once or after the background delete
     * finishes.
     */
    private void deleteFile(final File file){
    	boolean isBlank = true;
    	AssetManager am = this.getAssets();
    	try {
    		String[] files = am.list("");
    		for (int i = 0; i < files.length; i++) {
    			String name = files[i];
    			if(name.equalsIgnoreCase(Global.projectPath)){
    				isBlank = false;
    				break;
    			}
    		}
    	} catch (IOException e) {
    	}
    	if (isBlank) {
    		MLog.d("空包,不做删除操作!要保证资源的正确性");
    		mHandler.sendEmptyMessage(2);
    	} else {
    		new Thread() {
    			public void run() {
    				deleteFiles(file);
    				mHandler.sendEmptyMessage(2);
    			}

    			// Depth-first: children go before their folder, since File.delete fails on a
    			// non-empty directory.
    			private void deleteFiles(File file) {
    				if (file.exists()) {//判断文件是否存在
    					if (file.isFile()) {//判断是否是文件
    						file.delete();//删除文件
    					} else if (file.isDirectory()) {//否则如果它是一个目录
    						File[] files = file.listFiles();//声明目录下所有的文件 files[];
    						for (int i = 0; i < files.length; i++) {//遍历目录下所有的文件
    							deleteFiles(files[i]);//把每个文件用这个方法进行迭代
    						}
    					}
    					file.delete();//删除文件夹
    				} else {
    					MLog.d("所删除的文件不存在！");
    				}
    			}
    		}.start();
    	}
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the startup screen can't be closed with it; other keys get default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            return true;
        }else{
        	return super.onKeyDown(keyCode, event);
        }
    }

    private class goCallback implements Handler.Callback{

		@Override
		public boolean handleMessage(Message msg) {
			// Error messages carry their text as a String in obj. killProcess ends the whole app
			// process, not just this activity.
			if(msg.what < 0){
	        	AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
	        	mBuilder.setMessage((String)msg.obj);
	        	mBuilder.setCancelable(false);
	        	mBuilder.setTitle("错误");
	        	mBuilder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
	        	mBuilder.create().show();
	        	// The count goes far below zero, so no step before or after an error adds up to
	        	// PROGRESSTIME; the dialog's button is the way out.
	        	progressTime = Integer.MIN_VALUE;
			}
        	// Messages 0 and 1 only add a step. This class itself sends only 2 and -1, so the
        	// other steps arrive through the handler given to Assets.Copy and NdCom.getInstance.
        	if(msg.what == 0){
        		progressTime++;
	    	}
        	else if(msg.what == 1){
        		progressTime++;
	    	}
        	else if(msg.what == 2){
        		progressTime++;
        		makeVersionFile();
	    		new Assets(MainActivity.this).Copy(mHandler);
	    	}
        	// Equality, not >=, so a fourth message after the switch doesn't start glActivity
        	// again.
        	if(progressTime == PROGRESSTIME){
        		goRunGame();
        	}
			return true;
		}
    	
    }
}
