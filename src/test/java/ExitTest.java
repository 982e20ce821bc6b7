/*
 * Turns music off in Options, with all levels unlocked, and then exits. It then resets
 * unlockedLevel, the music flag and the top high-score name in memory. Reloading record store
 * "TJ2" must bring back 15, music off and "Tom", which shows that exiting saved them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends GameDriver {

	@Test
	public void exitSavesUnlockScoresAndMusicForTheNextStart() throws Exception {
		unlockAllLevels();
		choose("Options");
		until(() -> game.boxState == 2, 30);
		// Left soft toggles music off and right soft leaves Options; the main menu then has 8
		// items, where MusicTest, run without unlocking, waits for 7.
		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		until(() -> GameCanvas2.state == 10 && menu().length == 8, 30);
		choose("Exit");
		until(() -> !game.running, 30);
		// A real-time wait after the game loop stops, before the store is read back.
		Thread.sleep(500);

		GameCanvas2.unlockedLevel = 0;
		MainCanvas.musicEnabled = true;
		((String[]) get(game, "highNames"))[0] = "";
		assertTrue(game.loadRecordStore("TJ2"));
		assertEquals(15, GameCanvas2.unlockedLevel);
		assertFalse(MainCanvas.musicEnabled);
		assertEquals("Tom", ((String[]) get(game, "highNames"))[0]);
	}
}
