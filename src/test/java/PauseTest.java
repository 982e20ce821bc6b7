import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends GameDriver {

	@Test
	public void backOrHidingOpensPauseMenuBackResumesQuitEndsTheGame() throws Exception {
		toMenu();
		startLevel();
		until(() -> GameScreen.state == 0, 200);
		press(RIGHT_SOFT);
		awaitPauseMenu();
		assertArrayEquals(new String[] { "Quit to menu", "Help", "Music: on" }, menu());
		int frame = field(scene(), "levelTimer");
		press(RIGHT_SOFT);
		until(() -> GameCanvas2.state == 0, 30);
		assertEquals(frame, field(scene(), "levelTimer"));

		game.hideNotify();
		game.showNotify();
		hold();
		awaitPauseMenu();
		choose("Help");
		until(() -> GameCanvas2.state == 16 && game.boxState == 2, 30);
		press(RIGHT_SOFT);
		awaitPauseMenu();
		choose("Quit to menu");
		until(() -> GameCanvas2.state == 10, 30);
		assertEquals(null, scene());
	}
}
