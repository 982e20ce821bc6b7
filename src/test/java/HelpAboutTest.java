/*
 * Opens Help and checks that its text is format string 16 filled with keys 4 and 6. It then opens
 * About, scrolls past its end and back by one line. Closing each box must return to the main menu,
 * with About still selected after the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest extends GameDriver {

	private static String[] text() {
		return (String[]) get(game, "wrappedText");
	}

	@Test
	public void helpAndAboutBoxesOpenScrollAndClose() {
		toMenu();
		choose("Help");
		until(() -> GameCanvas2.state == 15 && game.boxState == 2, 30);
		assertEquals(GameMidlet.getFormatted(16, new String[] { "4", "6" }), String.join(" ", text()));
		press(RIGHT_SOFT);
		until(() -> GameCanvas2.state == 10, 30);

		choose("About");
		until(() -> GameCanvas2.state == 15 && game.boxState == 2, 30);
		// The test counts 9 lines as visible, so hidden is the number of lines below them; holding
		// DOWN for 3 extra ticks shows that scrolling stops at that count.
		int hidden = text().length - 9;
		assertTrue(hidden > 0);
		game.keyPressed(DOWN);
		tick(hidden + 3);
		game.keyReleased(DOWN);
		assertEquals(hidden, get(game, "textScroll"));
		game.keyPressed(UP);
		tick(1);
		game.keyReleased(UP);
		assertEquals(hidden - 1, get(game, "textScroll"));
		press(RIGHT_SOFT);
		until(() -> GameCanvas2.state == 10, 30);
		assertEquals("About", menu()[menuIndex()]);
	}
}
