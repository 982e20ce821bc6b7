/*
 * Ends three games with high scores. "Ann" goes into the lowest slot and survives a store reload.
 * "egg" opens state 60, where RIGHT moves a cursor, and is not stored as a name. "unlock" opens
 * all 15 levels, after which the level entry steps through Level 1 to Level 15, then strings[7],
 * then Level 1 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NameTest extends GameDriver {

	private static String[] names() {
		return (String[]) get(game, "highNames");
	}

	@Test
	public void newHighScoreNameGoesIntoSavedTableAndUnlockAndEggAreSpecial() throws Exception {
		toMenu();
		endWithHighScore();
		int score = GameScreen.score;
		enterName("Ann");
		// After the name, the local table box opens; slot 9 is the lowest row, shown as "10.".
		until(() -> GameCanvas2.state == 15 && game.boxState == 2, 30);
		assertEquals("Ann", names()[9]);
		assertEquals(score, ((int[]) get(game, "highScores"))[9]);
		assertTrue(Arrays.asList((String[]) get(game, "wrappedText")).contains("10. Ann - " + score));
		// The name is blanked in memory so that the reload must restore it from the store.
		names()[9] = "";
		assertTrue(game.loadRecordStore("TJ2"));
		assertEquals("Ann", names()[9]);
		until(() -> GameCanvas2.state == 10, 40, LEFT_SOFT);

		endWithHighScore();
		enterName("egg");
		assertEquals(60, GameCanvas2.state);
		// Holding RIGHT for 5 ticks must move cursorX past 66, half of the 132-pixel screen width.
		game.keyPressed(RIGHT);
		tick(5);
		game.keyReleased(RIGHT);
		assertTrue((Integer) get(game, "cursorX") > 66);
		press(RIGHT_SOFT);
		assertEquals(10, GameCanvas2.state);
		assertFalse(Arrays.asList(names()).contains("egg"));

		endWithHighScore();
		enterName("unlock");
		assertEquals(15, GameCanvas2.unlockedLevel);
		until(() -> GameCanvas2.state == 10, 40, LEFT_SOFT);
		// 17 labels cover one full cycle: 15 levels, the strings[7] entry, and the return to Level
		// 1.
		String[] labels = new String[17];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = menu()[1];
			choose(labels[i]);
		}
		assertEquals("Level 15", labels[14]);
		assertEquals(GameMidlet.strings[7], labels[15]);
		assertEquals("Level 1", labels[16]);
	}
}
