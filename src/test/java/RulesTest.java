/*
 * Checks where a score goes in the ten-entry local table, and how an insert shifts the rest. It
 * also checks that wrapText keeps every line within the width and loses nothing, whether it cuts a
 * long word, breaks at a newline, or splits text that has no spaces.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameDriver {

	@Test
	public void highScoreSlotsKeepTheTableInOrder() {
		toMenu();
		// The table is in descending order, and a tie goes after the existing equal score: 550
		// lands at 5, while 500 lands at 6, behind the stored 500.
		assertEquals(5, call(game, "findScoreSlot", 550));
		assertEquals(6, call(game, "findScoreSlot", 500));
		assertEquals(0, call(game, "findScoreSlot", 5000));
		call(game, "insertHighScore", 550, "Mid");
		// The insert shifts the lower entries down by one, so the last one drops off the table.
		assertArrayEquals(new int[] { 1000, 900, 800, 700, 600, 550, 500, 400, 300, 200 }, (int[]) get(game, "highScores"));
		assertEquals("Mid", ((String[]) get(game, "highNames"))[5]);
	}

	/**
	 * Each line must fit the width, and joining the lines with joiner must give back the text, so
	 * no character is lost or added.
	 */
	private static void assertWrapped(String text, String joiner, int width) {
		String[] lines = GameCanvas2.wrapText(text, width, MainCanvas.smallFont);
		assertTrue(lines.length > 1);
		for (String line : lines) {
			assertTrue(line, MainCanvas.smallFont.stringWidth(line) <= width);
		}
		assertEquals(text, String.join(joiner, lines));
	}

	@Test
	public void wrapTextCutsLongWordsBreaksAtNewlinesAndAnywhereInWideText() {
		toMenu();
		// A single word wider than 40 pixels is cut into pieces that join back with no separator.
		assertWrapped("Supercalifragilisticexpialidocious", "", 40);
		// The newline forces a break and appears on neither line.
		assertArrayEquals(new String[] { "two words", "and a line" }, GameCanvas2.wrapText("two words\nand a line", 112, MainCanvas.smallFont));
		// Text with no spaces is still broken between characters to fit 40 pixels.
		assertWrapped("\u6c64\u59c6\u548c\u6770\u745e\u5728\u51b0\u7bb1\u4e0b\u9762\u63a5\u4e1c\u897f", "", 40);
	}
}
