/*
 * Checks SoundManager by calling run on the test thread, one pass at a time. Sounds play only when
 * sound is on. A new request stops the current sound, and a lower priority request waits. Hiding
 * the canvas stops playback and blocks it. A second test shows that board taps are ignored while a
 * sound plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound rules, on a canvas of its own whose SoundManager the test runs. */
public class SoundTest {

	@Test
	public void soundsPlayOneAtATimeByPriorityAndOnlyWhenOn() {
		Emulator.canvas();
		FruitHuntCanvas game = new FruitHuntCanvas(Emulator.midlet);
		game.onStateChange(0);
		SoundManager sounds = game.soundManager;

		game.playSound(1);
		// soundOn is still false, so nothing plays.
		sounds.run();
		assertFalse("sound is off", sounds.isPlaying(-1));

		game.soundOn = true;
		game.playSound(1);
		sounds.run();
		assertTrue(sounds.isPlaying(1));
		game.playSound(2);
		// Requesting sound 2 stops sound 1 at once, before any run.
		assertFalse(sounds.isPlaying(1));
		sounds.run();
		assertTrue(sounds.isPlaying(2));
		sounds.stopSound(2);
		assertFalse(sounds.isPlaying(2));

		// These loads give sound 0 and sound 3 the values the priority checks below rely on.
		sounds.loadSound(0, GameConstants.SOUND_IDS[0], 1, 5);
		sounds.loadSound(3, GameConstants.SOUND_IDS[3], 1, 1);
		sounds.playSound(0, 0);
		sounds.playSound(0, 3);
		sounds.run();
		assertTrue("a lower priority waits", sounds.isPlaying(0));
		// A repeated request for 3 still does not replace 0.
		sounds.playSound(0, 3);
		sounds.run();
		assertTrue(sounds.isPlaying(0));
		assertFalse(sounds.isPlaying(3));

		game.hideNotify();
		assertFalse("hiding stops the sound", sounds.isPlaying(0));
		sounds.playSound(0, 0);
		sounds.run();
		assertFalse("no sound while hidden", sounds.isPlaying(0));
	}

	@Test
	public void boardTapsWaitWhileTheClearSoundPlays() {
		Emulator.canvas();
		FruitHuntCanvas game = new FruitHuntCanvas(Emulator.midlet);
		game.onStateChange(0);
		game.loadGameSprites();
		game.startNewGame();
		game.painter.SCREEN = 9;
		game.painter.animationPreFinished = false;
		Emulator.setBoard(game, "33" + Emulator.checkerboard().substring(2));
		game.soundOn = true;
		game.playSound(1);
		game.soundManager.run();
		// While sound 1 plays, the tap changes nothing. After stopAllSounds, the same tap at (10,
		// 10) scores 10 on this board.
		game.pointerPressed(10, 10);
		assertEquals(0, game.score);
		game.stopAllSounds();
		game.pointerPressed(10, 10);
		assertEquals(10, game.score);
	}
}
