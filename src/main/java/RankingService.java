/*
 * Holds the network notice and the background check of the score server. init builds the notice
 * text from the ExitMode app property, so it must run before render or the scroll methods, which
 * read notice. connect starts run on its own thread, and run writes the volatile state that render
 * reads. render draws only while the painter shows screen 17, with the notice lines clipped to a
 * band that the scroll methods move through.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The network notice shown first (screen 17) and the ad banner. Accepting or declining leads on
 * to the loading screen, unless the JAD's ExitMode is "1": then declining quits.
 */
public class RankingService implements Runnable {
	static final String CHECK_URL = "http://scores.example/highscores/getScore.php?gamename=";
	/**
	 * The notice band runs from y 100 to 260, which gives room for (260 - 100) / 20 = 8 lines of
	 * 20 pixels.
	 */
	static final int TOP = 100, BOTTOM = 260, LINE = 20;

	FruitHuntMIDlet midlet;
	FruitHuntCanvas canvas;
	public boolean dismissed;
	String exitMode;
	String[] notice;
	int scroll;
	/** 0: connecting, 1: the score server answered, 2: it did not. */
	volatile int state;

	public RankingService(FruitHuntMIDlet midlet, FruitHuntCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	public void init() {
		// getAppProperty returns null for a missing property, so it becomes "" here and the equals
		// calls below never meet null.
		exitMode = midlet.getAppProperty("ExitMode");
		if (exitMode == null) {
			exitMode = "";
		}
		// The last line depends on exitMode, so setting exitMode after init does not change the
		// notice text.
		notice = new String[] { "FruitHunt uses the network", "to show the world rankings,",
				"to send your score when you", "choose to submit it,", "and to show an ad banner",
				"while you play.", "Data charges of your", "operator may apply.",
				"Accept to go on with the", "network, or decline.",
				exitMode.equals("1") ? "Declining quits the game." : "You can play either way." };
	}

	public void setState(int state) {
		this.state = state;
	}

	/** Checks in the background whether the score server answers. */
	public void connect() {
		new Thread(this).start();
	}

	public void run() {
		HttpConnection connection = null;
		try {
			connection = (HttpConnection) Connector.open(CHECK_URL + canvas.gameId + "&page=0");
			// Any answer other than HTTP 200 counts as offline (2), and so does any exception
			// thrown while opening or asking.
			state = connection.getResponseCode() == HttpConnection.HTTP_OK ? 1 : 2;
		} catch (Exception e) {
			state = 2;
		}
		// The connection is closed whether the check succeeded or not, and an error while closing
		// is ignored.
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
		}
	}

	public void render(Graphics g, boolean connecting) {
		if (canvas.painter.SCREEN != 17) {
			return;
		}
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		g.setFont(font);
		g.setColor(0x202040);
		g.fillRect(0, 0, 640, 360);
		g.setColor(0xffffff);
		g.drawString("Network notice", 320, 40, Graphics.TOP | Graphics.HCENTER);
		// Every line from scroll onward is drawn, but the clip hides any line that falls below the
		// band.
		g.setClip(0, TOP, 640, BOTTOM - TOP);
		for (int i = scroll; i < notice.length; i++) {
			g.drawString(notice[i], 320, TOP + (i - scroll) * LINE, Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, 640, 360);
		// The connecting flag shows "Connecting..." even after run has set a state.
		g.drawString(connecting || state == 0 ? "Connecting..." : state == 1 ? "Online" : "Offline",
				320, 280, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Accept", 8, 352, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("Decline", 632, 352, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void accept() {
		dismiss();
		canvas.painter.SCREEN = 0;
	}

	public String getExitMode() {
		return exitMode;
	}

	public void dismiss() {
		dismissed = true;
	}

	public void scrollForward() {
		// Scrolling stops once the last line reaches the band: with 11 lines and 8 visible, scroll
		// goes up to 3.
		if (scroll < notice.length - (BOTTOM - TOP) / LINE) {
			scroll++;
		}
	}

	public void scrollBack() {
		if (scroll > 0) {
			scroll--;
		}
	}

	public void openAd(Image banner, String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
			System.out.println("openAd " + e);
		}
	}

	public void drawBanner(Graphics g, int x, int y, int anchor, Image banner) {
		if (banner != null) {
			g.drawImage(banner, x, y, anchor);
		}
	}
}
