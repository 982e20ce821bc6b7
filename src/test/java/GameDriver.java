import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.BeforeClass;

/**
 * Runs the real GameMidlet in MicroEmulator's headless mode, in this JVM, with the handset from stubs/.
 * Once started, the game's own loop is held (GameCanvas2.suspended) and the test runs the loop's
 * work itself, one tick and one paint at a time, pressing keys on the current canvas in between.
 */
public abstract class GameDriver {
	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;
	static final int KEY_4 = 52, KEY_5 = 53, KEY_6 = 54;
	static GameCanvas2 game;
	private static Image screen;

	@BeforeClass
	public static void launch() throws Exception {
		Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
				"--usesystemclassloader", "--device", "siemens/device.xml",
				"--propertiesjad", "target/tomjerry.jad", "GameMidlet" }));
		emulator.setDaemon(true);
		emulator.start();
		for (int i = 0; i < 200 && (GameMidlet.instance == null || get(GameMidlet.instance, "game") == null); i++) {
			Thread.sleep(50);
		}
		game = (GameCanvas2) get(GameMidlet.instance, "game");
		hold();
		screen = Image.createImage(132, 176);
	}

	/** Waits for the canvas to be shown again (showNotify lets the loop run), then holds the loop. */
	static void hold() throws Exception {
		for (int i = 0; i < 100 && GameCanvas2.display.getCurrent() != game; i++) {
			Thread.sleep(20);
		}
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
		tick(1);
		game.keyReleased(keyCode);
	}

	/** Ticks until the condition holds, pressing the key (if any) on every tick. */
	static void until(BooleanSupplier condition, int maxTicks, int keyCode) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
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
		until(() -> GameCanvas2.state == 10, 400, KEY_5);
		until(() -> game.boxState == 2, 50);
	}

	static String[] menu() {
		return (String[]) get(game, "menuItems");
	}

	static int menuIndex() {
		return (Integer) get(game, "menuIndex");
	}

	/** Moves the menu cursor to the item and selects it with the left soft key. */
	static void choose(String item) {
		until(() -> menu()[menuIndex()].equals(item), 20, DOWN);
		press(LEFT_SOFT);
	}

	static Object get(Object target, String name) {
		try {
			Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Object target, String name, Object... args) {
		for (Method method : target.getClass().getDeclaredMethods()) {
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
