/*
 * Drives the options, help, and pause menus by tapping inside buttons at the positions in
 * GameConstants, then checks the painter.SCREEN number each tap leads to. choose, toggle, and back
 * are shared helpers, and RankingsTest uses them too. PageCanvas draws help pages into an
 * offscreen 640x360 image. Instead of drawing, it records each line of text and each arrow layer,
 * so a test can read what a page shows and how its scrolling moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenusTest {

	/**
	 * Taps 80 px right of and below the button's corner, and fails unless Emulator.tapToLeave
	 * reports the screen left.
	 */
	static void choose(FruitHuntCanvas game, int option, int screen) {
		assertTrue(Emulator.tapToLeave(game, GameConstants.BUTTON_X[option] + 80,
				GameConstants.BUTTON_Y[option] + 80, screen));
	}

	/** Taps an option that stays on its screen, and waits until it has taken effect. */
	static void toggle(final FruitHuntCanvas game, int option) {
		game.pointerPressed(GameConstants.BUTTON_X[option] + 80, GameConstants.BUTTON_Y[option] + 80);
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return game.selectedOption == -1;
			}
		}));
	}

	/**
	 * The tap at (600, 330) is the bottom-right back area.
	 */
	static void back(FruitHuntCanvas game, int from, int to) {
		assertTrue(Emulator.tapToLeave(game, 600, 330, from));
		assertEquals(to, game.painter.SCREEN);
	}

	@Test
	public void optionsToggleSoundAndMusicAndLeadToTheHelpPages() {
		final FruitHuntCanvas game = Emulator.toMainMenu(true);
		// Main menu option 1 opens the options screen, 3.
		choose(game, 1, 2);
		assertEquals(3, game.painter.SCREEN);
		for (int i = 0; i < 2; i++) {
			toggle(game, 1);
			// The first pass turns sound off (choice 54, soundOn false) and the second turns it
			// back on (53, true); vibration follows the same pattern with 56 and 55.
			assertEquals(i == 0 ? 54 : 53, game.menuChoices[0]);
			assertEquals(i == 1, game.soundOn);
			toggle(game, 2);
			assertEquals(i == 0 ? 56 : 55, game.menuChoices[1]);
			assertEquals(i == 1, game.vibrationOn);
		}
		choose(game, 0, 3);
		assertEquals(4, game.painter.SCREEN);
		// Help options 0 to 2 open screens 5 to 7, and back returns each one to screen 4.
		for (int page = 0; page < 3; page++) {
			choose(game, page, 4);
			assertEquals(5 + page, game.painter.SCREEN);
			back(game, 5 + page, 4);
		}
		back(game, 4, 3);
		back(game, 3, 2);
	}

	/** A canvas of its own, which notes the lines and arrows that it draws. */
	static class PageCanvas extends FruitHuntCanvas {
		/**
		 * Each line passed to drawString, newline-terminated, since the last draw.
		 */
		StringBuffer lines = new StringBuffer();
		StringBuffer arrows = new StringBuffer();

		/**
		 * Sets up the canvas state, then replaces bombTileSet with a TileLayer that only appends
		 * the layer index of each drawFrame call.
		 */
		PageCanvas() {
			super(Emulator.start());
			onStateChange(0);
			loadBoardSprites();
			setFont(iconSprites);
			bombTileSet = new TileLayer() {
				public void drawFrame(Graphics g, int layer, int x, int y, int transform) {
					arrows.append(layer);
				}
			};
		}

		/**
		 * Records the text and draws nothing.
		 */
		public void drawString(Graphics g, StringBuffer text, int x, int y, int anchor) {
			lines.append(text).append('\n');
		}

		String draw(int screen) {
			lines.setLength(0);
			arrows.setLength(0);
			painter.SCREEN = screen;
			Graphics g = Image.createImage(640, 360).getGraphics();
			// Screen 6 draws help page 2 and any other screen draws page 3.
			if (screen == 6)
				painter.drawHelpPage2(g);
			else
				painter.drawHelpPage3(g);
			return lines.toString();
		}
	}

	@Test
	public void helpPagesShowTheVersionAndScrollLongTexts() {
		Emulator.canvas();
		PageCanvas game = new PageCanvas();
		assertTrue(game.draw(6).indexOf("Version 1.0.0") >= 0);
		// The version page draws no arrows.
		assertEquals("", game.arrows.toString());

		String top = game.draw(7);
		assertEquals("1", game.arrows.toString());
		// The drag from y 240 to 230 is 10 px and does not scroll. Moving on to 210 makes 30 px
		// from the press, which scrolls one line.
		game.pointerPressed(300, 240);
		game.pointerDragged(300, 230);
		assertEquals(0, game.painter.scrollOffset);
		game.pointerDragged(300, 210);
		assertEquals(1, game.painter.scrollOffset);
		String scrolled = game.draw(7);
		assertFalse(top.equals(scrolled));
		// The first line after scrolling also appears further down the unscrolled text.
		assertTrue(top.indexOf(scrolled.substring(0, scrolled.indexOf('\n'))) > 0);
		// Twenty more steps take the offset past the end of the text, where the arrow layer drawn
		// becomes 3.
		for (int i = 0; i < 20; i++)
			game.painter.scrollOffset++;
		game.draw(7);
		assertEquals("3", game.arrows.toString());
	}

	@Test
	public void pauseMenuResumesTogglesAndQuits() {
		final FruitHuntCanvas game = Emulator.play("33" + Emulator.checkerboard().substring(2));
		// The tap at (620, 340) on game screen 9 opens the pause menu, 11; option 0 resumes.
		assertTrue(Emulator.tapToLeave(game, 620, 340, 9));
		assertEquals(11, game.painter.SCREEN);
		choose(game, 0, 11);
		assertEquals(9, game.painter.SCREEN);

		// pauseApp brings up the pause menu, and startApp leaves it there.
		Emulator.midlet.pauseApp();
		assertEquals(11, game.painter.SCREEN);
		Emulator.midlet.startApp();
		final int sound = game.menuChoices[0];
		toggle(game, 1);
		// The sound toggle flips menuChoices[0] between 53 and 54, whatever it started as.
		assertEquals(sound == 53 ? 54 : 53, game.menuChoices[0]);
		assertEquals(sound == 54, game.soundOn);

		// Option 3 opens the quit prompt, 13. Confirming it with score 0 goes to the main menu,
		// and with score 5 goes to screen 18.
		choose(game, 3, 11);
		assertEquals(13, game.painter.SCREEN);
		back(game, 13, 11);
		choose(game, 3, 11);
		assertTrue(Emulator.tapToLeave(game, 30, 330, 13));
		assertEquals("no score to submit", 2, game.painter.SCREEN);
		game.score = 5;
		game.painter.SCREEN = 13;
		assertTrue(Emulator.tapToLeave(game, 30, 330, 13));
		assertEquals(18, game.painter.SCREEN);
	}
}
