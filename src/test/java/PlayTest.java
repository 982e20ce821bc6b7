/*
 * Plays the first level until one box is filled, recording each score change. It then holds 6 to
 * miss three times, checking lives and the music slot after each miss. The last miss ends the game
 * through state 40 back to the main menu, and the score is kept.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlayTest extends GameDriver {

	@Test
	public void catchesScoreOnEachLaneMissesCostLivesAndTheLastEndsTheGame() {
		toMenu();
		startLevel();
		assertEquals(1, GameCanvas2.musicSlot);
		// Records each distinct score; the run 0, 5, 20, 50 means successive catches are worth 5,
		// 15 and 30 points.
		List<Integer> scores = new ArrayList<>(Arrays.asList(0));
		play(() -> {
			if (GameScreen.score != scores.get(scores.size() - 1)) {
				scores.add(GameScreen.score);
			}
			return field(scene(), "boxedCount") == 1;
		}, 1000);
		assertEquals(Arrays.asList(0, 5, 20, 50), scores);
		assertEquals(0, scene().objectCount);
		assertEquals(-1, field(scene(), "tomState"));

		for (int lives = 2; lives >= 0; lives--) {
			// Holding 6 keeps Jerry off the incoming lane until a miss sets state 1; the banner
			// state 20 follows every miss but the last.
			until(() -> GameScreen.state == 1, 1000, KEY_6);
			assertEquals(lives, field(scene(), "lives"));
			assertEquals(-1, GameCanvas2.musicSlot);
			if (lives > 0) {
				until(() -> GameScreen.state == 20, 100);
			}
		}
		until(() -> GameCanvas2.state != 0, 300);
		// State 40 lasts a single tick before the main menu appears.
		assertEquals(40, GameCanvas2.state);
		tick(1);
		assertEquals(10, GameCanvas2.state);
		assertEquals(50, GameScreen.score);
	}
}
