/*
 * Spawns an object together with a pickup of type 8, then 7, then 9, and steers until each pickup
 * is caught. Type 8 adds 250 points at once. Type 7 lets the object advance only 5 progress in 10
 * ticks, and ends within 117 ticks. Type 9 sets freezeTimer and clears the objects, with no second
 * one thrown and no life lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest extends GameDriver {

	/** Nibbles throws an object and the pickup together; play goes on until the pickup is caught. */
	private static void throwWithPickup(int type) {
		call(scene(), "spawnObject", 0, 0);
		call(scene(), "spawnObject", 1, type);
		// Both throws must be in flight at once before play continues.
		assertEquals(2, scene().objectCount);
	}

	@Test
	public void eachPickupCaughtWhereItLandsDoesItsOwnThing() {
		toMenu();
		startLevel();
		throwWithPickup(8);
		// before holds the score from the tick before the catch, so the check counts only the 250
		// added by the pickup.
		int[] before = new int[1];
		play(() -> {
			if (field(scene(), "activePickup") == 8) {
				return true;
			}
			before[0] = GameScreen.score;
			return false;
		}, 200);
		assertEquals(before[0] + 250, GameScreen.score);
		play(() -> scene().objectCount == 0, 300);

		throwWithPickup(7);
		play(() -> field(scene(), "activePickup") == 7, 200);
		Hero object = objects()[0];
		int progress = field(object, "progress");
		for (int i = 0; i < 10; i++) {
			steer();
		}
		assertEquals(progress + 5, field(object, "progress"));
		// 7000 / 60 + 1 = 117 ticks is the limit for the effect to end.
		play(() -> field(scene(), "activePickup") == 0, 7000 / 60 + 1);
		play(() -> scene().objectCount == 0, 300);

		throwWithPickup(9);
		play(() -> field(scene(), "activePickup") == 9, 200);
		assertEquals(1, field(scene(), "freezeTimer"));
		// Ticks without steering; the count must never exceed one while the effect runs, and it
		// must fall to zero while the 3 lives are kept.
		until(() -> {
			assertTrue(scene().objectCount <= 1);
			return scene().objectCount == 0;
		}, 300);
		assertEquals(3, field(scene(), "lives"));
		assertEquals(0, field(scene(), "activePickup"));
	}
}
