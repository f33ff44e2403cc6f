/*
 * Runs a login, two payments and a logout through NdCom on an open game, checking the calls that
 * Recorder sees reach the engine. The first payment must report 8009 before 8011. The second runs
 * with the SDK's paid flag set and must end in 8012, after 8009 but never with 8011. The flag is
 * reset in finally so a failing assert cannot leak it into other tests.
 */
package com.alsatra.mxw.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;

import com.evmemex.flash.AppRunner;
import com.evmemex.flash.Recorder;
import com.evmemex.flash.glActivity;
import com.evmemex.third.NdCom;

import org.junit.Test;
import org.junit.runner.RunWith;

/** NdCom's login, pay and logout through NdComImpl over the channel SDK. */
@RunWith(AppRunner.class)
public class NdComTest {
	@Test
	public void loginPayAndLogout() {
		// Clearing the singleton makes getInstance build a fresh one bound to this game.
		NdCom.ndCom = null;
		glActivity game = Recorder.openGame();
		Recorder view = new Recorder(game);
		NdCom ndCom = NdCom.getInstance(game, new Handler(Looper.getMainLooper()));
		Recorder.until(() -> NdCom.initFlag);

		ndCom.Login(4, false);
		view.await("4 8000 null");
		assertFalse(ndCom.getSessionId().isEmpty());
		assertEquals(2, ndCom.getLoginStatus());

		ndCom.Pay(4, "A1", "gem", "gems", 6.0, 1.0, 3, false);
		view.await("4 8011 A1");
		int processing = view.calls.indexOf("4 8009 A1");
		assertTrue(processing >= 0 && processing < view.calls.indexOf("4 8011 A1"));

		UCGameSDK.defaultSDK().setPaid(true);
		try {
			ndCom.Pay(4, "A2", "gem", "gems", 6.0, 1.0, 1, false);
			assertTrue(view.await("4 8012").startsWith("4 8012 A2:"));
		} finally {
			UCGameSDK.defaultSDK().setPaid(false);
		}
		assertTrue(view.calls.contains("4 8009 A2"));
		assertFalse(view.calls.contains("4 8011 A2"));

		ndCom.Logout();
		// Logout finishes on the main looper, so the looper is idled before the session is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ndCom.getSessionId());
		assertEquals(0, ndCom.getLoginStatus());
	}
}
