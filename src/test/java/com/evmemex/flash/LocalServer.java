/*
 * Serves HTTP on a free loopback port. An accept thread hands each connection to its own thread.
 * That thread reads the request head up to the blank line, then exactly Content-Length body bytes,
 * records head and body in requests, and lets the test's Handler write the reply. reply builds a
 * complete response that ends the connection after the body.
 */
package com.evmemex.flash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An HTTP server on 127.0.0.1 for one test: a thread a connection, each request noted. */
public class LocalServer implements AutoCloseable {
	public interface Handler {
		void reply(String head, byte[] body, OutputStream out) throws Exception;
	}

	/**
	 * Server threads add to this list while the test reads it, hence the synchronized list.
	 */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final ServerSocket server;

	public LocalServer(final Handler handler) throws IOException {
		// Port 0 lets the system pick a free port, which url reads back. Once close shuts the
		// socket, accept throws and the accept loop ends.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					final Socket s = server.accept();
					new Thread(() -> serve(s, handler)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
	}

	/**
	 * Any failure, such as a client that has gone away, simply ends this one connection.
	 */
	private void serve(Socket s, Handler handler) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// Reading one byte at a time consumes nothing past the head; the loop stops at the
			// blank line or at end of stream.
			for (int b; !head.toString("UTF-8").endsWith("\r\n\r\n") && (b = in.read()) >= 0; )
				head.write(b);
			String text = head.toString("UTF-8");
			int length = 0;
			// substring(15) skips the 15 characters of "content-length:". A request without that
			// header is read with an empty body.
			for (String line : text.split("\r\n"))
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring(15).trim());
			byte[] body = in.readNBytes(length);
			requests.add(text + new String(body, "UTF-8"));
			handler.reply(text, body, socket.getOutputStream());
		} catch (Exception e) {
		}
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	/** A reply with a Content-Length header, as bytes to write. */
	public static byte[] reply(String status, String headers, byte[] body) {
		byte[] head = ("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n" + headers
				+ "Connection: close\r\n\r\n").getBytes();
		byte[] all = new byte[head.length + body.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		return all;
	}
}
