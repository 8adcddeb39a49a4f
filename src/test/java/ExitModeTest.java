/*
 * Name order runs the decline with the JAD's ExitMode first, since the second test sets mode "1"
 * and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitModeTest {

	@Test
	public void aDecliningLeadsToLoadingUnlessExitModeIsOne() {
		FruitHuntCanvas game = Emulator.canvas();
		assertEquals("0", game.network.getExitMode());
		assertTrue(Emulator.tapToLeave(game, 600, 340, 17));
		assertEquals(0, game.painter.SCREEN);
		assertTrue(game.network.dismissed);
	}

	@Test
	public void bDecliningWithExitModeOneQuits() {
		final FruitHuntCanvas game = Emulator.canvas();
		game.painter.SCREEN = 17;
		game.network.exitMode = "1";
		// This tap is on Decline. A null MIDlet context means the emulator has destroyed the
		// MIDlet, and the screen is left at 17.
		game.pointerPressed(600, 340);
		assertTrue(Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletContext(Emulator.midlet) == null;
			}
		}));
		assertEquals(17, game.painter.SCREEN);
	}
}
