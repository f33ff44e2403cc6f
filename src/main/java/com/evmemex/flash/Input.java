/*
 * Shows an on-screen text field for native code. Construction hides the field and the soft
 * keyboard and calls InputInitJni. Open later shows the field with preset text and the keyboard.
 * Finalization calls InputUninitJni.
 */
package com.evmemex.flash;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Input {
	private EditText mEdit;
	private InputMethodManager mImm;
	private TextInputWraper textInputWraper;
	/**
	 * The Handler binds to the Looper of the thread that constructs Input, so Open's work runs
	 * there even when Open is called from another thread.
	 */
	private Handler _handler = new Handler();

	public Input(Context context, EditText edit) {
		mEdit = edit;
		mEdit.setVisibility(View.INVISIBLE);
		InputInitJni();
		mImm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mImm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		textInputWraper = new TextInputWraper();
	}

	protected void finalize() {
		InputUninitJni();
	}

	public void Open(final int height, final String text, final int ret,
			final int type) {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				// Detaching the watcher while setText runs keeps the preset text from being
				// reported as typing; the cursor is then put at the end.
				mEdit.removeTextChangedListener(textInputWraper);
				mEdit.setText(text);
				mEdit.setSelection(text.length());
				mEdit.addTextChangedListener(textInputWraper);
				mEdit.setVisibility(View.VISIBLE);
				mEdit.getLayoutParams().height = height;
				mImm.showSoftInput(mEdit, 0);
			}
		});
	}

	
	public static native void Message(String msg);

	public native void InputInitJni();

	public native void InputUninitJni();
}
