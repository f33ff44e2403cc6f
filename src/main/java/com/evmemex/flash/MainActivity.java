/*
 * Splash screen that loads the native library, finds the project folder, stores screen size and
 * orientation in Global, checks a version file on external storage and then starts glActivity.
 * Progress arrives as Handler messages on the main thread: goCallback counts messages 0, 1 and 2,
 * and when the count reaches PROGRESSTIME it calls goRunGame, which waits until at least
 * logoMinTime has passed since onCreate. A negative message shows an error dialog whose button
 * kills the process. checkWorkSpace must run before checkVersion, because the version file and
 * cache folder paths are built from Global.projectPath.
 */
package com.evmemex.flash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.evmemex.third.NdCom;
import com.evmemex.third.utils.MLog;
import com.evmemex.third.utils.Utils;
import com.alsatra.res.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends Activity implements SurfaceHolder.Callback{
	   static{
		   // Runs once when the class is loaded, before any instance exists, so a missing library
		   // throws UnsatisfiedLinkError here rather than at a later native call.
		   System.loadLibrary("iavaFlashJni");
	   }


    /**
     * Created in a field initializer, so it is bound to the looper of the thread that creates the
     * activity; messages sent from the delete thread are therefore handled on the main thread.
     */
    private Handler mHandler = new Handler(new goCallback());
    
    private ImageView mBg;
    private ImageView mBg2;
    private SurfaceView video;
    private long startTime;
    public static final int PROGRESSTIME = 4;
	/**
	 * Count of finished start-up steps; goRunGame runs only when it equals PROGRESSTIME exactly,
	 * so a step counted after that does not start the game again.
	 */
	private int progressTime = 0;
	private final long logoMinTime = 1000;//最短延时时间
	private NdCom ndCom;
    private MediaPlayer mPlayer;
    /**
     * True until surfaceDestroyed pauses a playing video; surfaceChanged uses it to choose between
     * sizing the surface and resuming playback.
     */
    private boolean newPlayer;
    /**
     * Playback position in milliseconds, saved by surfaceDestroyed and restored by surfaceChanged.
     */
    private int currentPosition =0;
    private boolean videoCounted = false;
    
    /** The video's end and a tap on it are one step, sent as message 0 only the first time. */
    private void countVideoStep() {
        if (!videoCounted) {
            videoCounted = true;
            mHandler.sendEmptyMessage(0);
        }
    }

    public void initViews() {
        setContentView(R.layout.main);
        mBg = (ImageView) findViewById(R.id.mBg);
        mBg2 = (ImageView) findViewById(R.id.mBg2);
        video = (SurfaceView) findViewById(R.id.cg);
    }

    /**
     * 自动设置屏幕旋转方向
     */
    public void autoSetScreenOrientation() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Global.gDpi = dm.densityDpi;
        // The larger side always ends up in Global.screenWidth: a 1280x720 display keeps that
        // order and requests portrait, while 720x1280 is swapped to width 1280, height 720 and
        // requests landscape.
        if (dm.widthPixels > dm.heightPixels) {// 如果宽度大于高度 则竖屏
            Global.screenWidth = dm.widthPixels;
            Global.screenHeight = dm.heightPixels;
            Global.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            MLog.d(dm.widthPixels + " x " + dm.heightPixels +"方向: "+"PORTRAIT");
        }else {
            Global.screenHeight = dm.widthPixels;
            Global.screenWidth = dm.heightPixels;
            Global.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            MLog.d(dm.widthPixels + " x " + dm.heightPixels +"方向: "+"LANDSCAPE");
        }
        this.setRequestedOrientation(Global.screenOrientation);
        
        // Rejects the screen only when both sides are small: 800x400 passes because its width is
        // not below 800, while 640x400 sends error message -1.
        if((Global.screenWidth<800)&&(Global.screenHeight<480)){
        	String msg = "屏幕分辨率过低，不支持该游戏！";
        	mHandler.sendMessage(mHandler.obtainMessage(-1, msg));
        }
    }
    
    /**
     * 检查当前目录下的项目路径
     */
    public void checkWorkSpace() {
	    AssetManager assetManager = getAssets();
	    String[] files;
	    try {
	      // Takes the first top-level asset folder, in list order, that holds Main.swf or
	      // Main.mbf; each open and close only tests whether the file exists.
	      files = assetManager.list("");
	      if(files!=null)
	      for (int i = 0; i < files.length; i++) {
	    	  String listName = files[i];
		      boolean testMain=true;
		      boolean testAssets=true;
		      try{
		    	  assetManager.open(listName+"/Main.swf").close();
		      } catch (Exception e) {
		        testMain = false;
		      }
		      try{
		    	  assetManager.open(listName+"/Main.mbf").close();
		      } catch (Exception e) {
		        testAssets = false;
		      }
		      if(testMain||testAssets){
		    	  Global.projectPath = listName;
		    	  break;
		      }
	      }
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    // The manifest meta-data value is used only when no asset folder matched and no path was
	    // set before.
	    if(Global.projectPath ==null){
	    	Global.projectPath = Utils.getMetaDataStr(this,"projectPath");
	    }
        MLog.d("projectPath: " + Global.projectPath); 
    }

	public void surfaceCreated(SurfaceHolder holder) {
        MLog.d("video surfaceCreated");
        // The player is built once; a later surface only gets it rebound as the display.
        if(mPlayer==null){
        	mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDisplay(holder);
            int videowidth = mPlayer.getVideoWidth();
            int videoHeight = mPlayer.getVideoHeight();
            MLog.d("video width:height= " + videowidth + " : " + videoHeight);
            mPlayer.setLooping(false);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer mp) {
					 MLog.d("video Prepared");
					 mp.start();
				}
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            	// Only the first completion sends message 0, and none after a tap, so one video
            	// counts as at most one step.
				@Override
				public void onCompletion(
						MediaPlayer mp) {

					MLog.d("video onCompletion");
					countVideoStep();
				}
            	
            });
            newPlayer = true;
        }else{
        	mPlayer.setDisplay(holder);
        }
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		MLog.d("video surfaceChanged");
		// A fresh player only has the surface sized to the new dimensions; a player paused by
		// surfaceDestroyed seeks back to the saved position (skipped when it is 0) and starts
		// again.
		if(newPlayer){
			holder.setFixedSize(width, height);
		}else{
			if(currentPosition!=0){
				mPlayer.seekTo(currentPosition);
			}
			mPlayer.start();
		}
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		MLog.d("video surfaceDestroyed");
        // Only a playing player is paused and its position saved; if the surface goes while the
        // video is idle, newPlayer keeps its value and nothing resumes later.
        if (mPlayer != null&&mPlayer.isPlaying()) {
        	currentPosition=mPlayer.getCurrentPosition();
        	mPlayer.pause();
            newPlayer = false;
        }
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //不响应屏幕旋转
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
       
        checkWorkSpace();
        
        autoSetScreenOrientation();
        
        initViews();
    	SurfaceHolder holder = video.getHolder();
    	holder.addCallback(this);
    	// Tapping the video counts as the same step as the video finishing, once however often it
    	// is tapped.
    	video.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				countVideoStep();
			}
    		
    	});

        checkVersion();
        if (NdCom.getListener() != null) {
            ndCom = NdCom.getInstance(MainActivity.this, mHandler);
        }
        // Start of the logo time that goRunGame measures against logoMinTime.
        startTime = System.currentTimeMillis();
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
    public void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) mPlayer.release();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    private void goRunGame() {
		MLog.d("goRunGame");
		// 延长logo页
		final long logoTime = System.currentTimeMillis() - startTime;
		// Keeps the logo up for at least logoMinTime: if 300 ms have passed, the switch to
		// glActivity is posted 700 ms later; otherwise it happens at once, and finish() takes this
		// activity off the back stack.
		if (logoTime < logoMinTime) {
			mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent it = new Intent(MainActivity.this,glActivity.class);
					        MainActivity.this.startActivity(it);
					        MainActivity.this.finish();

						}

			}, logoMinTime - logoTime);
		} else {

			Intent it = new Intent(MainActivity.this,glActivity.class);
	        MainActivity.this.startActivity(it);
	        MainActivity.this.finish();

		}

	}
	// 资源逻辑处理播放完毕后
	private class goCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// A negative what carries a String in obj; it matches none of the cases below, so it
			// adds no step.
			if(msg.what<0){
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage((String)msg.obj);
                builder.setTitle("错误");
                builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Process.killProcess(Process.myPid());
                    }
                });
                builder.create().show();  
                // The count goes far below zero, so no step before or after it adds up to PROGRESSTIME.
                progressTime = Integer.MIN_VALUE;
			}
			if (msg.what == 0) {
				progressTime++;
			} else if (msg.what == 1) {
                video.setVisibility(View.VISIBLE);
				progressTime++;
			} else if (msg.what == 2) {
				progressTime++;
				// Writes the current version file and starts the asset copy, which is given this
				// same handler.
				makeVersionFile();
		        new Assets(MainActivity.this).Copy(mHandler); 
			}

			if (progressTime == PROGRESSTIME) {
				goRunGame();
			}
			return true;
		}
	}
    private void checkVersion() {
		// Compares the versionName saved by makeVersionFile in
		// <storage>/<projectPath>/.<projectPath>.xml with the installed one. An equal name sends
		// message 2 at once; a different name or a missing file goes through deleteFile, which
		// sends message 2 after its work; a read or parse error, or unmounted storage, sends error
		// -1. A file without a version tag sends nothing.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/" + Global.projectPath + "/." + Global.projectPath
					+ ".xml");
			if (file.exists()) {
				XmlPullParser parser = Xml.newPullParser();
				Reader in = null;
				try {
					// 创建文件输入流
					in = new FileReader(file);
					// 解析XML
					parser.setInput(in);
					// 得到xml文件解析的第一个事件
					int type = parser.getEventType();
					MLog.d("parsing xml");
					// 如果没有解析到文件末尾，就一直解析
					while (type != XmlPullParser.END_DOCUMENT) {
						switch (type) {
						case XmlPullParser.START_TAG:
							// 当前是开始标签
							// 得到开始标签的本地名称 是标签的没有前缀的不带命名空间的名称
							if (parser.getName().equalsIgnoreCase("version")) {
								String text = parser.nextText();
								if (!text.equalsIgnoreCase(getPackageManager()
										.getPackageInfo(getPackageName(), 0).versionName)) {
									File fileDel = new File(
											Environment.getExternalStorageDirectory() + "/"
													+ Global.projectPath);
									deleteFile(fileDel);
									// This break leaves only the switch, so parsing goes on to the
									// end of the document and the match message below is skipped.
									break;
								}
								MLog.i("版本相同");
		                        mHandler.sendEmptyMessage(2);
							}

							break;
						}
						// 继续解析下一个事件
						type = parser.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
					MLog.d("FileReader(file) error");
			        String msg = "资源初始化错误，请检查磁盘空间或重新安装！";
                    mHandler.sendMessage(mHandler.obtainMessage(-1, msg));
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				MLog.d("versionFile not exsit");
				File fileDel = new File(
						Environment.getExternalStorageDirectory() + "/"
								+ Global.projectPath);
				deleteFile(fileDel);
			}
		} else {
			MLog.i("外部存储不存在");
	        String msg = "资源初始化错误，请检查磁盘空间或重新安装！";
            mHandler.sendMessage(mHandler.obtainMessage(-1, msg));
		}
	}
    
    private void makeVersionFile(){
		// Rebuilds the version file from scratch: the old file is removed and the project folder
		// created if missing, with mkdir making just that one level.
		File files = new File(Environment.getExternalStorageDirectory() + "/" + Global.projectPath+"/." + Global.projectPath+".xml");
    	files.delete();
		File basefile = new File(Environment.getExternalStorageDirectory()+ "/" + Global.projectPath);
		if(!basefile.exists()){
			basefile.mkdir();
		}
		FileWriter writer = null;
		StringWriter out = new StringWriter(); // 字符串写出流
		//生成xml文件
		try 
        {
			 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			 XmlSerializer serializer =  factory.newSerializer();
	         serializer.setOutput(out);
	         // Produces a document whose only element is version holding the installed
	         // versionName, the tag checkVersion looks for.
	         serializer.startDocument("utf-8", true);
	         serializer.startTag(null, "version");
	         serializer.text(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
	         serializer.endTag(null, "version");
	         serializer.endDocument();
	         //把数据写入文件
	         writer = new FileWriter(files);
	         writer.write( out.toString() );
	         writer.flush();
        } catch (Exception e) {
              e.printStackTrace();
        } finally {
              try {
                    out.close();
              } catch (IOException e1) {
                    e1.printStackTrace();
              }
              if(writer != null){
	              try {
	                    writer.close();
	              } catch (IOException e) {
	                    e.printStackTrace();
	              }
              }
        }
    }
	
    
    private void deleteFile(final File file) {
    	// Deletes the cached project folder only when the app ships a top-level asset folder of
    	// the same name, compared ignoring case; otherwise, including when listing assets fails,
    	// the copy on storage is kept. Both branches send message 2.
    	boolean clean = true;
    	AssetManager assetManager = getAssets();
    	String[] files;
		try {
			files = assetManager.list("");
			for (int i = 0; i < files.length; i++) {
				String listName = files[i];
				if(listName.equalsIgnoreCase(Global.projectPath)){
					clean =false;
					break;
				}

			}
		} catch (IOException e1) {
		}
		if(clean){
			MLog.d("空包,不做删除操作!要保证资源的正确性");
			mHandler.sendEmptyMessage(2);
		}else{
	    	// The recursive delete runs off the main thread, and message 2 is sent only after it
	    	// has finished.
	    	new Thread() {
				public void run() {
					deleteFiles(file);
					mHandler.sendEmptyMessage(2);
				}
				
			    // Depth-first: children are removed before their folder, since File.delete cannot
			    // remove a directory that still has entries.
			    private void deleteFiles(File file) {
			    	if (file.exists()) {
			    		if (file.isFile()) {
			    			file.delete();
			    		} else if (file.isDirectory()) {
			    			File[] files = file.listFiles();
			    			for (int i = 0; i < files.length; i++) {
			    				deleteFiles(files[i]);
			    			}
			    		}
			    		file.delete();
			    	}else{
			    		MLog.d("所删除的文件不存在！");
			    	}
			    }
			}.start();
		}
    }
}
