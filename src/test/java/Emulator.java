import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet on MicroEmulator, headless, as the README's start command does in a
 * window, and waits on the running game.
 */
class Emulator {
	static FruitHuntMIDlet midlet;

	static synchronized FruitHuntMIDlet start() {
		if (midlet == null) {
			Headless.main(new String[] { "--resizableDevice", "640", "360", "--propertiesjad",
					"target/FruitHunt.jad", "--appclassloader", "system", "FruitHuntMIDlet" });
			midlet = (FruitHuntMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	static FruitHuntCanvas canvas() {
		return (FruitHuntCanvas) Display.getDisplay(start()).getCurrent();
	}

	interface Condition {
		boolean holds();
	}

	/** Polls until the condition holds; false after 20 s. */
	static boolean await(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (condition.holds())
				return true;
			BaseCanvas.delay(10);
		}
		return false;
	}

	/** Taps, and waits until the game has left the given screen. */
	static boolean tapToLeave(final FruitHuntCanvas game, int x, int y, final int screen) {
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
		return await(new Condition() {
			public boolean holds() {
				return game.intfar.SCREEN != screen;
			}
		});
	}
}
