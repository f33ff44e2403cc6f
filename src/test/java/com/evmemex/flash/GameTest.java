/*
 * Checks glActivity as the host of the engine. Building it must wire Global.gView and the three
 * bridges, raise the screen timeout while the game runs and restore the saved value on pause, and
 * ask for confirmation on back. Its push handler must reopen the launcher splash only when the app
 * is not in the foreground.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.alsatra.mxw.uc.MainActivity;
import com.alsatra.mxw.uc.impl.NdComImpl;
import com.evmemex.third.NdCom;
import com.alsatra.res.R;
import com.evmemex.third.utils.Utils;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** glActivity as the engine's host: its bridges, back key, screen timeout and push handler. */
@RunWith(AppRunner.class)
public class GameTest {
	@Test
	public void glActivityBuildsBridgesAndRestoresScreenTimeout() {
		ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.System.putInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		// The bridges are nulled first, so the non-null checks below prove this activity created
		// them.
		Global.gAnimated = null;
		Global.gHttp = null;
		Global.gSocket = null;
		if (NdCom.getListener() == null)
			NdCom.setListener(new NdComImpl());
		ActivityController<glActivity> controller = Robolectric.buildActivity(glActivity.class).setup();
		glActivity game = controller.get();
		assertSame(game.findViewById(R.id.glview), Global.gView);
		assertTrue(Global.gView.isRunning);
		assertNotNull(Global.gAnimated);
		assertNotNull(Global.gHttp);
		assertNotNull(Global.gSocket);
		// While the game runs, the timeout goes from the 30 000 ms set above to 60 000 000. Pause
		// must give back the saved 30 000.
		assertEquals(60000000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, 0));

		// Back asks for confirmation in a dialog instead of finishing the activity.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("您确定退出mxw吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		controller.pause();
		assertEquals(30000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, 0));
		assertFalse(Global.gView.isRunning);

		View extra = new View(game);
		// Utils adds the view to the activity's root view and removes it again.
		Utils.addRootChildView(game, extra);
		assertSame(Utils.getRootView(game), extra.getParent());
		Utils.removeChildView(game, extra);
		assertNull(extra.getParent());
	}

	@Test
	public void pushMessageReopensLauncherOnlyFromBackground() {
		glActivity game = Recorder.openGame();
		Application app = game.getApplication();
		assertTrue(PushAgent.getInstance(app).isEnabled());
		UMessage msg = new UMessage();
		msg.custom = "gift";
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 1, new String[0]);
		// Listing this package as a foreground process makes the handler start nothing.
		self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(self));
		PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);
		assertNull(shadowOf(app).getNextStartedActivity());

		// With no running process listed the app counts as in the background, so the launcher
		// splash is started.
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
