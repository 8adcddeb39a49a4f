import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game ad SDK: reports no pending ad, and its banner is blank.
 */
public class AdLauncher {
	static final int BANNER_WIDTH = 160, BANNER_HEIGHT = 24;

	/** 0: nothing to show before the game. */
	public static int checkStatus(MIDlet midlet) {
		return 0;
	}

	public static void startSdk(int a, int b, int c) {
	}

	public static void release() {
	}

	public static Image loadImage(String name, int timeout) {
		return Image.createImage(BANNER_WIDTH, BANNER_HEIGHT);
	}

	public static String getUrl(String name) {
		return "http://ads.example/" + name;
	}
}
