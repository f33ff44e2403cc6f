package com.evmemex.flash;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alsatra.mxw.uc.impl.NdComImpl;
import com.evmemex.third.NdCom;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** The engine view as the tests see it: each message is noted, then handed on as glView does. */
public class Recorder extends glView {
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public Recorder(Context context) {
		super(context, null);
		onResume();
		Global.gView = this;
	}

	@Override
	public void nativeMessage(int id, int message, String buf) {
		calls.add(id + " " + message + " " + buf);
		super.nativeMessage(id, message, buf);
	}

	@Override
	public void httpMessage(int id, int event, int code) {
		calls.add("http " + id + " " + event + " " + code);
		super.httpMessage(id, event, code);
	}

	@Override
	public void socketMessage(int id, int event, byte[] buf, int len) {
		calls.add("socket " + id + " " + event + (buf == null ? "" : " " + new String(buf, 0, len)));
		super.socketMessage(id, event, buf, len);
	}

	@Override
	public void onInputEvent(String text) {
		calls.add("input " + text);
		super.onInputEvent(text);
	}

	/** Waits until a call equal to one of these, or starting with it, has been noted. */
	public String await(final String call) {
		final String[] found = new String[1];
		until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				synchronized (calls) {
					for (String c : calls)
						if (c.startsWith(call)) found[0] = c;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Opens glActivity as the launcher splash does, after it has given NdCom its listener. */
	public static glActivity openGame() {
		if (NdCom.getListener() == null)
			NdCom.setListener(new NdComImpl());
		return Robolectric.buildActivity(glActivity.class).setup().get();
	}

	/** Runs the main looper, in real and looper time, until the condition holds (10 s at most). */
	public static void until(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
