/*
 * Checks that MLog writes AndroidLog.txt under external storage's mxw folder only when
 * AndroidConfig.xml exists there at init, and that an exception thrown on a worker thread lands in
 * that log.
 */
package com.evmemex.third.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evmemex.flash.AppRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/** MLog writes AndroidLog.txt only under AndroidConfig.xml; MApplication logs what nothing caught. */
@RunWith(AppRunner.class)
public class MLogTest {
	@Test
	public void logsToFileOnlyWithConfigAndKeepsUncaughtExceptions() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "mxw");
		dir.mkdirs();
		File log = new File(dir, "AndroidLog.txt");
		File config = new File(dir, "AndroidConfig.xml");
		MLog.init("mxw");
		MLog.e("not written");
		assertFalse(log.exists());

		// Init reads the config, so it is called again after writing it.
		Files.write(config.toPath(), "<config><buglevel>1</buglevel></config>".getBytes());
		try {
			MLog.init("mxw");
			MLog.d("hello");
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "worker");
			worker.start();
			worker.join();
			String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			// Lines end with CRLF after " : message".
			assertTrue(text, text.contains(" : hello\r\n"));
			assertTrue(text, text.contains("uncaughtException : thread:worker : java.lang.IllegalStateException: boom"));
		} finally {
			config.delete();
			// Reinitialises without the config so later tests do not write the log.
			MLog.init("mxw");
		}
	}
}
