/*
 * Tests the player's forms: a star in levelStars lets '9' change the player into the selected
 * form, '*' and '#' cycle the selection, and each form's move or attack is tried against real
 * enemies. form is the shared entry: it writes the star and the selection straight into the game's
 * statics, then waits for the player's state to equal the form number. Forms count from 1 while
 * levelStars counts from 0, so form n sets star n - 1. Tests run in name order in one session.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.startToMenu();
	}

	// stars form n, selects it and changes into it with '9'
	static void form(int n) throws Exception {
		((byte[]) Emulator.get(Emulator.GAME, "levelStars"))[n - 1] = 1;
		Emulator.set(Emulator.PLAYER, "selectedLevel", new Integer(n));
		Emulator.tap('9');
		// Player state equals n once the change is done, so form(4) waits for state 4; 2 more
		// frames then pass.
		Emulator.await(Emulator.PLAYER, "state", n);
		Emulator.frames(2);
	}

	static int[] params(Object enemy) throws Exception {
		// The enemy's own params array, read by reference; entry 5 is the one the hit asserts
		// check.
		return (int[]) enemy.getClass().getField("params").get(enemy);
	}

	@Test
	public void a_starsAreCycledWithStarAndHash() throws Exception {
		Emulator.newGame();
		// Standing at 400, 121 sets star 0 and star 3 is set by hand, so the cycle is expected to
		// hold only forms 1 and 4: '#' goes 1 to 4 and wraps to 1, '*' goes back to 4.
		Emulator.place(400, 121);
		assertEquals(1, ((byte[]) Emulator.get(Emulator.GAME, "levelStars"))[0]);
		((byte[]) Emulator.get(Emulator.GAME, "levelStars"))[3] = 1;
		Emulator.tap('#');
		assertEquals(4, Emulator.hero("selectedLevel"));
		Emulator.tap('#');
		assertEquals(1, Emulator.hero("selectedLevel"));
		Emulator.tap('*');
		assertEquals(4, Emulator.hero("selectedLevel"));
		assertEquals("the hash and star keys do not move the player", 4, Emulator.hero("mode"));
	}

	@Test
	public void b_aFormNeedsItsStarDrainsItsTimerAndEnds() throws Exception {
		Emulator.newGame();
		Emulator.place(230, 259);
		Emulator.tap('9');
		Emulator.frames(12);
		assertEquals("no star, no change", 0, Emulator.hero("state"));
		form(1);
		// Identity check: the form's frames array starts with the very sheet held in
		// Enemy.sprites[0].
		assertSame("the form's own sheet", ((Object[]) Emulator.get("unnamed.Enemy", "sprites"))[0],
				((Object[]) Emulator.player.getClass().getField("frames").get(Emulator.player))[0]);
		int timer = Emulator.hero("stateTimer");
		Emulator.frames(4);
		assertTrue("drains", Emulator.hero("stateTimer") < timer);
		Emulator.tap('9');
		assertEquals("ends on 9", 0, Emulator.hero("state"));
		form(1);
		// With stateTimer at 2, the 6 frames let it run out and the form ends.
		Emulator.set(Emulator.PLAYER, "stateTimer", new Integer(2));
		Emulator.frames(6);
		assertEquals("ends at zero", 0, Emulator.hero("state"));
	}

	@Test
	public void c_form1WalksAndHitsAndForm5HitsAheadAndBlocks() throws Exception {
		Emulator.toLevel(2);
		Emulator.approach(200);
		Object walker = Emulator.enemy(0);
		Emulator.place(150, 259);
		form(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.frames(3);
		Emulator.release(Emulator.RIGHT);
		assertTrue("walks", Emulator.of(Emulator.player, "x") > 155);
		Emulator.place(Emulator.of(walker, "x") - 30, 262);
		Emulator.tap(Emulator.FIRE);
		Emulator.frames(1);
		assertEquals("hit", 1, params(walker)[5]);
		// '9' returns to form 0 while the walker recovers to state 1.
		Emulator.tap('9');
		while (Emulator.of(walker, "state") != 1) Emulator.frames(1);
		Emulator.place(Emulator.of(walker, "x") - 60, 259);
		form(5);
		Emulator.place(Emulator.of(walker, "x") - 22, Emulator.of(Emulator.player, "y"));
		int energy = Emulator.hero("energy");
		Emulator.tap(Emulator.FIRE);
		Emulator.frames(3);
		// Passes when the walker died, its x at Integer.MAX_VALUE, or when params[5] is 0, since 0
		// + Integer.MAX_VALUE is the expected value; any other count changes the sum.
		assertEquals("hit ahead", Integer.MAX_VALUE, Emulator.of(walker, "x") == Integer.MAX_VALUE ? Integer.MAX_VALUE : params(walker)[5] + Integer.MAX_VALUE);
		Object chaser = Emulator.enemy(1);
		Emulator.place(Emulator.of(chaser, "x"), Emulator.of(chaser, "y"));
		Emulator.frames(2);
		assertEquals("blocks its damage", energy, Emulator.hero("energy"));
	}

	@Test
	public void d_form2BouncesOffWallsAndHurtsWhatOnlyItCan() throws Exception {
		Emulator.toLevel(4);
		Object walker = Emulator.enemy(13);
		Emulator.place(Emulator.of(walker, "x") - 26, 259);
		Emulator.tap(Emulator.FIRE);
		Emulator.frames(4);
		assertEquals("form 0 does not hurt it", 2, params(walker)[5]);
		Emulator.place(122, 259);
		form(2);
		// Critter.hits is a static counter; holding fire in form 2 must raise it by exactly one
		// while the player reaches the wall and turns from facing 1 to 0.
		int hits = Emulator.getInt("unnamed.Critter", "hits");
		Emulator.press(Emulator.FIRE);
		for (int i = 0; i < 20 && Emulator.hero("facing") == 1; i++) Emulator.frames(1);
		assertEquals("turned at the wall", 0, Emulator.hero("facing"));
		assertEquals(hits + 1, Emulator.getInt("unnamed.Critter", "hits"));
		// The player is put on the walker with fire still held, and the release follows.
		Emulator.place(Emulator.of(walker, "x") - 10, 253);
		Emulator.release(Emulator.FIRE);
		assertTrue("form 2 does", params(walker)[5] <= 0);
	}

	@Test
	public void e_form4ThrowsAndTheThrowHits() throws Exception {
		Emulator.toLevel(3);
		Emulator.approach(200);
		Object solid = Emulator.enemy(3);
		Emulator.place(Emulator.of(solid, "x") - 60, 259);
		Emulator.tap(Emulator.FIRE);
		Emulator.frames(4);
		assertEquals("no other form hurts it", 3, params(solid)[5]);
		form(4);
		Emulator.tap(Emulator.FIRE);
		Emulator.frames(3);
		// The flask is a child of the player object's own children Vector, not of the effects
		// layer.
		assertEquals("the flask flies", 1, ((java.util.Vector) Emulator.player.getClass().getField("children").get(Emulator.player)).size());
		Emulator.frames(6);
		assertEquals("and hits", 2, params(solid)[5]);
	}

	@Test
	public void f_forms3And6SteerInFourDirections() throws Exception {
		Emulator.newGame();
		// Walking right 3 frames from 280 and 3 more frames bring the player to the ladder that
		// form 3 then steers in.
		Emulator.place(280, 259);
		Emulator.walk(Emulator.RIGHT, 3);
		Emulator.frames(3);
		form(3);
		int y = Emulator.of(Emulator.player, "y");
		Emulator.tap(Emulator.DOWN);
		Emulator.frames(2);
		assertTrue("steers down inside the ladder", Emulator.of(Emulator.player, "y") > y);
		// Moving left out of the ladder must end form 3 within 12 frames.
		Emulator.tap(Emulator.LEFT);
		Emulator.frames(12);
		assertEquals("ends on leaving it", 0, Emulator.hero("state"));
		Emulator.place(230, 259);
		form(6);
		y = Emulator.of(Emulator.player, "y");
		Emulator.tap(Emulator.UP);
		Emulator.frames(2);
		assertTrue("flies up", Emulator.of(Emulator.player, "y") < y);
		int x = Emulator.of(Emulator.player, "x");
		Emulator.tap(Emulator.LEFT);
		Emulator.frames(2);
		assertTrue("and left", Emulator.of(Emulator.player, "x") < x);
	}
}
