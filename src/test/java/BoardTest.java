/*
 * Plays boards on the emulated game: clearing a group scores and lets the gems above fall, and on
 * a deadlocked board the no-moves overlay's taps deal a new board or open the submit prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {

	@Test
	public void clearingAGroupScoresAndTheGemsAboveFall() {
		// three gems of colour 2 at the foot of column 5
		String board = Emulator.checkerboard();
		for (int row = 4; row < 7; row++) {
			int i = row * 15 + 5;
			board = board.substring(0, i) + "2" + board.substring(i + 1);
		}
		FruitHuntCanvas game = Emulator.play(board);
		assertFalse(game.boardDeadlocked);
		int[] above = new int[4];
		for (int row = 0; row < 4; row++) {
			above[row] = game.gridGems[row * 15 + 5][2];
		}
		Emulator.tapGem(game, 0, 0);
		assertEquals("a lone gem scores nothing", 0, game.score);
		Emulator.tapGem(game, 5, 5);
		// Three gems score 15, which is 5 for each gem cleared.
		assertEquals(15, game.score);
		for (int row = 0; row < 7; row++) {
			int[] cell = game.gridGems[row * 15 + 5];
			// The three cleared cells leave the top three rows empty (cell[3] is 1). The four gems
			// that were above drop three rows, and cell[7] is their pixel y, row * 46.
			assertEquals(row < 3 ? 1 : 0, cell[3]);
			if (row >= 3) {
				assertEquals(above[row - 3], cell[2]);
				assertEquals(row * 46, cell[7]);
			}
		}
	}

	@Test
	public void noMovesOverlayRetryDealsANewBoardAndSubmitOpensThePrompt() {
		final FruitHuntCanvas game = Emulator.play(Emulator.checkerboard());
		assertTrue(game.boardDeadlocked);
		game.score = 40;
		// On the overlay this tap lands on retry, which should set the score of 40 back to 0.
		game.pointerPressed(170, 250);
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return game.score == 0 && game.selectedOption == -1;
			}
		}));
		assertEquals(9, game.painter.SCREEN);
		assertTrue(game.painter.animationPreFinished || Emulator.settled(game));

		Emulator.setBoard(game, Emulator.checkerboard());
		// The tap at (440, 250) is submit, which opens screen 18.
		assertTrue(Emulator.tapToLeave(game, 440, 250, 9));
		assertEquals(18, game.painter.SCREEN);
	}
}
