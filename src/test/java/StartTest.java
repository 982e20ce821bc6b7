/*
 * Follows key 5 from boot, through states 21 and 22, to the seven-item main menu, where the cursor
 * wraps at the top. It reads three entries from a resource pack in a different order from their
 * variable names, and gets null for a missing one. It also fills format strings with their
 * arguments in turn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameDriver {

	@Test
	public void keysLeadFromBootPastSplashToMainMenu() {
		until(() -> GameCanvas2.state == 21, 5, KEY_5);
		until(() -> GameCanvas2.state == 22, 100, KEY_5);
		until(() -> GameCanvas2.state == 10, 200, KEY_5);
		until(() -> game.boxState == 2, 50);
		assertArrayEquals(new String[] { "Play", "Tutorial", "Help", "High scores", "Options", "About", "Exit" }, menu());
		press(DOWN);
		assertEquals(1, menuIndex());
		// From index 1, the second UP wraps past the top to the last item, index 6.
		press(UP);
		press(UP);
		assertEquals(6, menuIndex());
	}

	@Test
	public void packEntriesReadInAnyOrder() {
		GameCanvas2.openResourceFile("/res_1.bin");
		SpriteImage last = new SpriteImage("txt_r.png");
		SpriteImage first = new SpriteImage("boxb1.png");
		SpriteImage middle = new SpriteImage("fridge.png");
		assertEquals(96, last.width);
		assertEquals(26, first.width);
		assertEquals(90, middle.height);
		// A name not in the pack gives null rather than an exception.
		assertEquals(null, GameCanvas2.readResource("missing.png"));
	}

	@Test
	public void formattedStringsFillEachPlaceholderInTurn() {
		// Placeholders are filled in the order of the array: for string 9, "4" goes first and "6"
		// second.
		assertEquals("Move Jerry between the lanes with 4 and 6.", GameMidlet.getFormatted(9, new String[] { "4", "6" }));
		assertEquals("Level 12", GameMidlet.getFormatted(25, new String[] { "12" }));
	}
}
