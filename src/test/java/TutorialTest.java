/*
 * Starts the tutorial from the menu and presses 5 on each message until the menu returns. It
 * checks the sequence of tutorial texts and music slot 0. It then shows that the tutorial starts
 * by itself, in mode 2, after idling on the menu, and that right soft ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TutorialTest extends GameDriver {

	@Test
	public void tutorialFromMenuAndAfterIdlingShowsItsStepsAndReturnsToMenu() {
		toMenu();
		choose("Tutorial");
		until(() -> GameCanvas2.state == 0 && GameScreen.mode == 2, 30);
		List<String> texts = new ArrayList<>();
		// Presses 5 whenever a message box is fully open and ticks otherwise; only changes of text
		// are recorded, so a message kept over several ticks counts once. The loop fails after
		// 5000 rounds or if the name-form state 9999 appears.
		for (int i = 0; GameCanvas2.state != 10; i++) {
			assertTrue(i < 5000 && GameCanvas2.state != 9999);
			String[] lines = (String[]) get(scene(), "messageLines");
			if (lines != null && game.boxState == 2) {
				String text = String.join(" ", lines);
				if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) {
					texts.add(text);
				}
				press(KEY_5);
			} else {
				tick(1);
			}
		}
		assertEquals(Arrays.asList(
				"Move Jerry between the lanes with 4 and 6.",
				GameMidlet.strings[10], GameMidlet.strings[11], GameMidlet.strings[12],
				"Press 6 while the pointer is in the lower zone...",
				"...then 4 in the upper zone, and Nibbles throws.",
				GameMidlet.strings[15]), texts);
		assertEquals(0, GameCanvas2.musicSlot);

		// Idling on the menu for up to 310 ticks must start the tutorial without any key.
		until(() -> GameCanvas2.state == 0, 310);
		assertEquals(2, GameScreen.mode);
		// Right soft and one further tick must return to the menu.
		press(RIGHT_SOFT);
		tick(1);
		assertEquals(10, GameCanvas2.state);
	}
}
