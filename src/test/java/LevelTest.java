/*
 * Plays the first level to completion and checks four things: the 1000-point bonus counted in,
 * music slot -1 during the result and 1 for the next level, and unlockedLevel 1 both in memory and
 * after reloading the store. Then it quits, enters a name, and shows that the level entry of the
 * menu offers only Level 1 and Level 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest extends GameDriver {

	@Test
	public void completedLevelCountsItsBonusUnlocksAndSavesTheNext() throws Exception {
		toMenu();
		startLevel();
		play(() -> GameScreen.state == 30, 5000);
		assertEquals(-1, GameCanvas2.musicSlot);
		int score = GameScreen.score;
		// The bonus arrives over several ticks after state 30, so the test waits for the full 1000
		// rather than reading it at once.
		until(() -> GameScreen.score == score + 1000, 40);
		until(() -> GameScreen.state == 20, 40, KEY_5);
		assertEquals(1, GameScreen.levelIndex);
		assertEquals(1, GameCanvas2.musicSlot);
		assertEquals(1, GameCanvas2.unlockedLevel);
		// Zeroing the value before loading proves that the 1 comes from the saved store.
		GameCanvas2.unlockedLevel = 0;
		assertTrue(game.loadRecordStore("TJ2"));
		assertEquals(1, GameCanvas2.unlockedLevel);

		quitToNameForm();
		enterName("Ann");
		until(() -> GameCanvas2.state == 10, 40, LEFT_SOFT);
		// Each of the four choices of the item at index 1 records the label that follows; it
		// alternates between only two levels because only one level beyond the first is unlocked.
		String[] labels = new String[4];
		for (int i = 0; i < labels.length; i++) {
			choose(menu()[1]);
			labels[i] = menu()[1];
		}
		assertArrayEquals(new String[] { "Level 1", "Level 2", "Level 1", "Level 2" }, labels);
	}
}
