/*
 * Checks enemy behaviour in real levels: spawning and parking by camera distance, scripted steps,
 * chasing and shooting, touch damage, and what attacks do. Each test starts its own game through
 * Emulator.toLevel, finds enemies by their index field with Emulator.enemy and reads their public
 * fields by reflection. entities reads the game's static currentEntities table, whose slots the
 * first test follows as enemies come and go. Tests run in name order in one emulator session.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.startToMenu();
	}

	static int[] entities() throws Exception {
		// The game's own array, read live on each call; the asserts below treat a slot as positive
		// while its enemy is out, 0 before it spawns and negative once parked.
		return (int[]) Emulator.get(Emulator.GAME, "currentEntities");
	}

	@Test
	public void a_enemiesSpawnNearTheCameraAreParkedAndComeBack() throws Exception {
		Emulator.toLevel(2);
		assertTrue("the chaser in view is there at once", entities()[5 + 2] > 0);
		assertEquals("the shooter far off is not", 0, entities()[10 + 2]);
		Emulator.place(380, 259);
		Emulator.frames(30);
		assertTrue("spawned as the camera comes near", entities()[10 + 2] > 0);
		Emulator.place(20, 259);
		Emulator.frames(30);
		assertTrue("parked when it leaves", entities()[10 + 2] < 0);
		Emulator.place(300, 259);
		Emulator.frames(30);
		assertTrue(entities()[10 + 2] > 0);
		// Coming back must reset x to 420 rather than keep the place where it was parked.
		assertEquals("back at its spawn point", 420, Emulator.of(Emulator.enemy(2), "x"));
	}

	@Test
	public void b_scriptsStepTurnAtWallsAndWalkersFall() throws Exception {
		Emulator.toLevel(4);
		// In level 4 the walker is enemy 13 and the bouncer enemy 7; the bouncer's first velocityY
		// is kept so any change counts as a step of its script.
		Object walker = Emulator.enemy(13), bouncer = Emulator.enemy(7);
		assertEquals(-2, Emulator.of(walker, "velocityX"));
		int dy = Emulator.of(bouncer, "velocityY"), x = 180, steps = 0;
		Emulator.frames(3);
		assertTrue("falls", Emulator.of(walker, "y") > 200);
		// Runs while the walker still moves left, at most 40 frames; x keeps its last position
		// before the turn, which must be under 170.
		for (int i = 0; i < 40 && Emulator.of(walker, "velocityX") < 0; i++) {
			x = Emulator.of(walker, "x");
			Emulator.frames(1);
			if (Emulator.of(bouncer, "velocityY") != dy) steps++;
		}
		assertEquals("lands", 272, Emulator.of(walker, "y"));
		assertEquals("turned, mirrored", 2, Emulator.of(walker, "velocityX"));
		assertTrue("at the wall", x < 170);
		assertTrue("the bouncer took its next step", steps > 0);
	}

	@Test
	public void c_chaserClosesInAndShooterFiresOnce() throws Exception {
		Emulator.toLevel(2);
		Object chaser = Emulator.enemy(1);
		Emulator.put(chaser, "y", 210);
		Emulator.place(200, 259);
		Emulator.frames(3);
		assertEquals("chases", 2, Emulator.of(chaser, "state"));
		// Distance is |dx| + |dy| to the player at 200, 259; a chaser at 250, 210 gives 50 + 49 =
		// 99, and 4 frames later it must be less.
		int distance = Math.abs(Emulator.of(chaser, "x") - 200) + Math.abs(Emulator.of(chaser, "y") - 259);
		Emulator.frames(4);
		assertTrue("closes in", Math.abs(Emulator.of(chaser, "x") - 200) + Math.abs(Emulator.of(chaser, "y") - 259) < distance);
		Emulator.place(330, 259);
		Emulator.frames(25);
		Object shooter = Emulator.enemy(2);
		// The first loop lets any shooting under way end and the second waits for a new state 3,
		// so the shot found next is a fresh one.
		for (int i = 0; i < 40 && Emulator.of(shooter, "state") == 3; i++) Emulator.frames(1);
		for (int i = 0; i < 40 && Emulator.of(shooter, "state") != 3; i++) Emulator.frames(1);
		assertEquals("stops and shoots", 3, Emulator.of(shooter, "state"));
		// Effects present now are recorded by identity; after 12 frames exactly one new child may
		// appear.
		java.util.Vector before = new java.util.Vector();
		for (int i = 0; i < Emulator.children("effects"); i++) before.addElement(Emulator.child("effects", i));
		Emulator.frames(12);
		Object shot = null;
		for (int i = 0; i < Emulator.children("effects"); i++) {
			if (!before.contains(Emulator.child("effects", i))) {
				assertNull("one shot", shot);
				shot = Emulator.child("effects", i);
			}
		}
		assertEquals(6, Emulator.of(shot, "index"));
		assertEquals("flies by its script, towards the player", -6, Emulator.of(shot, "velocityX"));
	}

	@Test
	public void d_touchingHurtsDrainsOrPushes() throws Exception {
		Emulator.toLevel(2);
		Emulator.approach(200);
		Object walker = Emulator.enemy(0);
		Emulator.place(Emulator.of(walker, "x"), 259);
		assertEquals("its damage", 90, Emulator.hero("energy"));
		assertTrue("knocked back, blinking", Emulator.hero("invulnerableUntil") > Emulator.hero("frameCount"));
		Emulator.exit(460, 259, 0);
		Emulator.approach(360);
		Object drainer = Emulator.enemy(8), solid = Emulator.enemy(3);
		int energy = Emulator.hero("energy");
		Emulator.place(Emulator.of(drainer, "x"), Emulator.of(drainer, "y"));
		Emulator.frames(5);
		assertTrue("drains over time", Emulator.hero("energy") <= energy - 5);
		// Placed 4 px into the solid enemy; afterwards x + 21 must be at most its x + 2 or x + 3
		// at least its x + 32, so with the enemy at 300 the player ends at or left of 281 or at or
		// right of 329.
		Emulator.place(Emulator.of(solid, "x") + 4, 259);
		int x = Emulator.of(Emulator.player, "x");
		assertTrue("pushed out", x + 21 <= Emulator.of(solid, "x") + 2 || x + 3 >= Emulator.of(solid, "x") + 32);
	}

	@Test
	public void e_attacksKnockBackAndKillWithABurstAndADrop() throws Exception {
		Emulator.toLevel(2);
		Emulator.set("unnamed.Player2", "energy", new Integer(40));
		Emulator.approach(200);
		Object walker = Emulator.enemy(0);
		// Drops are children of the overlay layer, counted before the kill.
		int pickups = Emulator.children("overlay");
		Emulator.place(Emulator.of(walker, "x") - 26, 259);
		Emulator.tap(Emulator.FIRE);
		Emulator.frames(3);
		// params[5] counts down with hits, so it reads 1 after the first.
		assertEquals("hit once", 1, ((int[]) walker.getClass().getField("params").get(walker))[5]);
		assertEquals("knocked back", 6, Emulator.of(walker, "state"));
		while (Emulator.of(walker, "state") != 1) Emulator.frames(1);
		// Finds the lowest seed whose first nextInt(9) is under 4 and then seeds the game's static
		// Random with it, so the drop after the kill does not depend on chance.
		int seed = 0;
		while (new Random(seed).nextInt(9) >= 4) seed++;
		Emulator.place(Emulator.of(walker, "x") - 26, 259);
		((Random) Emulator.get("unnamed.GameCanvas", "random")).setSeed(seed);
		Emulator.tap(Emulator.FIRE);
		// A dead enemy has x set to Integer.MAX_VALUE; up to 15 frames are allowed for it.
		for (int i = 0; i < 15 && Emulator.of(walker, "x") != Integer.MAX_VALUE; i++) Emulator.frames(1);
		assertEquals("dead", Integer.MAX_VALUE, Emulator.of(walker, "x"));
		assertEquals("a heal drops", pickups + 1, Emulator.children("overlay"));
	}
}
