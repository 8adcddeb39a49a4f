/*
 * Wraps an InputStream with a 1024-byte buffer and serves reads from it, asking the source for
 * more only when the buffer is empty. fill is the one refill point used by read, skip and drainTo.
 * It sets eof once the source returns -1, and it throws after close. Reads never return more than
 * is currently buffered, so a call can return fewer bytes than requested. drainTo writes the whole
 * buffered chunk to an OutputStream in one call.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BufferedChunkStream extends InputStream {
	private InputStream source;
	private byte[] buffer;
	private int bufferedCount;
	private int bufferPos;
	private boolean closed;
	private boolean eof;

	public BufferedChunkStream(InputStream source) {
		this.source = source;
		buffer = new byte[1024];
	}

	private void fill() throws IOException {
		if (closed)
			throw new IOException("InputStream closed");
		if (eof)
			return;

		// The loop repeats because the source may return 0 bytes. bufferPos is reset before each
		// refill, so buffered data always starts at index 0.
		while (bufferedCount == 0) {
			bufferPos = 0;
			bufferedCount = source.read(buffer, 0, 1024);
			if (bufferedCount == -1) {
				bufferedCount = 0;
				eof = true;
				return;
			}
		}
	}

	public int read() throws IOException {
		fill();
		if (eof)
			return -1;
		--bufferedCount;
		// Important: return byte as unsigned.
		return buffer[bufferPos++] & 0xff;
	}

	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		fill();
		if (eof)
			return -1;
		// The request is clamped to what is buffered. With 300 bytes buffered and len 1024, 300
		// bytes are copied and 300 is returned.
		len = Math.min(len, bufferedCount);
		System.arraycopy(buffer, bufferPos, buf, off, len);
		bufferedCount -= len;
		bufferPos += len;
		return len;
	}

	public long skip(long n) throws IOException {
		int actualSkip = 0;
		while (n > 0) {
			fill();
			// Each pass skips at most the current chunk. The loop ends once eof is set, and it
			// returns the count actually skipped, which can be less than n.
			int skip = Math.min((int) n, bufferedCount);
			bufferedCount -= skip;
			bufferPos += skip;
			n -= skip;
			actualSkip += skip;
			if (eof)
				break;
		}
		return actualSkip;
	}

	/**
	 * Counts only bytes already buffered here, not what the source itself could still deliver.
	 */
	public int available() {
		return bufferedCount;
	}

	public void close() throws IOException {
		closed = true;
		if (source != null) {
			source.close();
			source = null;
		}
		buffer = null;
	}

	public synchronized void mark(int i) {
	}

	public synchronized void reset() {
	}

	public boolean markSupported() {
		return false;
	}

	/**
	 * After fill, bufferedCount is positive unless eof is set. So this returns either -1 at end of
	 * data or the size of the chunk just written.
	 */
	public int drainTo(OutputStream out) throws IOException {
		fill();
		int result;
		if (eof) {
			result = -1;
		} else {
			result = bufferedCount;
			if (result > 0) {
				out.write(buffer, bufferPos, result);
				bufferedCount = 0;
				bufferPos = 0;
			}
		}
		return result;
	}
}
