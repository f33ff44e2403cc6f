/*
 * Stand-in for Umeng push (not served by any registry): only the members that the project calls.
 * The push service that would deliver messages cannot be had here; the agent keeps the handler it
 * is given, for whoever delivers a message.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public interface UHandler {
	void handleMessage(Context context, UMessage msg);
}
