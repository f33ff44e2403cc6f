/*
 * Manages MediaPlayer instances for native code, keyed by integer ids: handleMap links each
 * prepared player to its id, and mPlayers lists the players started and not since paused, stopped
 * or finished, which pauseAllMusic and resumeAllMusic walk. Open reuses the player already
 * registered for an id or makes a new one, and returns null when it cannot be prepared. The
 * per-player methods first check that the player is still in handleMap, so calls on closed or
 * failed players do nothing. A finished player reports its id to Global.gView.mediaMessage.
 */
package com.evmemex.flash;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.evmemex.third.utils.MLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Media {
	/**
	 * MediaInitJni runs before any player exists; finalize pairs it with MediaUninitJni when the
	 * object is collected.
	 */
	public Media(Context context){
		MediaInitJni();
		am = context.getAssets();
	}
	
    @Override
    protected void finalize(){
		MediaUninitJni();
	}
	private boolean isValid(MediaPlayer mp) {
		if(mp!=null && handleMap.containsKey(mp))
			return true;
		else
			return false;
	}
	static public native void MediaCompletJni(int closeID);
	public native void MediaInitJni();
	public native void MediaUninitJni();

	private AssetManager am;
	private HashMap<MediaPlayer,Integer> handleMap = new HashMap<MediaPlayer, Integer>();
	private List<MediaPlayer> mPlayers =  new ArrayList<MediaPlayer>();
	
	public void pauseAllMusic(){
		for(int i=0;i<mPlayers.size();i++){
			mPlayers.get(i).pause();
		}
	}

	public void resumeAllMusic(){
		for(int i=0;i<mPlayers.size();i++){
			mPlayers.get(i).start();
		}
	}
	public MediaPlayer Open(int id,String url){
		MediaPlayer mPlayer = null;

		// An id already in use hands back its existing player, reset, instead of creating a second
		// one for the same id.
		if(existHandle(id)){
			Iterator<MediaPlayer> iterator =  handleMap.keySet().iterator();
		    while(iterator.hasNext()){  
		    	MediaPlayer mapObj = iterator.next();
		    	if (mapObj != null && handleMap.get(mapObj) == id) {
		        	mPlayer = mapObj;
		            mPlayer.reset();
		            break;
		    	}
		    }
		}
		else
			mPlayer = new MediaPlayer();
		try {
			mPlayer.reset();
			// A path that exists on disk is played directly; otherwise the "/sdcard/" prefix is
			// removed and the rest opened as an asset, so "/sdcard/snd/a.mp3" becomes asset
			// "snd/a.mp3".
			File sound = new File(url);
			if (sound.exists()) 
				mPlayer.setDataSource(url);
			else{
				String assetName = url.replace("/sdcard/", "");
				AssetFileDescriptor afd = am.openFd(assetName);
				mPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			// Preparation is synchronous, and any failure releases the player, forgets it (a reused
			// one included) and returns null.
			mPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			mPlayer.release();
			handleMap.remove(mPlayer);
			mPlayers.remove(mPlayer);
			return null;
		}
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
		mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width,
					int height) {
			}
		});
		// On a playback error the player is released and dropped from handleMap, so isValid makes
		// later calls with it do nothing.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				MLog.d("media on error");
				mp.release();
				handleMap.remove(mp);
				return false;
			}
		});
		
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(
                    MediaPlayer mp) {
            	// A finished player leaves the resume list, so resumeAllMusic does not restart it.
            	mPlayers.remove(mp);
                if(handleMap.get(mp)!=null)
                	Global.gView.mediaMessage(handleMap.get(mp));
            }
        });
		handleMap.put(mPlayer, id);
		return mPlayer;
	}

	private boolean existHandle(int id) {
		return handleMap.containsValue(id);
	}

	public void Close(MediaPlayer mPlayer) {
		MLog.d("close");
		if (isValid(mPlayer)) {
			mPlayer.stop();
			mPlayer.release();
			handleMap.remove(mPlayer);
			mPlayers.remove(mPlayer);
		}
	}

	public void Play(MediaPlayer mPlayer ,int loops) {
		if (isValid(mPlayer)) {
			mPlayer.start();
			// The loops argument is used as the seek position in milliseconds, applied after
			// starting.
			mPlayer.seekTo(loops);
			// Listed once however often it is played, as remove drops only one occurrence.
			if (!mPlayers.contains(mPlayer)) mPlayers.add(mPlayer);
		}
	}

	public void Pause(MediaPlayer mPlayer) {
		if (isValid(mPlayer)) {
			mPlayer.pause();
			mPlayers.remove(mPlayer);
		}
	}

	public void Resume(MediaPlayer mPlayer) {
		if (isValid(mPlayer)) {
			mPlayer.start();
			if (!mPlayers.contains(mPlayer)) mPlayers.add(mPlayer);
		}
	}

	public void Stop(MediaPlayer mPlayer) {
		if (isValid(mPlayer)) {
			mPlayer.pause();
			mPlayer.seekTo(0);
			mPlayers.remove(mPlayer);
		}
	}

	public void Rewind(MediaPlayer mPlayer) {
		if (isValid(mPlayer)) {
			mPlayer.seekTo(0);
		}
	}

	public boolean IsPlaying(MediaPlayer mPlayer) {
		if (isValid(mPlayer)) {
			return mPlayer.isPlaying();
		} else
			return false;
	}

	public int GetDuration(MediaPlayer mPlayer) {
		if (isValid(mPlayer)) {
			return mPlayer.getDuration();
		} else
			return 0;
	}
	
	public int GetPosition(MediaPlayer mPlayer) {
		if (isValid(mPlayer)) {
			return mPlayer.getCurrentPosition();
		} else
			return 0;
	}
	
	public void SetVolume(MediaPlayer mPlayer, int aVolume) {
		if (isValid(mPlayer)) {
			// The volume is given in thousandths: 500 becomes 0.5 on both channels.
			float volume = aVolume / 1000f;
			mPlayer.setVolume(volume, volume);
		}
	}
}
