/*
 * Turns edits in a watched text field into key input for the game, sending either a backspace or
 * the newly typed characters to Global.gView.onInputEvent.
 */
package com.evmemex.flash;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 将EditText的text变化转换成键盘消息
 */
class TextInputWraper implements TextWatcher {
    private String bString;
    private int bCount = 0;

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        bString = s.toString();
        bCount = count;
        Global.Printf.println("beforeTextChanged:" + bString);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        String aChar;
        String aString = s.toString();

        aChar = "";

        // Example: before "ab", after "abc" sends "c"; deleting one character, or any shrink,
        // sends one "\b"; an equal-length replacement sends an empty string.
        if(bCount == 1 && count == 0) aChar = "\b";
        else if(aString.length() < bString.length()) aChar = "\b";
        else if(count > 0 && aString.length() > bString.length()) {
            // edittext and onscreen keyboard sync
            aChar = aString.substring(bString.length());
        }

        // inject to game
        Global.gView.onInputEvent(aChar);
        Global.Printf.println("onTextChanged:" + aString);
    }
}
