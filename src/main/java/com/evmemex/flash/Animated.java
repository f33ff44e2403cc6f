/*
 * Plays a frame animation in an ImageView, driven by a plist. Start parses the plist with SAX into
 * a fresh AnimatAttri, reading it from a file under the given path or, failing that, from the app
 * assets. It then posts UI work that sets the background, shows the first frame, places it by
 * padding and starts a Timer. Each timer tick posts the next frame change back through a Handler.
 * Stop posts cancellation of the timer and hides the view. The native init and uninit calls
 * bracket the object's lifetime.
 */
package com.evmemex.flash;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Animated {
	/**
	 * Like mHandler, this is bound to the looper of the constructing thread, so the object must be
	 * built on a thread with a looper, normally the UI thread.
	 */
	private Handler _handler = new Handler();
	private ImageView mAnimated ;
    private String mPath;         
    /**
     * Each Start replaces this with a new instance, and queued timer ticks compare against it to
     * drop work from an earlier animation.
     */
    private AnimatAttri mAnimat;
    private Timer mTimer;
    private TimerTask mTimetask;
    private Handler mHandler = new Handler();
    /**
     * True only when the plist was parsed from the file system; frames are then loaded from files
     * under mPath, otherwise from assets.
     */
    private boolean sdAnimateExist;
    
    /**
     * Frame count and current frame index, which wraps back to 0 after the last frame.
     */
    private int totalAnimat ;
    private int indexAnimat ;
    
	private static final String ANIMATION_INTERVAL="AnimationInterval";
	private static final String ANIMATION_LOCATION="AnimationLocation-iPhone";
	private static final String ANIMATION_IMAGE="AnimationImage-iPhone";
	private static final String ANIMATION_BG_ALPHA="AnimationBGAlpha";
	private static final String ANIMATION_BG_IMAGE="AnimationBGImage-iPhone";
	private static final String ANIMATION_BG_COLOR="AnimationBGColor";
	
    private AssetManager am ;
    
	public Animated(Context context,ImageView view)  {
		AnimatedInitJni();

		this.mAnimat = new AnimatAttri();
	    this.mAnimated = view;
	    this.am = context.getAssets();
	    // The view stays hidden until the UI work posted by Start runs.
	    this.mAnimated.setVisibility(View.INVISIBLE);		
	    
	}

	@Override 
	protected void finalize() {
		AnimatedUninitJni();
	}
	

	class AnimatAttri{
		public int interval = 0;
	    public List<Integer> location = new ArrayList<Integer>();
	    public List<String>  images = new ArrayList<String>();
	    
        public int bgAlpha = 0;
        public String bgImage = null;
        public List<Integer> bgColor = new ArrayList<Integer>();
	}
	
	/**
	 * Remembers the text of the latest key element and stores each following string's text under
	 * that key until the next key, so several strings in an array all append to the same list.
	 */
	class PlistHandler extends DefaultHandler {
     private AnimatAttri mAttri;
   	 private String key;
   	 private boolean keyElement = false;
   	 private boolean stringElement = false;
   	
   	 public PlistHandler(AnimatAttri attri) {
   		this.mAttri = attri;
   	 }

   	 // External entities (e.g. the plist DTD) are never fetched
   	 @Override
   	 public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
   		return new InputSource(new StringReader(""));
   	 }
   	
   	 @Override
     public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		      if ("key".equals(localName)) {
		          keyElement =  true;
		      }
		      if ("string".equals(localName)) {
		          stringElement =  true;
		      }
		  }
       @Override 
       public void characters(char[] ch, int start, int length) throws SAXException {

          if (length > 0) {

        	  String tmp = new String(ch, start,length);

              	if (keyElement) {
        	         key = tmp;
        	     }

        	     if (stringElement) {
        	    	  // The plist gives seconds, so "0.1" becomes 100 ms for the timer.
        	    	  if (key.contentEquals(ANIMATION_INTERVAL)) {
               			 mAttri.interval = (int) (1000* Float.parseFloat(tmp));
               		 } else if(key.contentEquals(ANIMATION_LOCATION)){
               			 // Values append in document order, read later as x, y, width, height.
               			 mAttri.location.add(Integer.parseInt(tmp));
               		 } else if(key.contentEquals(ANIMATION_IMAGE)){
               			 mAttri.images.add(tmp);
               		 } else if(key.contentEquals(ANIMATION_BG_ALPHA)){
               			 // Scales a 0 to 1 fraction to a 0 to 255 alpha, so "0.5" becomes 127
               			 // after truncation.
               			 mAttri.bgAlpha = (int) (255* Float.parseFloat(tmp));
               		 } else if(key.contentEquals(ANIMATION_BG_IMAGE)){
               			 mAttri.bgImage = tmp ;
               		 } else if(key.contentEquals(ANIMATION_BG_COLOR)){
               			 // Each colour component is scaled the same way, so 1.0 becomes 255.
               			 mAttri.bgColor.add((int) (255* Float.parseFloat(tmp)));
               		 }
        	     }            
          }
       }       
       @Override
       public void endElement(String uri, String localName, String qName) throws SAXException {

           // Clearing the flags keeps whitespace text between elements from being taken as a key
           // or value.
           if ("key".equals(localName)) {
               keyElement = false;
           }
           if ("string".equals(localName)) {
               stringElement = false;
           }
         }
    }

	public void Start(String pList,final String path){
		com.evmemex.third.utils.MLog.net("animate start pList:"+pList+"; path:"+path);

		//如果定时器不为空，则这里进行复位，后面生效
		if (mTimetask != null) {
			this.mTimetask.cancel();
			this.mTimetask = null;
		}
		
		if (mTimer != null) {
			this.mTimer.cancel();
			this.mTimer = null;
		}
		
		// This is set to true only after a file parse succeeds.
		sdAnimateExist = false ;
		
	    mAnimat = new AnimatAttri();
   		this.mPath = path;

		//装载xml
		SAXParserFactory spf = SAXParserFactory.newInstance();        
		// PlistHandler compares localName, which only a namespace-aware parser fills in.
		spf.setNamespaceAware(true);
	    try {
	    	SAXParser sp = spf.newSAXParser();
	    	PlistHandler plistHandler = new PlistHandler(mAnimat);

	    	//这里load配置文件
	    	//path是sd卡路劲，全路劲
	    	File file = new File(this.mPath + pList);
	    	if(file.exists()) {
           		sp.parse(new File(this.mPath + pList),plistHandler);
	    		sdAnimateExist = true ;
	    	} else {
           		// The asset fallback strips the "/sdcard/" prefix, so "/sdcard/anim/" looks under
           		// "anim/" in the assets.
           		sp.parse(am.open(this.mPath.replace("/sdcard/", "")+pList),plistHandler); 
	    	}
	           
		} catch (Exception e) {
			e.printStackTrace();
			// Any timer from an earlier Start is already cancelled at this point, so that
			// animation stops while the view keeps its last frame.
			return;
		}

		this._handler.post(new Runnable() {
			public void run() {
				int x,y,w,h;

				mAnimated.setVisibility(View.VISIBLE);
				//装载配置信息
				//背景
				if (mAnimat.bgImage != null) {
					// The alpha is the background's; the frames stay opaque.
					mAnimated.setBackgroundDrawable(Drawable.createFromPath(mPath +mAnimat.bgImage));
					if (mAnimated.getBackground() != null) mAnimated.getBackground().setAlpha(mAnimat.bgAlpha);
				} else {
					if (mAnimat.bgColor.size() >= 3) {
						// The three 0 to 255 components from the plist are combined with the
						// scaled alpha.
						mAnimated.setBackgroundColor(Color.argb(mAnimat.bgAlpha,mAnimat.bgColor.get(0),mAnimat.bgColor.get(1),mAnimat.bgColor.get(2)));
					} else {
						// Without a full colour, the background is white at the plist's alpha.
						mAnimated.setBackgroundColor(Color.argb(mAnimat.bgAlpha, 255, 255, 255));
					}
				}
				
				//图片		
				totalAnimat = mAnimat.images.size();
				indexAnimat = 0 ;
				
			    // Clears the previous frame before the first frame of the new animation is set.
			    mAnimated.setImageBitmap(null);
				if(sdAnimateExist) {
					mAnimated.setImageDrawable(Drawable.createFromPath(mPath + mAnimat.images.get(indexAnimat)));
				} else {
					try (InputStream in = am.open(mPath.replace("/sdcard/", "")+mAnimat.images.get(indexAnimat))) {
						mAnimated.setImageDrawable(Drawable.createFromStream(in, null));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			    
			         
				//大小
			    if (mAnimat.location.size() >= 4) {
			    	 x = ScaleX(mAnimat.location.get(0));
			    	 w = ScaleX(mAnimat.location.get(2));
			    	 y = ScaleY(mAnimat.location.get(1));
			    	 h = ScaleY(mAnimat.location.get(3));
			    	 

				    if (x < 0)  {
				    	// A negative x centres the frame, so a view 800 wide with w 200 gives x
				    	// 300.
				    	x = (Global.gView.getWidth() - w) / 2;
				    } 
				    if (y < 0 )  {
				    	y = (Global.gView.getHeight() - h) / 2;
				    }
				    
				    // The frame is placed by padding the full-size view, so with width 800, x 300
				    // and w 200 the right padding is 300.
				    mAnimated.setPadding(x,y,Global.gView.getWidth()-x-w,Global.gView.getHeight()-y-h);
			    }

			    //启动定时显示
				// A timer left by an earlier Start whose UI work had not run yet is stopped here.
				if (mTimer != null) mTimer.cancel();
				mTimer = new Timer();
				// Captured so that a tick can tell whether a later Start has replaced mAnimat.
				final AnimatAttri attri = mAnimat;
                // Timer threads cannot touch views, so each tick posts the frame change to
                // mHandler. A tick still queued when Start loads another plist is dropped.
                mTimetask = new TimerTask() {
        			public void run() {
        			   mHandler.post(new Runnable(){
        				   public void run() {
        					// A tick belonging to an animation that has been replaced does
        					// nothing.
        					if (attri != mAnimat) return;
           					indexAnimat++;
           					// With 3 frames, the index runs 0, 1, 2, 0 and so on.
           					if (indexAnimat >= totalAnimat) {
           						indexAnimat = 0 ;
           					}
           		
           					if(sdAnimateExist) {
           						mAnimated.setImageDrawable(Drawable.createFromPath(mPath + mAnimat.images.get(indexAnimat)));
           					} else {
    							try (InputStream in = am.open(mPath.replace("/sdcard/", "")+mAnimat.images.get(indexAnimat))) {
           						mAnimated.setImageDrawable(Drawable.createFromStream(in, null));
    							} catch (IOException e) {
    								e.printStackTrace();
    							}
           					}
        				   }
        			   });
        			}   	
        		};	
        		//定时器开启播放  第一参数 task
        		mTimer.schedule(mTimetask,mAnimat.interval,mAnimat.interval);	
	        }
		});
    }

	/**
	 * Posting to the same handler as Start means this runs after any UI work that Start has
	 * already queued.
	 */
	public void Stop() {
		com.evmemex.third.utils.MLog.net("ainamte stop");

		this._handler.post(new Runnable() {
			public void run() {
        		//定时器复位
				if (mTimetask != null) {
					mTimetask.cancel();
					mTimetask = null;

				}
				
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}

				// Only an image background is removed; a colour background stays while the view is
				// hidden.
				if (mAnimat.bgImage != null) {
				    mAnimated.setBackgroundDrawable(null); 
				}

				mAnimated.setImageDrawable(null);
				mAnimated.setVisibility(View.INVISIBLE);
		    }
		});
		

	}

	/**
	 * Tries the file path first and falls back to the assets, with "/sdcard/" stripped from mPath.
	 */
	private Drawable getImgDrawable(String path,String image) throws IOException {
		com.evmemex.third.utils.MLog.net("ainamte getImgDrawable path:"+path+"; file:"+image);

		Drawable imagebg = Drawable.createFromPath(path+ image);
		if (imagebg == null) {
			imagebg = Drawable.createFromStream(am.open(mPath.replace("/sdcard/", "")+ image), null);
		}
		return imagebg;
	}

	public native void AnimatedInitJni();

	public native void AnimatedUninitJni();

	/**
	 * Used by Start to convert plist location values before they are used as view padding.
	 */
	public native int ScaleX(int x);
	
	public native int ScaleY(int y);


}
