/*
 * Earns a bonus and plays it on a board driven by the emulator. The bonus helper clears three
 * pairs of colour 2, in columns 2, 6 and 10 of rows 5 and 6, for 10 points each, or 30 in all. The
 * third clear locks the board until the bonus popup appears. The helper then forces the bonus type
 * and closes the popup with a tap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusTest {

	/** Three clears of two gems in a row, then the bonus popup of the given type, closed. */
	static FruitHuntCanvas bonus(int type) {
		StringBuffer board = new StringBuffer(Emulator.checkerboard());
		for (int column = 2; column <= 10; column += 4) {
			board.setCharAt(5 * 15 + column, '2');
			board.setCharAt(6 * 15 + column, '2');
		}
		final FruitHuntCanvas game = Emulator.play(board.toString());
		for (int column = 2; column <= 10; column += 4) {
			assertFalse(game.bonusLocked);
			Emulator.tapGem(game, 6, column);
		}
		assertEquals(30, game.score);
		assertTrue(game.bonusLocked);
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return game.painter.gemActivated;
			}
		}));
		game.painter.bonusType = (byte) type;
		game.pointerPressed(300, 150);
		assertFalse(game.painter.gemActivated);
		return game;
	}

	static void awaitUnlocked(final FruitHuntCanvas game) {
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return !game.bonusLocked && Emulator.settled(game);
			}
		}));
	}

	@Test
	public void bonusGemDropsIntoTheTappedColumn() {
		FruitHuntCanvas game = bonus(0);
		// x = 6 * 42 + 20 = 272 lies in column 6, where a pair was cleared.
		game.pointerPressed(6 * 42 + 20, 200);
		awaitUnlocked(game);
		// Column 6 lost its pair, so its five remaining gems sit in rows 2 to 6. The bonus gem
		// lands on them in row 1, at y 46, and row 0 stays empty.
		int[] landed = game.gridGems[15 + 6];
		assertEquals(0, landed[3]);
		assertEquals(game.painter.bonusState[2], landed[2]);
		assertEquals(46, landed[7]);
		assertEquals(1, game.gridGems[6][3]);
		assertEquals(30, game.score);
	}

	@Test
	public void bonusSweepClearsTheTappedColumn() {
		FruitHuntCanvas game = bonus(1);
		int[] left = new int[7];
		for (int row = 0; row < 7; row++) {
			left[row] = game.gridGems[row * 15 + 5][2];
		}
		game.pointerPressed(6 * 42 + 20, 200);
		awaitUnlocked(game);
		// The sweep clears the five gems left in column 6, at 5 points each: 30 + 25.
		assertEquals(30 + 5 * 5, game.score);
		// the swept column emptied, so the column left of it moved into its place
		for (int row = 0; row < 7; row++) {
			assertEquals(left[row], game.gridGems[row * 15 + 6][2]);
		}
	}
}
