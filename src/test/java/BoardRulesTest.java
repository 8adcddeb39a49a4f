import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The board's rules, on a canvas of its own that no frame loop drives. */
public class BoardRulesTest {
	FruitHuntCanvas game;

	@Before
	public void dealBoard() {
		Emulator.canvas();
		game = new FruitHuntCanvas(Emulator.midlet);
		game.onStateChange(0);
		game.loadGameSprites();
		game.startNewGame();
	}

	StringBuffer board(int[] cells, char gem) {
		StringBuffer rows = new StringBuffer(Emulator.checkerboard());
		for (int i = 0; i < cells.length; i++) {
			rows.setCharAt(cells[i], gem);
		}
		return rows;
	}

	@Test
	public void floodFillTakesTheTouchingGroupOnly() {
		// an L in the bottom-left corner; a diagonal gem, one across the row wrap and one far away
		Emulator.setBoard(game, board(new int[] { 90, 91, 75, 60, 46, 74, 104 }, '2').toString());
		game.selectTile(10, 6 * 46 + 10);
		assertEquals(20, game.score);
		int[] cleared = { 90, 91, 75, 60 };
		for (int i = 0; i < cleared.length; i++) {
			assertEquals(1, game.gridGems[cleared[i]][3]);
		}
		assertEquals(0, game.gridGems[46][3]);
		assertEquals(0, game.gridGems[74][3]);
		assertEquals(0, game.gridGems[104][3]);
	}

	@Test
	public void anEmptiedColumnClosesAndTheFirstColumnRefills() {
		Emulator.setBoard(game, board(new int[] { 14, 29, 44, 59, 74, 89, 104 }, '2').toString());
		int[] column13 = new int[7];
		for (int row = 0; row < 7; row++) {
			column13[row] = game.gridGems[row * 15 + 13][2];
		}
		game.selectTile(14 * 42 + 10, 100);
		assertEquals(35, game.score);
		game.collapseBoard(true);
		for (int row = 0; row < 7; row++) {
			assertEquals(column13[row], game.gridGems[row * 15 + 14][2]);
			int[] entered = game.gridGems[row * 15];
			assertEquals(0, entered[3]);
			assertEquals(-42, entered[6]);
			assertTrue(entered[2] >= 0 && entered[2] <= 2);
		}
	}

	@Test
	public void theBoardIsDeadlockedWhenNoGemTouchesItsColour() {
		Emulator.setBoard(game, Emulator.checkerboard());
		assertTrue(game.boardDeadlocked);
		// the same colour at the end of a row and the start of the next do not touch
		Emulator.setBoard(game, board(new int[] { 14, 15 }, '3').toString());
		assertTrue(game.boardDeadlocked);
		Emulator.setBoard(game, board(new int[] { 13, 14 }, '3').toString());
		assertFalse(game.boardDeadlocked);
	}
}
