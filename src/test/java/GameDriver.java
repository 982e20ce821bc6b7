import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;
import org.junit.BeforeClass;

/**
 * Runs the real GameMidlet in MicroEmulator's headless mode, in this JVM, with the handset from stubs/.
 * Once started, the game's own loop is held (GameCanvas2.suspended) and the test runs the loop's
 * work itself, one tick and one paint at a time, pressing keys on the current canvas in between.
 */
public abstract class GameDriver {
	/**
	 * The digit keys use their character codes ('4' is 52). The soft and arrow keys use the
	 * handset's negative codes.
	 */
	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, RIGHT = -62;
	static final int KEY_4 = 52, KEY_5 = 53, KEY_6 = 54;
	/**
	 * Each entry is the player.posX of a lane, indexed by an object's state 0 to 2 in steer.
	 */
	static final int[] LANES = { 42240, 76032, 109824 };
	static GameCanvas2 game;
	private static Image screen;

	@BeforeClass
	public static void launch() throws Exception {
		Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
				"--usesystemclassloader", "--device", "siemens/device.xml",
				"--propertiesjad", "target/tomjerry.jad", "GameMidlet" }));
		emulator.setDaemon(true);
		emulator.start();
		// Waits up to 200 × 50 ms, about 10 s, for the MIDlet and its canvas to exist.
		for (int i = 0; i < 200 && (GameMidlet.instance == null || get(GameMidlet.instance, "game") == null); i++) {
			Thread.sleep(50);
		}
		game = (GameCanvas2) get(GameMidlet.instance, "game");
		// The loop is held before the seeded Random(7) replaces the game's own, so every throw
		// after this repeats from run to run.
		hold();
		Field random = GameCanvas2.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random(7));
		// An off-screen image at the handset's 132x176 size, which each tick paints into.
		screen = Image.createImage(132, 176);
	}

	/** Waits for the canvas to be shown again (showNotify lets the loop run), then holds the loop. */
	static void hold() throws Exception {
		for (int i = 0; i < 100 && GameCanvas2.display.getCurrent() != game; i++) {
			Thread.sleep(20);
		}
		// The first sleep lets the loop run once the canvas is shown. The second lets a tick
		// already under way finish before the test takes over.
		Thread.sleep(150);
		GameCanvas2.suspended = true;
		Thread.sleep(150);
	}

	static void tick(int count) {
		for (int i = 0; i < count; i++) {
			GameCanvas2.suspended = true;
			call(game, "tick");
			game.paint(screen.getGraphics());
		}
	}

	static void press(int keyCode) {
		game.keyPressed(keyCode);
		// Exactly one tick passes between press and release, so the game sees the key held for one
		// tick.
		tick(1);
		game.keyReleased(keyCode);
	}

	/** Ticks until the condition holds, pressing the key (if any) on every tick. */
	static void until(BooleanSupplier condition, int maxTicks, int keyCode) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// The condition is checked before each tick, so one that already holds costs no tick.
			// The test fails after maxTicks ticks.
			Assert.assertTrue("condition not reached in " + maxTicks + " ticks", i < maxTicks);
			if (keyCode != 0) {
				press(keyCode);
			} else {
				tick(1);
			}
		}
	}

	static void until(BooleanSupplier condition, int maxTicks) {
		until(condition, maxTicks, 0);
	}

	/** From launch, through boot, intro and splash to the main menu, open and ready. */
	static void toMenu() {
		// Key 5 is pressed on every tick to step through boot, intro and splash.
		until(() -> GameCanvas2.state == 10, 400, KEY_5);
		until(() -> game.boxState == 2, 50);
	}

	static GameScreen scene() {
		return (GameScreen) get(game, "scene");
	}

	static Hero[] objects() {
		return (Hero[]) get(scene(), "objects");
	}

	static int field(Object target, String name) {
		return (Integer) get(target, name);
	}

	/** One tick of play: Jerry steps (keys 4 and 6) towards the lane where the next object comes down. */
	static void steer() {
		int lane = -1;
		int soonest = Integer.MAX_VALUE;
		// Outside a level there is no scene, so nothing is chased and steer only ticks.
		for (Hero object : scene() == null ? new Hero[0] : objects()) {
			// States 0-2 fall in the lane of that index, and 5 and 6 at landX. State 6 counts as
			// due now, and states 3 and 4 are not chased.
			if (object.state >= 0 && object.state <= 6 && object.state != 3 && object.state != 4) {
				int left = object.state == 6 ? 0 : field(object, "duration") - field(object, "progress");
				if (left < soonest) {
					soonest = left;
					lane = object.state >= 5 ? field(object, "landX") : LANES[object.state];
				}
			}
		}
		if (lane == -1 || lane == scene().player.posX) {
			tick(1);
		} else {
			press(lane < scene().player.posX ? KEY_4 : KEY_6);
		}
	}

	static void play(BooleanSupplier condition, int maxTicks) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			Assert.assertTrue("not reached in " + maxTicks + " ticks of play", i < maxTicks);
			steer();
		}
	}

	/** From the menu, Play: the level's banner is showing. */
	static void startLevel() {
		choose("Play");
		until(() -> GameCanvas2.state == 0 && GameScreen.state == 20, 30);
	}

	/** A game scoring over the lowest high score, quit from the pause menu: the name form is up. */
	static void endWithHighScore() {
		startLevel();
		// The table is kept best first, so index 9 is the lowest of the ten scores.
		int lowest = ((int[]) get(game, "highScores"))[9];
		play(() -> GameScreen.score > lowest, 3000);
		quitToNameForm();
	}

	static void awaitPauseMenu() {
		until(() -> GameCanvas2.state == 11 && game.boxState == 2, 30);
	}

	/** In a game with a high score: back, then quit from the pause menu; the name form is up. */
	static void quitToNameForm() {
		press(RIGHT_SOFT);
		awaitPauseMenu();
		choose("Quit to menu");
		until(() -> GameCanvas2.state == 9999, 30);
	}

	/** Types the name into the name form and gives its OK command, as the soft key does. */
	static void enterName(String name) throws Exception {
		for (int i = 0; i < 100 && !(GameCanvas2.display.getCurrent() instanceof Form); i++) {
			Thread.sleep(20);
		}
		Form form = (Form) GameCanvas2.display.getCurrent();
		((TextField) form.get(0)).setString(name);
		// The OK command goes straight to commandAction. Then hold waits for the canvas to come
		// back and holds the loop again.
		game.commandAction((Command) get(game, "okCommand"), form);
		hold();
	}

	/** From launch, a high score entered as "unlock": back at the level menu with every level open. */
	static void unlockAllLevels() throws Exception {
		toMenu();
		endWithHighScore();
		enterName("unlock");
		until(() -> GameCanvas2.state == 10, 40, LEFT_SOFT);
	}

	static String[] menu() {
		return (String[]) get(game, "menuItems");
	}

	static int menuIndex() {
		return (Integer) get(game, "menuIndex");
	}

	/** Moves the menu cursor to the item and selects it with the left soft key. */
	static void choose(String item) {
		// The cursor wraps, so any item is reached going down. It fails if the item is not reached
		// within 20 presses.
		until(() -> menu()[menuIndex()].equals(item), 20, DOWN);
		press(LEFT_SOFT);
	}

	static Object get(Object target, String name) {
		try {
			// Only fields declared on the target's own class are found; one from a superclass
			// fails the test.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Object target, String name, Object... args) {
		for (Method method : target.getClass().getDeclaredMethods()) {
			// Methods match by name and argument count only; the first match wins and boxed
			// Integer arguments unbox to int.
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(target, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}
}
