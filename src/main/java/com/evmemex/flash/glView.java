package com.evmemex.flash;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view the engine draws in. It is its own renderer, so the engine runs on the GL thread, and
 * every message the Java bridges hand to the engine is queued to that thread.
 */
public class glView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * True from onResume to onPause; Download and Unzip send progress only while it is true.
	 */
	public boolean isRunning = false;
	private boolean surfaceMade = false;

	public glView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A surface made again after a pause lost the engine's GL state, which it restores.
		if (surfaceMade) Global.resume();
		surfaceMade = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Global.init(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		Global.step();
	}

	@Override
	public void onResume() {
		super.onResume();
		isRunning = true;
	}

	@Override
	public void onPause() {
		isRunning = false;
		// NdCom clears mustPause while an SDK screen covers the game, which keeps the renderer going.
		if (Global.mustPause) super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The engine knows 0 down, 1 up and 2 move; another finger's down and up are its own.
		int type = event.getActionMasked();
		if (type == MotionEvent.ACTION_POINTER_DOWN) type = MotionEvent.ACTION_DOWN;
		else if (type == MotionEvent.ACTION_POINTER_UP) type = MotionEvent.ACTION_UP;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (type == MotionEvent.ACTION_MOVE || i == event.getActionIndex())
				touchEvent(event.getPointerId(i), type, (int) event.getX(i), (int) event.getY(i));
		}
		return true;
	}

	private void touchEvent(final int pointer, final int type, final int x, final int y) {
		queueEvent(new Runnable() {
			public void run() {
				Global.touchEvent(pointer, type, x, y);
			}
		});
	}

	public void onKeyEvent(final int type, final int keyCode) {
		queueEvent(new Runnable() {
			public void run() {
				Global.keyEvent(type, keyCode);
			}
		});
	}

	public void nativeMessage(final int id, final int message, final String buf) {
		queueEvent(new Runnable() {
			public void run() {
				Global.nativeMessage(id, message, buf);
			}
		});
	}

	public void httpMessage(final int id, final int event, final int code) {
		queueEvent(new Runnable() {
			public void run() {
				Global.gHttp.HttpMessage(id, event, code);
			}
		});
	}

	/**
	 * SocketCon waits until the engine has read buf, which Socket.SocketMessage acknowledges.
	 */
	public void socketMessage(final int id, final int event, final byte[] buf, final int len) {
		queueEvent(new Runnable() {
			public void run() {
				Global.gSocket.SocketMessage(id, event, buf, len);
			}
		});
	}

	public void mediaMessage(final int id) {
		queueEvent(new Runnable() {
			public void run() {
				Media.MediaCompletJni(id);
			}
		});
	}

	public void onInputEvent(final String text) {
		queueEvent(new Runnable() {
			public void run() {
				Input.Message(text);
			}
		});
	}
}
