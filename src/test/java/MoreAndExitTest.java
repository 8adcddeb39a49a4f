/*
 * Covers the main menu's fourth option and the exit prompt. Name order runs the tests in sequence:
 * first, option 3 opens screen 20, and its left tap goes back to the main menu and logs the store
 * URL. Then the right tap on 20 opens exit confirmation 8, whose right tap returns to the menu and
 * whose left tap ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreAndExitTest {

	@Test
	public void aFullGamePromptOpensTheJadUrl() {
		FruitHuntCanvas game = Emulator.toMainMenu(false);
		assertTrue(Emulator.tapToLeave(game, GameConstants.BUTTON_X[3] + 80, GameConstants.BUTTON_Y[3] + 80, 2));
		assertEquals(20, game.painter.SCREEN);
		assertTrue(Emulator.tapToLeave(game, 30, 330, 20));
		assertEquals(2, game.painter.SCREEN);
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				// The URL shows up in Emulator.messages once the prompt is confirmed.
				return Emulator.messages.toString().indexOf("http://store.example/fruithunt") >= 0;
			}
		}));
	}

	@Test
	public void bExitConfirmGoesBackOrEndsTheMidlet() {
		FruitHuntCanvas game = Emulator.canvas();
		game.painter.SCREEN = 20;
		assertTrue(Emulator.tapToLeave(game, 600, 330, 20));
		assertEquals(8, game.painter.SCREEN);
		assertTrue(Emulator.tapToLeave(game, 600, 330, 8));
		assertEquals(2, game.painter.SCREEN);

		// Set directly to skip re-entering the exit prompt through the menus.
		game.painter.SCREEN = 8;
		game.pointerPressed(30, 330);
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				// A null MIDlet context means the MIDlet has been destroyed.
				return MIDletBridge.getMIDletContext(Emulator.midlet) == null;
			}
		}));
	}
}
