/*
 * Stand-in for Umeng push (not served by any registry): only the members that the project calls.
 * The push service that would deliver messages cannot be had here; the agent keeps the handler it
 * is given, for whoever delivers a message.
 */
package com.umeng.message.entity;

public class UMessage {
	/** The message's custom content. */
	public String custom;
}
