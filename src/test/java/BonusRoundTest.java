/*
 * Plays, with every level unlocked, through the level-3 bonus round. It checks that 4 pressed
 * alone in either zone throws nothing, and that 6 while zone90 holds, then 4 while zone270 holds,
 * throws one object. It also checks that the round ends after about forty seconds of frames and
 * that level 4 then begins with Tom attacking.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BonusRoundTest extends GameDriver {

	/**
	 * Reads a Boolean field of the scene by name, so the test can wait until that zone is active
	 * before pressing a key.
	 */
	private static boolean zone(String name) {
		return (Boolean) get(scene(), name);
	}

	@Test
	public void throwsComeOnlyFromSixInTheLowerZoneThenFourInTheUpperAndTheRoundEndsAfterFortySeconds() throws Exception {
		unlockAllLevels();
		// Choosing the item at index 1 changes the level it names, so two choices lead from the
		// first level to Level 3.
		choose(menu()[1]);
		choose(menu()[1]);
		assertEquals("Level 3", menu()[1]);
		choose("Play");
		play(() -> GameScreen.state == 30, 20000);
		until(() -> GameScreen.mode == 1, 100, KEY_5);
		assertEquals(2, GameCanvas2.musicSlot);
		until(() -> GameScreen.state == 10, 200);
		int start = GameCanvas2.frameCount;

		// Three presses of 4, in alternating zones and with no 6 before them, must leave
		// objectCount at 0.
		until(() -> zone("zone270"), 100);
		press(KEY_4);
		until(() -> zone("zone90"), 100);
		press(KEY_4);
		until(() -> zone("zone270"), 100);
		press(KEY_4);
		assertEquals(0, scene().objectCount);
		until(() -> zone("zone90"), 100);
		press(KEY_6);
		until(() -> zone("zone270"), 100);
		press(KEY_4);
		assertEquals(1, scene().objectCount);

		until(() -> GameScreen.state == 30, 1000);
		// Forty seconds is counted as 40000 / 60 = 666 frames, allowing a difference of 2 for the
		// ticks spent waiting on the state.
		assertEquals(40000 / 60, GameCanvas2.frameCount - start, 2);
		String[] lines = (String[]) get(scene(), "messageLines");
		assertEquals("Bonus round 1 complete!", String.join(" ", lines));
		// Key 5 dismisses the completion message; mode 0 is normal play again, and levelIndex 3 is
		// the fourth level because counting starts at 0.
		until(() -> GameScreen.mode == 0 && GameScreen.state == 20, 100, KEY_5);
		assertEquals(3, GameScreen.levelIndex);
		assertEquals(0, scene().objectCount);
		// level 4 follows, where Tom attacks
		play(() -> field(scene(), "tomState") == 2, 2000);
		play(() -> field(scene(), "tomState") == -1, 500);
	}
}
