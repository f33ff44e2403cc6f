package com.alsatra.mxw.uc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.evmemex.flash.AppRunner;
import com.evmemex.flash.Global;
import com.evmemex.flash.Recorder;
import com.evmemex.flash.glActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program as a phone would: the launcher splash with a network, external storage and
 * an 800x480 screen, then the glActivity that the splash opens. Left out of the test run; the
 * README names the command.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("splash: " + splash.getClass().getName() + ", projectPath " + Global.projectPath);
		// Fails with "timed out" when the splash does not start glActivity.
		Recorder.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("splash started " + next.getComponent().getClassName()
				+ (splash.isFinishing() ? " and finished" : "") + "; font copied: "
				+ new File("/sdcard/" + Global.projectPath + "/asset/yh.ttf").length() + " bytes");
		Robolectric.buildActivity(glActivity.class, next).setup();
		System.out.println("glActivity is up: engine view " + Global.gView.getClass().getName()
				+ (Global.gView.isRunning ? " running" : " paused") + ", bridges " + Global.gAnimated.getClass().getSimpleName()
				+ ", " + Global.gHttp.getClass().getSimpleName() + ", " + Global.gSocket.getClass().getSimpleName());
	}
}
