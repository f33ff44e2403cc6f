/*
 * Runs the program's download, unzip, HTTP and socket classes against loopback servers and checks
 * what they report through the Recorder view. Each client is started with an id, and the test
 * waits for messages of the form "id message detail" (or "http"/"socket" lines). Download is
 * fetched as four ranged parts of 10000 bytes each, which a stalling server uses to test stop and
 * resume. Shared fields (data, hold, held) link the first download test to serveRange.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Download, Unzip, Http and Socket against servers on 127.0.0.1. */
@RunWith(AppRunner.class)
public class TransferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private Recorder view;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Recorder registers itself as Global.gView, so the clients' messages land in view.calls.
		view = new Recorder(Recorder.openGame());
	}

	private final byte[] data = new byte[40000];
	private volatile CountDownLatch hold;
	/**
	 * Counts down once per ranged part that has been stalled, so four means all parts are
	 * mid-transfer.
	 */
	private final CountDownLatch held = new CountDownLatch(4);

	/** Honours Range; while hold is set, sends half of each range and then drops the connection. */
	private void serveRange(String head, byte[] body, OutputStream out) throws Exception {
		if (head.startsWith("GET /unknown")) {
			out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nsome bytes".getBytes());
			return;
		}
		// With no Range header the whole 40000 bytes are served; e.g. "Range: bytes=10000-19999"
		// gives from 10000, to 19999, a 10000-byte part.
		int from = 0, to = data.length - 1;
		for (String line : head.split("\r\n"))
			if (line.startsWith("Range: bytes=")) {
				String[] range = line.substring(13).split("-");
				from = Integer.parseInt(range[0]);
				to = Integer.parseInt(range[1]);
			}
		byte[] part = java.util.Arrays.copyOfRange(data, from, to + 1);
		CountDownLatch gate = hold;
		if (gate == null || !head.contains("Range:")) {
			out.write(LocalServer.reply(head.contains("Range:") ? "206 Partial" : "200 OK", "", part));
			return;
		}
		byte[] reply = LocalServer.reply("206 Partial", "", part);
		// Writes the reply minus the last half of the part, e.g. 5000 of a 10000-byte part
		// missing, then blocks on the gate.
		out.write(reply, 0, reply.length - part.length / 2);
		out.flush();
		held.countDown();
		gate.await();
	}

	@Test
	public void downloadArrivesWholeAndResumesAfterStop() throws Exception {
		// A varying byte pattern, so a part written at the wrong offset fails the final
		// comparison.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		final SharedPreferences prefs = app.getSharedPreferences(Global.preferencesName, 0);
		String dir = tmp.getRoot() + "/down/";
		try (LocalServer server = new LocalServer(this::serveRange)) {
			Download download = new Download(app);
			hold = new CountDownLatch(1);
			download.start(7, server.url("/files/game.zip"), "game.zip", dir);
			held.await();
			// Waits until every part has saved nonzero progress, so the resume below must use it.
			Recorder.until(() -> {
				for (int i = 0; i < 4; i++)
					if (prefs.getInt("DownloadCurrent" + i, 0) == 0) return false;
				return true;
			});
			download.stop();
			// Releases the stalled handlers and clears hold so the second start is served in full.
			hold.countDown();
			hold = null;
			Thread.sleep(500);
			assertFalse(new File(dir + "game.zip").exists());
			int[] saved = new int[4];
			for (int i = 0; i < 4; i++)
				saved[i] = prefs.getInt("DownloadCurrent" + i, 0);
			// Clears the log so only the resumed requests are checked.
			server.requests.clear();

			download.start(7, server.url("/files/game.zip"), "game.zip", dir);
			view.await("7 303");
			for (int i = 0; i < 4; i++) {
				// Each part should resume at its saved offset, e.g. part 2 with 5000 saved asks
				// for bytes=25000-29999.
				String range = "Range: bytes=" + (i * 10000 + saved[i]) + "-" + (i * 10000 + 9999);
				assertTrue(range, server.requests.toString().contains(range));
			}
			assertArrayEquals(data, Files.readAllBytes(new File(dir + "game.zip").toPath()));
			assertFalse(new File(dir + "game.zip.tmp").exists());
			assertFalse(prefs.contains("DownloadUrlName"));
			assertTrue(view.calls.contains("7 300 40000"));

			// This reply has no length and is not a zip; the test expects failure detail 2.
			new Download(app).start(8, server.url("/unknown.zip"), "unknown.zip", dir);
			assertEquals("8 301 2", view.await("8 301"));
		}
	}

	@Test
	public void downloadPartFailureStopsTheOthersAndReportsOnce() throws Exception {
		final CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch reading = new CountDownLatch(3);
		// The part at 30000 answers 404 only after the other three are mid-read, and holds them
		// 300 ms more, so the failure is handled first.
		try (LocalServer server = new LocalServer((head, body, out) -> {
			if (!head.contains("Range:")) {
				out.write(LocalServer.reply("200 OK", "", data));
			} else if (head.contains("Range: bytes=30000-")) {
				// The last part fails once the other three are reading, and they get more data
				// only after it has begun to stop them.
				reading.await();
				out.write(LocalServer.reply("404 Not Found", "", new byte[0]));
				out.flush();
				Thread.sleep(300);
				gate.countDown();
			} else {
				byte[] reply = LocalServer.reply("206 Partial", "", new byte[10000]);
				out.write(reply, 0, reply.length - 5000);
				out.flush();
				reading.countDown();
				gate.await();
				out.write(reply, reply.length - 5000, 5000);
			}
		})) {
			new Download(app).start(9, server.url("/files/part.zip"), "part.zip", tmp.getRoot() + "/down/");
			// A 404 part is expected to report detail 0, once, with no completion message after
			// the others are released.
			assertEquals("9 301 0", view.await("9 301"));
			Thread.sleep(300);
			assertEquals(1, view.calls.stream().filter(c -> c.startsWith("9 301")).count());
			assertFalse(view.calls.toString().contains("9 303"));
		}
	}

	@Test
	public void unzipExtractsUnderTargetOnly() throws Exception {
		File root = tmp.getRoot();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
			zip.putNextEntry(new ZipEntry("res/a.txt"));
			zip.write("alpha".getBytes());
			// A ".." entry would resolve to root/escape.txt outside "out".
			zip.putNextEntry(new ZipEntry("../escape.txt"));
			zip.write("out".getBytes());
		}
		Unzip unzip = new Unzip(app);
		unzip.start(3, "pack.zip", "out", root + "/");
		// Both entries are counted (detail 2), yet only res/a.txt may be written.
		assertEquals("3 350 2", view.await("3 350"));
		// Files are checked only after the completion message.
		view.await("3 353");
		assertEquals("alpha", new String(Files.readAllBytes(new File(root, "out/res/a.txt").toPath())));
		assertFalse(new File(root, "escape.txt").exists());

		Files.write(new File(root, "bad.zip").toPath(), "not a zip archive".getBytes());
		// A file that is not a zip should report detail 2.
		unzip.start(4, "bad.zip", "out", root + "/");
		assertEquals("4 351 2", view.await("4 351"));
	}

	@Test
	public void httpSendsRequestsAndReportsReplies() throws Exception {
		Global.gHttp = new Http();
		try (LocalServer server = new LocalServer((head, body, out) -> {
			if (head.startsWith("GET /short"))
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nonly this".getBytes());
			else if (head.startsWith("GET /empty"))
				out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes());
			else
				out.write(LocalServer.reply("201 Created", "", ("got " + new String(body)).getBytes()));
		})) {
			// Headers are passed as "Name:value" lines; the server should see "X-Game: mxw" and
			// the client's Mozilla user agent.
			Global.gHttp.Load(1, server.url("/get"), "get", "X-Game:mxw\r\nX-Id:7", null);
			view.await("http 1 1 0");
			assertTrue(view.calls.contains("http 1 0 201"));
			String get = server.requests.get(0);
			assertTrue(get, get.startsWith("GET /get ") && get.contains("X-Game: mxw") && get.contains("User-Agent: Mozilla/5.0"));

			Global.gHttp.Load(2, server.url("/post"), "POST", null, "a=1&b=2".getBytes());
			view.await("http 2 1 0");
			String post = server.requests.get(1);
			// The POST body must follow the blank line unchanged.
			assertTrue(post, post.startsWith("POST /post ") && post.endsWith("\r\n\r\na=1&b=2"));

			Global.gHttp.Load(3, server.url("/short"), "get", null, null);
			view.await("http 3 2");
			assertFalse(view.calls.contains("http 3 1 0"));

			Global.gHttp.Load(4, server.url("/empty"), "get", null, null);
			// A 204 with no body still completes and reports its status.
			view.await("http 4 1 0");
			assertTrue(view.calls.contains("http 4 0 204"));
		}
	}

	@Test
	public void socketConnectsSendsReceivesAndCloses() throws Exception {
		Global.gSocket = new Socket();
		final String[] got = new String[1];
		// Port 0 picks a free port; only loopback is bound.
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				// Closing the peer at the end of the block is what should produce event 3.
				try (java.net.Socket peer = server.accept()) {
					InputStream in = peer.getInputStream();
					// Reads exactly the four bytes of "ping"; any error is swallowed, leaving
					// got[0] null so the assertion below fails.
					got[0] = new String(in.readNBytes(4));
					peer.getOutputStream().write("pong".getBytes());
				} catch (Exception e) {
				}
			}).start();
			Global.gSocket.Connect(0, "127.0.0.1", server.getLocalPort());
			view.await("socket 0 1");
			Global.gSocket.Send(0, "ping".getBytes());
			view.await("socket 0 2 pong");
			view.await("socket 0 3");
			assertEquals("ping", got[0]);
		}
	}
}
