/*
 * Checks the pause menu in play: back opens it with three items, and closing it resumes without
 * changing boxedCount. A hide and show of the canvas leads to state 32, which draws strings[43]
 * and waits for key 5 before the pause menu. Help from the pause menu returns to it, and Quit to
 * menu ends the game and clears the scene. On the main menu, a hide and show also gives state 32,
 * and key 5 returns to state 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest extends GameDriver {

	/**
	 * Paints the current state into a new 132×176 image and returns its ARGB pixels row by row.
	 */
	private static int[] screen() {
		Image image = Image.createImage(132, 176);
		game.paint(image.getGraphics());
		int[] pixels = new int[132 * 176];
		image.getRGB(pixels, 0, 132, 0, 0, 132, 176);
		return pixels;
	}

	/** Whether the screen in the current state shows GameMidlet.strings[index]: it changes with that string. */
	private static boolean shows(int index) {
		// Blanks the string and repaints: any pixel difference means that string is drawn in this
		// state; the text is put back before returning.
		int[] shown = screen();
		String text = GameMidlet.strings[index];
		GameMidlet.strings[index] = "";
		boolean changed = !Arrays.equals(shown, screen());
		GameMidlet.strings[index] = text;
		return changed;
	}

	@Test
	public void backOpensPauseMenuHidingAsksForAKeyFirstBackResumesQuitEndsTheGame() throws Exception {
		toMenu();
		startLevel();
		until(() -> GameScreen.state == 0, 200);
		press(RIGHT_SOFT);
		awaitPauseMenu();
		assertArrayEquals(new String[] { "Quit to menu", "Help", "Music: on" }, menu());
		// Ticks spent in the pause menu must not advance boxedCount.
		int boxed = field(scene(), "boxedCount");
		press(RIGHT_SOFT);
		until(() -> GameCanvas2.state == 0, 30);
		assertEquals(boxed, field(scene(), "boxedCount"));

		// showNotify lets the game loop run again, so hold must suspend it before the test ticks
		// on its own.
		game.hideNotify();
		game.showNotify();
		hold();
		assertEquals(32, GameCanvas2.state);
		assertTrue(shows(43));
		press(KEY_5);
		awaitPauseMenu();
		choose("Help");
		until(() -> GameCanvas2.state == 16 && game.boxState == 2, 30);
		press(RIGHT_SOFT);
		awaitPauseMenu();
		choose("Quit to menu");
		until(() -> GameCanvas2.state == 10, 30);
		assertEquals(null, scene());

		game.hideNotify();
		game.showNotify();
		hold();
		assertEquals(32, GameCanvas2.state);
		press(KEY_5);
		assertEquals(10, GameCanvas2.state);
	}
}
