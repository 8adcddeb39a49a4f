import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas: states, the frame loop, keys, timing, bitmap-font text, records, byte
 * buffers, pixels, HTTP and sound.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	/** Milliseconds a frame takes at least. */
	static final int FRAME_MS = 40;

	MIDlet midlet;
	private boolean started, hidden;
	private long lastFrame;
	private int frameTime;

	// Keys pressed since the last update, and those down in this update.
	private boolean[] keysPressed = new boolean[128], keysDown = new boolean[128];

	volatile HttpDownloader activeDownloader;

	SoundManager soundManager;
	boolean musicMode, musicEnabled = true, sfxEnabled = true;

	private Sprite[] font;
	private int[] charWidths;

	static byte[] readBuffer, writeBuffer;
	static int readPos, writePos;

	public BaseCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public abstract void update();

	public abstract void onContentReceived(int status, byte[] content);

	/** 0: the canvas starts, 1: it is hidden. */
	public void onStateChange(int state) {
		if (state == 1 && soundManager != null) {
			soundManager.stopAll(0);
		}
	}

	/** The first show starts the game, then its frame loop. */
	public void showNotify() {
		hidden = false;
		if (!started) {
			started = true;
			onStateChange(0);
			new Thread(this).start();
		}
	}

	public void hideNotify() {
		hidden = true;
		onStateChange(1);
	}

	public void run() {
		lastFrame = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			frameTime = (int) (now - lastFrame);
			lastFrame = now;
			try {
				update();
				repaint();
				serviceRepaints();
				if (soundManager != null) {
					soundManager.run();
				}
			} catch (Throwable t) {
				System.out.println("frame " + t);
			}
			delay((int) (FRAME_MS - (System.currentTimeMillis() - now)));
		}
	}

	/** Milliseconds between the start of the last frame and this one. */
	public int getFrameTime() {
		return frameTime;
	}

	/** A key pressed since the last update is down for this update only. */
	public void updateKeys() {
		for (int i = 0; i < keysDown.length; i++) {
			keysDown[i] = keysPressed[i];
			keysPressed[i] = false;
		}
	}

	public boolean isKeyDown(byte key) {
		return keysDown[key];
	}

	public void pressKey(byte key) {
		keysPressed[key] = true;
	}

	public static void delay(int ms) {
		if (ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Starts a request; a body makes it a POST. A newer request replaces an older one. */
	public void openConnection(String url, byte[] body) {
		HttpDownloader downloader = new HttpDownloader();
		downloader.game = this;
		downloader.url = url;
		downloader.postBody = body;
		activeDownloader = downloader;
		downloader.start();
	}

	static void deliver(BaseCanvas canvas, int status, byte[] body) {
		canvas.onContentReceived(status, body);
	}

	/** The bytes the last request received. */
	public int getContentLength() {
		HttpDownloader downloader = activeDownloader;
		return downloader == null ? 0 : downloader.bytesRead;
	}

	/** Sound is off while the canvas is hidden, or when muted. */
	void refreshAudio(boolean mute) {
		sfxEnabled = musicEnabled = !mute && !hidden;
	}

	public void vibrate(int ms) {
		Display.getDisplay(midlet).vibrate(ms);
	}

	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}

	public String getDeviceId() {
		return System.getProperty("com.nokia.mid.imei");
	}

	/** Radix 0 reads decimal. Text that is not a number reads 0. */
	public static int parseInt(String s, int radix) {
		try {
			return Integer.parseInt(s.trim(), radix == 0 ? 10 : radix);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A bitmap font: one glyph sprite for each character from ' ' on. */
	public void setFont(Sprite[] font) {
		if (this.font != font) {
			this.font = font;
			charWidths = null;
		}
	}

	public void prepareTextMetrics() {
		if (charWidths == null) {
			charWidths = new int[font.length];
			for (int i = 0; i < font.length; i++) {
				charWidths[i] = font[i].width;
			}
		}
	}

	public int charWidth(char c) {
		prepareTextMetrics();
		int glyph = c - ' ';
		return glyph >= 0 && glyph < charWidths.length ? charWidths[glyph] : 0;
	}

	public void drawString(Graphics g, StringBuffer text, int x, int y, int anchor) {
		drawString(g, text.toString(), x, y, anchor);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(text.charAt(i));
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (charWidth(c) > 0) {
				font[c - ' '].draw(g, x, y, 0);
				x += charWidths[c - ' '];
			}
		}
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getScreenHeight() {
		return getHeight();
	}

	/** Record id is stored as record store "FruitHunt" + id; null when there is none. */
	public byte[] loadRecord(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore("FruitHunt" + id, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public void saveRecord(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("FruitHunt" + id, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("saveRecord " + e);
		}
	}

	public static int readInt() {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (readBuffer[readPos++] & 255);
		}
		return value;
	}

	/** A string is its length in two bytes, then its UTF-8 bytes. */
	public static String readString() {
		int length = (readBuffer[readPos] & 255) << 8 | (readBuffer[readPos + 1] & 255);
		readPos += 2;
		try {
			String s = new String(readBuffer, readPos, length, "UTF-8");
			readPos += length;
			return s;
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static void writeInt(int value) {
		for (int shift = 24; shift >= 0; shift -= 8) {
			writeBuffer[writePos++] = (byte) (value >> shift);
		}
	}

	public static void writeString(String s) {
		try {
			byte[] bytes = s.getBytes("UTF-8");
			writeBuffer[writePos++] = (byte) (bytes.length >> 8);
			writeBuffer[writePos++] = (byte) bytes.length;
			System.arraycopy(bytes, 0, writeBuffer, writePos, bytes.length);
			writePos += bytes.length;
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static void copyPixels(Image image, int[] out, int offset, int scan, int x, int y, int w,
			int h) {
		image.getRGB(out, offset, scan, x, y, w, h);
	}

	/** Draws only the part inside the clip: the host's drawRGB fails on pixels off its surface. */
	public static void drawPixels(Graphics g, int[] pixels, int offset, int scan, int x, int y,
			int w, int h, boolean alpha) {
		int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
		int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
		if (left < right && top < bottom) {
			g.drawRGB(pixels, offset + (top - y) * scan + left - x, scan, left, top, right - left,
					bottom - top, alpha);
		}
	}
}
