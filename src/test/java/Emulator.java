import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the game's MIDlet on MicroEmulator, headless, as the README's start command does in a
 * window, and waits on the running game.
 */
class Emulator {
	static FruitHuntMIDlet midlet;
	/** What the emulator showed the player, such as the URL of a platform request. */
	static final StringBuffer messages = new StringBuffer();

	static synchronized FruitHuntMIDlet start() {
		if (midlet == null) {
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable t) {
					messages.append(text).append('\n');
				}
			});
			Headless.main(new String[] { "--resizableDevice", "640", "360", "--propertiesjad",
					"target/FruitHunt.jad", "--appclassloader", "system", "FruitHuntMIDlet" });
			midlet = (FruitHuntMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** The game's canvas, once the MIDlet has shown it. */
	static FruitHuntCanvas canvas() {
		final Display display = Display.getDisplay(start());
		await(new Condition() {
			public boolean holds() {
				return display.getCurrent() instanceof FruitHuntCanvas
						&& ((FruitHuntCanvas) display.getCurrent()).sounds != null;
			}
		});
		return (FruitHuntCanvas) display.getCurrent();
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

	static boolean awaitScreen(final FruitHuntCanvas game, final int screen) {
		return await(new Condition() {
			public boolean holds() {
				return game.painter.SCREEN == screen;
			}
		});
	}

	/** Goes from the network notice to the main menu, with sound on or off, or back to it. */
	static FruitHuntCanvas toMainMenu(boolean sound) {
		final FruitHuntCanvas menu = canvas();
		if (menu.painter.SCREEN != 17) {
			menu.painter.SCREEN = 2;
			return menu;
		}
		tapToLeave(menu, 40, 340, 17);
		awaitScreen(menu, 14);
		tapToLeave(menu, sound ? 30 : 600, 330, 14);
		tapToLeave(menu, 300, 200, 1);
		await(new Condition() {
			public boolean holds() {
				return menu.bonusAnimators != null;
			}
		});
		return menu;
	}

	/** Gem types of the 7 rows of 15, one digit a gem, row 0 first. */
	static void setBoard(FruitHuntCanvas game, String rows) {
		for (int i = 0; i < 105; i++) {
			game.gridGems[i][2] = rows.charAt(i) - '0';
		}
		game.checkAnyMoves();
	}

	/** 0 and 1 alternating: no gem has a neighbour of its colour. */
	static String checkerboard() {
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < 105; i++) {
			rows.append((i / 15 + i % 15) % 2);
		}
		return rows.toString();
	}

	/** Deals a board of the given gems, shows it and waits until it takes taps. */
	static FruitHuntCanvas play(String rows) {
		final FruitHuntCanvas game = toMainMenu(false);
		game.startNewGame();
		setBoard(game, rows);
		game.painter.SCREEN = 9;
		await(new Condition() {
			public boolean holds() {
				return settled(game);
			}
		});
		return game;
	}

	/** The board takes taps; frames are let run on, so that it has collapsed. */
	static boolean settled(FruitHuntCanvas game) {
		for (int i = 0; i < 105; i++) {
			if (game.gridGems[i][9] == 0)
				return false;
		}
		if (!game.painter.animationPreFinished && game.painter.animationFinished && game.painter.startUp
				&& !game.refillPending) {
			BaseCanvas.delay(3 * BaseCanvas.FRAME_MS);
			return !game.refillPending;
		}
		return false;
	}

	/** Taps a gem, and waits until the board takes taps again. */
	static void tapGem(final FruitHuntCanvas game, int row, int column) {
		game.pointerPressed(column * 42 + 20, row * 46 + 30);
		BaseCanvas.delay(2 * BaseCanvas.FRAME_MS);
		await(new Condition() {
			public boolean holds() {
				return settled(game);
			}
		});
	}

	/** Taps, and waits until the game has left the given screen. */
	static boolean tapToLeave(final FruitHuntCanvas game, int x, int y, final int screen) {
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
		return await(new Condition() {
			public boolean holds() {
				return game.painter.SCREEN != screen && game.selectedOption == -1;
			}
		});
	}
}
