/*
 * Checks that the MIDlet shows its canvas at 640x360 on the network notice, screen 17, with menu
 * text, sprites, tiles, and version loaded. It also checks that the frame loop finishes the
 * notice's connection check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void midletShowsItsCanvasOnTheNetworkNotice() {
		final FruitHuntCanvas game = Emulator.canvas();
		assertNotNull(game);
		assertEquals(17, game.painter.SCREEN);
		assertTrue(game.isShown());
		assertEquals(640, game.getWidth());
		assertEquals(360, game.getHeight());
		assertNotNull(game.hudMenu.getText(11));
		assertEquals(8, game.bombSprites.length);
		assertNotNull(game.softKeyTiles.layerRanges);
		assertEquals("1.0.0", game.version);
		// the frame loop runs: the notice's connection check finishes
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return game.network.state != 0 && !game.needsConnect;
			}
		}));
	}
}
