/*
 * Copies a font file from the APK assets to external storage on a background thread. Copy sends
 * message 0 to the caller's handler on success, or -1 with an error text on IOException. Before
 * copying, Copy passes the AssetManager and the project path to native code. It also allocates the
 * copy buffer, which copyFile depends on.
 */
package com.evmemex.flash;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;

import com.evmemex.third.utils.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {
    /**
     * A 64 KiB buffer is allocated in Copy before any copyFile call and reused for every copy.
     */
    private byte tmpBuf[] ;
    private static final String fontPath = "/asset/yh.ttf" ;

	private Handler goHandler;
	private AssetManager mAmanager = null;
	private Activity mContext;
	public  Assets(Activity context) {
		mContext = context;
	}

	/**
	 * The path is relative both to the asset root and to "/sdcard/".
	 */
	private void copyFile(String path) throws IOException {

       File file = new File("/sdcard/",path);
       // A zero-length file is copied again.
       if ((file.exists()) && (file.length() > 0)) 
    	   return;
       
       // Creates the parent directories of the target, so "proj/asset/yh.ttf" needs "proj/asset".
       int offset = path.lastIndexOf("/");
       if (offset >= 0) {
    	   File dirFile = new File("/sdcard/", path.substring(0, offset));
    	   if (!dirFile.exists())
    		   dirFile.mkdirs();
       }

       // The copy is written under a temporary name and renamed when whole, so an interrupted
       // copy never leaves a short file under the real name.
       File part = new File("/sdcard/", path + ".tmp");
       InputStream is = mAmanager.open(path);
       OutputStream os = new FileOutputStream(part);
       try {
           int c;
           // The stream returns -1 at its end, which ends the loop.
           while ((c = is.read(tmpBuf)) > 0) {
        	   os.write(tmpBuf, 0, c);
           }
           os.flush();
       } finally {
           is.close();
           os.close();
       }
       part.renameTo(file);
       
       return;
    }
	  
	/**
	 * Creates the project directory, then copies the font at projectPath plus "/asset/yh.ttf".
	 */
	private void copyFont(String path) throws IOException {
    	File resDir = new File("/sdcard/",path);
	        
		if (!resDir.exists())
		    resDir.mkdirs();
        
	    String tmpPath = Global.projectPath+fontPath ;
	    copyFile(tmpPath);
	    
	    return;
	}


	/**
	 * Treats a name as a directory when it has no dot at all, so "proj" counts while "a.png" and
	 * ".git" do not.
	 */
	private boolean isDirectory(String file) {
    	return ( !file.startsWith(".") && file.lastIndexOf(".") == -1);
	}
	
	/**
	 * The empty .nomedia file tells the Android media scanner to skip this directory.
	 */
	private void makeNoMedia(String path) throws IOException {
		File file = new File("/sdcard/",path + "/" + ".nomedia");
		if (file.exists()) 
			return;
		OutputStream os = new FileOutputStream(file);
		os.flush();
		os.close();
		
		return;
	}
	
	private native void AssetsInitJni(AssetManager mAmanager,String path);
	public void Copy(Handler handle) {
		this.goHandler = handle;

		new Thread(){
            public void run(){ 
           	   	MLog.d("Copy Assets Start .... ");

           	 	mAmanager = mContext.getAssets();

        	   	AssetsInitJni(mAmanager, Global.projectPath); 
        		
        		try {
        			tmpBuf = new byte[65536];
        			// The empty path lists only the top level of the assets.
        			String[] filter  = mAmanager.list("");
		            for (int i = 0;i < filter.length ;i++)
		            {
		        	   String path = filter[i];
		        	   if (isDirectory(path)) {
		        		   // Of the top-level directories, only the one named by the project path
		        		   // is processed.
		        		   if (path.equals(Global.projectPath)) {
		        			   copyFont(path);
		        			   makeNoMedia(path);
		        		   }
		        	   }
		            }
        			
     	   	    	MLog.d("Copy Assets End");
        			goHandler.sendEmptyMessage(0);
				} catch (IOException e) {
					e.printStackTrace();
					String errorMsg = "";
					MLog.d("copy error");
					errorMsg = "资源初始化错误，请检查磁盘空间或重新安装！";
					goHandler.sendMessage(goHandler.obtainMessage(-1, errorMsg));
				}
            } 
		}.start();
	}
	
}
