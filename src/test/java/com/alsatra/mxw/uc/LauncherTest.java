/*
 * Starts this package's launcher splash and the engine's own splash from a fresh start, then
 * checks what each leaves behind. The checks cover the font copied from assets, the .nomedia
 * marker, the version file, the SDK's init flag and which activity gets opened. Each test first
 * resets the statics of NdCom and Global and mounts external storage. Work off the main thread is
 * awaited with Recorder.until, and the main looper is idled by hand so dialogs and delayed steps
 * run.
 */
package com.alsatra.mxw.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.alsatra.mxw.uc.impl.NdComImpl;
import com.evmemex.flash.AppRunner;
import com.evmemex.flash.Global;
import com.evmemex.flash.Recorder;
import com.evmemex.flash.glActivity;
import com.evmemex.third.NdCom;
import com.evmemex.third.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The launcher splash, and the engine's own splash, each as a new process starts it. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class LauncherTest {
	/**
	 * Without this reset, the SDK instance and init flag from an earlier test would carry over,
	 * and the splash would find the SDK already set up.
	 */
	@Before
	public void newProcess() {
		NdCom.ndCom = null;
		NdCom.initFlag = false;
		Global.projectPath = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * A missing or unreadable file reads as the empty string, so a contains check on it fails
	 * instead of throwing.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	public void splashPreparesResourcesAndOpensGame() throws Exception {
		File font = new File("/sdcard/mxw/asset/yh.ttf");
		// Deleting the font first means the length check below proves that this run copied it.
		font.delete();
		final MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The splash does its work on another thread, so this polls until an activity has been
		// started.
		Recorder.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(glActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The copy is complete only when its byte length equals the asset's.
		assertEquals(new File("src/main/assets/mxw/asset/yh.ttf").length(), font.length());
		assertTrue(new File("/sdcard/mxw/.nomedia").exists());
		String version = read(new File(Environment.getExternalStorageDirectory(), "mxw/.mxw.xml"));
		assertTrue(version, version.contains("<version>1.0</version>"));
		assertTrue(NdCom.initFlag);
	}

	/**
	 * At 320x470 dp the splash shows an error dialog but keeps running init and the copy, and it
	 * never opens the game.
	 */
	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void smallScreenShowsErrorDialogAndOpensNoGame() throws Exception {
		final File noMedia = new File("/sdcard/mxw/.nomedia");
		noMedia.delete();
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("屏幕分辨率过低，不支持该游戏！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Every later step still reports: the SDK's init and the asset copy.
		Recorder.until(() -> NdCom.initFlag && noMedia.exists());
		// The sleep plus two seconds of looper time give any delayed start a chance to happen, so
		// the null below means none was queued.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void noNetworkAsksToOpenSettingsAndGoesOnOnceOneIsUp() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The original network is kept so it can be restored later in the test.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("无网络", shadowOf(dialog).getTitle().toString());
		// The positive button sends the player to the system settings screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());

		// Waiting for a network from 2 s on; a login meanwhile does not stop that wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Recorder view = new Recorder(splash);
		// The recorded call "5 800" shows the login reached the engine while the wait for a
		// network was still pending.
		NdCom.ndCom.Login(5, false);
		view.await("5 800");
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Once the network is back, the waiting splash goes on to init the SDK.
		Recorder.until(() -> NdCom.initFlag);
	}

	/**
	 * Utils returns null, 0 and false when the manifest has no meta-data bundle at all, instead of
	 * throwing.
	 */
	@Test
	public void manifestWithoutMetaDataReadsAsUnset() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		assertNull(Utils.getMetaDataStr(app, "projectPath"));
		assertEquals(0, Utils.getMetaDataInt(app, "APPID"));
		assertFalse(Utils.getMetaDataBoolean(app, "DEBUGFLAG"));
	}

	@Test
	public void engineSplashRenewsAnOutdatedCopy() throws Exception {
		// The engine splash needs a listener; one is set only if none exists, so a listener left
		// by another test stays in place.
		if (NdCom.getListener() == null)
			NdCom.setListener(new NdComImpl());
		File dir = new File(Environment.getExternalStorageDirectory(), "mxw");
		dir.mkdirs();
		final File stale = new File(dir, "stale.dat");
		Files.write(stale.toPath(), "old".getBytes());
		final File version = new File(dir, ".mxw.xml");
		// Version 0.8 on disk is older than the 1.0 the splash writes. That mismatch makes it
		// delete the directory's contents (stale.dat) and copy everything again.
		Files.write(version.toPath(), "<?xml version='1.0' encoding='utf-8' ?><version>0.8</version>".getBytes());
		final File noMedia = new File("/sdcard/mxw/.nomedia");
		noMedia.delete();
		// No network yet, so the SDK step comes last, once the player has one.
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		com.evmemex.flash.MainActivity splash = Robolectric.buildActivity(com.evmemex.flash.MainActivity.class).setup().get();
		// R.id.cg is the video view that the taps below skip.
		View video = splash.findViewById(R.id.cg);

		// Taps made before the copy ends skip the video: one step however often it is tapped.
		for (int i = 0; i < 3; i++)
			video.performClick();
		// Waits until the stale file is gone, the version file says 1.0 and the marker is back,
		// which means the renewal has finished.
		Recorder.until(() -> !stale.exists() && read(version).contains("<version>1.0</version>") && noMedia.exists());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Copy and video in, SDK not: the game does not open yet.
		assertNull(shadowOf(splash).getNextStartedActivity());
		// INVISIBLE shows the taps took effect as a single skip.
		assertEquals(View.INVISIBLE, video.getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The no-network dialog is still up; pressing its button now sends the player to settings,
		// and the restored network lets the SDK step finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
		Recorder.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(NdCom.initFlag);
		// When the game opens, the video view is visible again.
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(glActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
