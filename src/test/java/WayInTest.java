/*
 * Walks from the network notice through loading, the sound prompt, and the title screen to each
 * main menu option, checking screens and timings. It also checks that a banner tap opens the ad
 * without touching the board, and that a pressed key counts only from the next updateKeys. Name
 * order runs aNotice first, then aPressedKey, then bBanner, which continues on the shared canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WayInTest {

	@Test
	public void aNoticeLoadingSoundPromptTitleAndMainMenuOptions() {
		final FruitHuntCanvas game = Emulator.canvas();
		assertTrue(Emulator.awaitScreen(game, 17));
		// a 15 px drag scrolls the notice text, each way
		game.pointerPressed(300, 200);
		game.pointerDragged(300, 180);
		assertEquals(1, game.network.scroll);
		game.pointerDragged(300, 220);
		assertEquals(0, game.network.scroll);

		// Leaving the notice passes through loading, screen 0, to the sound prompt, 14.
		assertTrue(Emulator.tapToLeave(game, 40, 340, 17));
		assertEquals(0, game.painter.SCREEN);
		assertTrue(Emulator.awaitScreen(game, 14));
		assertNotNull(game.pickupTileSet);
		assertNotNull(game.gemTileSet);
		assertNull(game.logoImage);

		long tapped = System.currentTimeMillis();
		assertTrue(Emulator.tapToLeave(game, 30, 330, 14));
		// the prompt's animation runs 800 ms of frame time
		assertTrue(System.currentTimeMillis() - tapped >= 800 - 2 * BaseCanvas.FRAME_MS);
		assertEquals(1, game.painter.SCREEN);
		// The left tap on the prompt turns sound on and leads to the title, 1.
		assertTrue(game.soundOn);

		assertTrue(Emulator.tapToLeave(game, 300, 200, 1));
		assertEquals(2, game.painter.SCREEN);
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return game.bonusAnimators != null;
			}
		}));

		// Main menu options 0 to 3 lead to these screens.
		int[] next = { 9, 3, 16, 20 };
		for (int i = 0; i < 4; i++) {
			game.painter.SCREEN = 2;
			// the last screen's sound starts first, so no long frame began before the tap
			BaseCanvas.delay(3 * BaseCanvas.FRAME_MS);
			tapped = System.currentTimeMillis();
			assertTrue("option " + i, Emulator.tapToLeave(game, GameConstants.BUTTON_X[i] + 80, GameConstants.BUTTON_Y[i] + 80, 2));
			assertEquals(next[i], game.painter.SCREEN);
			long took = System.currentTimeMillis() - tapped;
			// Each selection has to take between roughly one second, less two frames of slack, and
			// three seconds.
			assertTrue("selection took " + took, took >= 1000 - 2 * BaseCanvas.FRAME_MS && took < 3000);
		}
	}

	@Test
	public void bBannerTapOpensTheAdAndSelectsNoGem() {
		final FruitHuntCanvas game = Emulator.canvas();
		game.startNewGame();
		game.painter.SCREEN = 9;
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return game.painter.animationFinished && !game.painter.animationPreFinished;
			}
		}));
		// The tap at (130, 5) is inside the banner strip at the top, so it opens the ad URL and is
		// not counted as a board tap.
		game.pointerPressed(130, 5);
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.messages.toString().indexOf("http://ads.example/banner_1.png") >= 0;
			}
		}));
		assertEquals(0, game.score);
		assertFalse(game.refillPending);
	}

	@Test
	public void aPressedKeyIsDownForTheNextUpdateOnly() {
		FruitHuntCanvas canvas = new FruitHuntCanvas(Emulator.start());
		// The press takes effect at the next updateKeys and is gone after the one after that.
		canvas.pressKey((byte) 27);
		assertFalse(canvas.isKeyDown((byte) 27));
		canvas.updateKeys();
		assertTrue(canvas.isKeyDown((byte) 27));
		assertFalse(canvas.isKeyDown((byte) 26));
		canvas.updateKeys();
		assertFalse(canvas.isKeyDown((byte) 27));
	}
}
