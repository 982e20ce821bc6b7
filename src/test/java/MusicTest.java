/*
 * Turns music off from Options, then on again from the pause menu during play. Each time it checks
 * the item label and MainCanvas.musicEnabled, along with the music slot: 0 on the menu, 1 in a
 * level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest extends GameDriver {

	@Test
	public void musicTurnsOffAndOnFromOptionsAndPauseMenuAndEachScreenHasItsSlot() {
		toMenu();
		assertEquals(0, GameCanvas2.musicSlot);
		choose("Options");
		until(() -> game.boxState == 2, 30);
		assertEquals("Music: on", menu()[0]);
		// The item label names the current setting, so one left-soft press flips both the label
		// and the flag.
		press(LEFT_SOFT);
		assertEquals("Music: off", menu()[0]);
		assertFalse(MainCanvas.musicEnabled);
		press(RIGHT_SOFT);
		until(() -> GameCanvas2.state == 10 && menu().length == 7, 30);

		startLevel();
		assertEquals(1, GameCanvas2.musicSlot);
		press(RIGHT_SOFT);
		awaitPauseMenu();
		// The pause item still reads "Music: off" from the Options change, and choosing it turns
		// music back on.
		choose("Music: off");
		assertEquals("Music: on", menu()[2]);
		assertTrue(MainCanvas.musicEnabled);
	}
}
