/*
 * Runs one HTTP request on its own thread and passes the status code and body to
 * BaseCanvas.deliver. run opens a connection and uses POST when postBody is set, GET otherwise. It
 * applies newline-separated "Key: value" headers, writes the body for a POST, and then reads the
 * response. A known Content-Length reads into a fixed array; an unknown one reads in chunks
 * through BufferedChunkStream. Between steps it checks game.activeDownloader and abandons the
 * request once another downloader has replaced it. close releases the streams and the connection.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP request worker thread. Sends a GET, or a POST when a body is set, and
 * hands the result code and response body to the canvas.
 */
class HttpDownloader extends Thread {
	BaseCanvas game;
	String url;
	String headers;
	// Optional raw request body. Non-null -> POST, null -> GET.
	volatile byte[] postBody;

	/**
	 * -1 means the length is unknown. These fields are volatile so that other threads see the
	 * values written here.
	 */
	volatile int contentLength = -1;
	volatile int bytesRead;

	volatile HttpConnection connection;
	volatile InputStream inputStream;
	volatile OutputStream outputStream;

	public void run() {
		// The code moves through stages: -9 before opening, -11 after opening, -13 while writing a
		// POST body, and -12 while reading a 200 body. If an exception escapes, the stage value
		// reached is what gets delivered.
		int resultCode = -9;
		byte[] responseBody = null;

		try {
			if (game.activeDownloader != this) throw new Exception();

			int mode = (postBody == null) ? Connector.READ : Connector.READ_WRITE;
			connection = (HttpConnection) Connector.open(this.url, mode, true);

			boolean isPost = (postBody != null);
			connection.setRequestMethod(isPost ? HttpConnection.POST : HttpConnection.GET);

			resultCode = -11;

			if (isPost) {
				connection.setRequestProperty("Content-Type", "application/octet-stream");
			}

			if (headers != null) {
				int scan = 0;
				// Example: "A: 1\nB: 2" gives the key A with value 1, then scan moves to 5 and
				// gives B with value 2. A segment with no ':' left in the rest of the string ends
				// parsing.
				while (scan < headers.length()) {
					int sep = headers.indexOf(':', scan);
					if (sep < 0) break;
					int eol = headers.indexOf('\n', sep);
					if (eol < 0) eol = headers.length();
					String key = headers.substring(scan, sep).trim();
					String val = headers.substring(sep + 1, eol).trim();
					connection.setRequestProperty(key, val);
					scan = eol + 1;
				}
			}

			if (isPost) {
				if (game.activeDownloader != this) throw new Exception();
				resultCode = -13;
				connection.setRequestProperty("Content-Length",
						Integer.toString(postBody.length));
				// Write the binary body as the entire request.
				outputStream = connection.openOutputStream();
				outputStream.write(postBody);
				try { outputStream.close(); } catch (Throwable ignore) {}
				outputStream = null;
				postBody = null; // drop the reference once sent
			}

			int remoteCode;
			try {
				remoteCode = connection.getResponseCode();
			} catch (Exception e) {
				// If the status cannot be read, it is treated as 200 so that the body is still
				// read.
				remoteCode = 200;
			}

			// A non-200 code is kept as the result even if reading the body later fails.
			resultCode = (remoteCode != 200) ? remoteCode : -12;
			inputStream = connection.openInputStream();

			contentLength = -1;
			boolean usesEncoding = false;

			try {
				String enc = connection.getEncoding();
				if (enc != null) usesEncoding = (enc.trim().length() != 0);
			} catch (Throwable ignore) {}

			// When a content encoding is reported, the length is left at -1 so that the chunked
			// path below is used.
			if (!usesEncoding) {
				try {
					contentLength = connection.getHeaderFieldInt("Content-Length", -1);
				} catch (Throwable ignore) {}

				// Fallbacks, in order: look up the header by name, then compare the first 50
				// header keys case-insensitively, then use getLength.
				if (contentLength < 0) {
					String raw = connection.getHeaderField("Content-Length");

					try {
						if (raw == null) {
							String needle = "Content-Length".toLowerCase();
							for (int i = 0; i < 50; i++) {
								try {
									String key = connection.getHeaderFieldKey(i);
									if (key != null && needle.equals(key.toLowerCase())) {
										raw = connection.getHeaderField(i);
										if (raw != null) break;
									}
								} catch (Throwable ignore) {}
							}
						}

						if (raw != null) contentLength = Integer.parseInt(raw.trim());
					} catch (Throwable ignore) {}
				}

				if (contentLength < 0) {
					try {
						contentLength = (int) connection.getLength();
					} catch (Throwable ignore) {}
				}
			}

			if (game.activeDownloader != this) throw new Exception();

			if (contentLength > 0) {
				// The 25 ms delays pace the read loop between chunks.
				BaseCanvas.delay(25);
				responseBody = new byte[contentLength];

				while (game.activeDownloader == this && bytesRead < contentLength) {
					// Each read asks for at most availableBytes, which never exceeds the bytes
					// still expected.
					int count = inputStream.read(responseBody, bytesRead, availableBytes());
					// If the stream ends early, the body is trimmed to what arrived. With a length
					// of 1000 and 600 bytes read, a 600-byte array is delivered.
					if (count == -1) {
						byte[] trimmed = new byte[bytesRead];
						System.arraycopy(responseBody, 0, trimmed, 0, bytesRead);
						responseBody = trimmed;
						break;
					}
					bytesRead += count;
					BaseCanvas.delay(25);
				}
			} else {
				bytesRead = 0;
				BufferedChunkStream source = new BufferedChunkStream(inputStream);
				ByteArrayOutputStream sink = new ByteArrayOutputStream(1024);
				int pulled = 0;

				// With no usable length, chunks are copied into a growing buffer until the end of
				// the stream, or until this downloader is no longer active.
				while (game.activeDownloader == this) {
					pulled = source.drainTo(sink);
					if (pulled == -1) break;
					bytesRead += pulled;
					BaseCanvas.delay(25);
				}

				// bytesRead is reset to the sink size, so it matches the delivered body exactly.
				bytesRead = sink.size();
				responseBody = sink.toByteArray();
			}

			resultCode = remoteCode;
		} catch (Throwable err) {
			bytesRead = -1;
		}

		try {
			// Delivery happens only while this thread is still the active downloader. After that,
			// close always runs.
			if (game.activeDownloader == this) BaseCanvas.deliver(game, resultCode, responseBody);
		} catch (Throwable ignore) {}

		close();
	}

	/**
	 * Uses the stream's available count, or 1024 when that count is unknown or zero, capped by the
	 * bytes remaining. With 5000 expected, 4500 read and 0 available, the result is min(1024, 500)
	 * = 500.
	 */
	private int availableBytes() {
		int avail;
		try {
			avail = inputStream.available();
		} catch (Exception e) {
			avail = 0;
		}
		if (avail <= 0) avail = 1024;
		return Math.min(avail, contentLength - bytesRead);
	}

	/**
	 * Each resource is closed in its own try block, so one failure does not skip the others.
	 * Nulling each field makes a repeated call do nothing.
	 */
	synchronized void close() {
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (Throwable ignore) {}

		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Throwable ignore) {}

		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Throwable ignore) {}
	}
}
