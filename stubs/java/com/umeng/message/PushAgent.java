/*
 * Stand-in for Umeng push (not served by any registry): only the members that the project calls.
 * The push service that would deliver messages cannot be had here; the agent keeps the handler it
 * is given, for whoever delivers a message.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static PushAgent agent;
	private UHandler messageHandler;
	private boolean enabled;

	public static synchronized PushAgent getInstance(Context context) {
		if (agent == null)
			agent = new PushAgent();
		return agent;
	}

	/** Quiet hours, from start to end; nothing is delivered here in any case. */
	public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
		Log.i("PushAgent", "no disturb " + startHour + ":" + startMinute + " - " + endHour + ":" + endMinute);
	}

	/** Turns push on; no push service is here to register with, so nothing arrives. */
	public void enable() {
		enabled = true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setMessageHandler(UHandler handler) {
		messageHandler = handler;
	}

	public UHandler getMessageHandler() {
		return messageHandler;
	}
}
