/*
 * Tests FruitHuntCanvas.openConnection against a JDK HttpServer on localhost that this class also
 * handles, checking the status code, body and content length that reach onContentReceived. request
 * blocks on this test object until the canvas callback stores those three values and calls
 * notifyAll, or until 20 seconds pass. The handler echoes a POST body, sends /chunked without a
 * length and answers /missing with 404. Once the server stops, the next request has to fail. A
 * second test checks how many bytes BufferedChunkStream.skip reports.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Requests as BaseCanvas makes them, against a server on this machine. */
public class HttpDownloaderTest implements HttpHandler {
	/**
	 * Reset to -100 before each request, so a callback that never came leaves -100 for the
	 * assertions to fail on.
	 */
	int status = -100;
	String body;
	int length;

	/** Echoes a POST body; /chunked answers without a length, /missing with 404. */
	public void handle(HttpExchange exchange) throws java.io.IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream echo = new ByteArrayOutputStream();
		// Reads the request body to its end; a GET sends none, so the reply falls back to naming
		// the path.
		for (int b; (b = in.read()) >= 0;)
			echo.write(b);
		String path = exchange.getRequestURI().getPath();
		byte[] answer = (echo.size() > 0 ? echo.toString() : "answer to " + path).getBytes();
		// With HttpServer a length of 0 means chunked transfer encoding, so /chunked has no
		// Content-Length header.
		exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/chunked") ? 0 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/**
	 * Synchronized so the callback, which locks the same object, cannot store results and notify
	 * before wait has released the lock; a response that arrives early is not lost.
	 */
	synchronized void request(String url, byte[] post) throws InterruptedException {
		Emulator.canvas();
		status = -100;
		new FruitHuntCanvas(Emulator.midlet) {
			public void onContentReceived(int code, byte[] content) {
				synchronized (HttpDownloaderTest.this) {
					status = code;
					body = content == null ? null : new String(content);
					length = getContentLength();
					HttpDownloaderTest.this.notifyAll();
				}
			}
		}.openConnection(url, post);
		// A timeout returns without error, leaving status at -100.
		wait(20000);
	}

	@Test
	public void bodiesStatusesAndFailuresReachTheCanvas() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this);
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();

		request(base + "/sized", null);
		assertEquals(200, status);
		assertEquals("answer to /sized", body);
		// Holds for /chunked too, where the server sent no length.
		assertEquals(body.length(), length);

		request(base + "/chunked", null);
		assertEquals(200, status);
		assertEquals("answer to /chunked", body);
		assertEquals(body.length(), length);

		request(base + "/sized", "posted".getBytes());
		assertEquals("posted", body);

		request(base + "/missing", null);
		assertEquals(404, status);

		server.stop(0);
		// The server is stopped, so this request cannot be answered.
		request(base + "/sized", null);
		// the connection fails where the response is read
		assertEquals(-12, status);
		assertEquals(-1, length);
	}

	@Test
	public void skipCountsTheBytesItPasses() throws Exception {
		BufferedChunkStream in = new BufferedChunkStream(new ByteArrayInputStream("abcdef".getBytes()));
		assertEquals(4, in.skip(4));
		assertEquals('e', in.read());
		// Only "f" is left after "abcde", so asking to skip 5 passes and reports 1.
		assertEquals(1, in.skip(5));
	}
}
