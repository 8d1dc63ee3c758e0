/*
 * Drives the four boss fights end to end through Emulator: each test reaches a boss room, enter
 * finds the boss object among the effects layer's children and closes its intro page, then the
 * boss's public fields are read and poked by reflection to push it through its states. The static
 * boss field is shared by every helper and replaced on each enter, so enter must run before of,
 * strike or defeat. strike forces exactly one hit, defeat sets energy to 1 and strikes to reach
 * state 5, and beaten checks the saved flag and that the boss is not created again. Tests run in
 * name order in one emulator session.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	/**
	 * Class name used with Emulator.get to read the boss type's static tables, params and paths,
	 * through the game's class loader.
	 */
	static final String BOSS = "unnamed.Critter";
	/**
	 * The boss of the current fight, set by enter and read by of, strike and defeat, so it is
	 * stale until enter runs.
	 */
	static Object boss;

	@BeforeClass
	public static void startGame() throws Exception {
		// Starts the MIDlet once for the whole class and waits for its menu; each test then begins
		// its own game from there.
		Emulator.startToMenu();
	}

	/**
	 * Reads an int field of the current boss by reflection; it throws while boss is still null.
	 */
	static int of(String name) throws Exception {
		return Emulator.of(boss, name);
	}

	// enters the boss stage by the exit at x, y; the boss comes out with its intro page
	static void enter(int x, int y, int stage, int type, String intro) throws Exception {
		// Stepping onto the exit starts the stage change; await then polls stageIndex for up to
		// 300 game frames.
		Emulator.place(x, y);
		Emulator.await(Emulator.GAME, "stageIndex", stage);
		// The intro page's overlay number is 41 plus the boss type, so type 0 waits for 41 and
		// type 2 for 43.
		Emulator.await(Emulator.GAME, "overlayState", 41 + type);
		assertTrue(Emulator.screen().contains(intro));
		assertTrue("exits shut", ((Boolean) Emulator.get(Emulator.GAME, "alertFlag")).booleanValue());
		// Cleared first so a boss from an earlier test is never kept when nothing matches; the
		// loop keeps the last effects child whose layer is 500.
		boss = null;
		for (int i = 0; i < Emulator.children("effects"); i++) {
			if (Emulator.of(Emulator.child("effects", i), "layer") == 500) boss = Emulator.child("effects", i);
		}
		// With no match, of throws on the null boss, so a missing boss fails here.
		assertEquals(type, of("type"));
		// The intro page must be closed before the test runs frames, since Emulator.frames fails
		// while overlayState is not 0.
		turnPage();
	}

	/**
	 * Closes an open page: waits out the second a new page ignores keys, taps '5', and expects no
	 * overlay afterwards.
	 */
	static void turnPage() throws Exception {
		Emulator.pageWait();
		Emulator.tap('5');
		assertEquals(0, Emulator.game("overlayState"));
	}

	/**
	 * Steps one frame at a time until the boss's state equals state or the frames run out, then
	 * asserts it; awaitState(2, 40) allows 40 frames for the drop.
	 */
	static void awaitState(int state, int frames) throws Exception {
		for (int i = 0; i < frames && of("state") != state; i++) Emulator.frames(1);
		assertEquals(state, of("state"));
	}

	// holds the boss still and strikes its hitbox once from the left, safe from harm meanwhile
	static void strike() throws Exception {
		short[] params = (short[]) Emulator.get(BOSS, "params");
		int type = of("type"), energy = of("energy");
		// Waits up to 10 frames while the hero's mode is 6 or more before moving the player.
		for (int i = 0; i < 10 && Emulator.hero("mode") >= 6; i++) Emulator.frames(1);
		Emulator.set(Emulator.PLAYER, "invulnerableUntil", new Integer(Emulator.hero("frameCount") + 100));
		Emulator.set(Emulator.PLAYER, "facing", new Integer(1));
		// With stopped set the boss holds still while the player is put next to it; the player is
		// invulnerable for the next 100 frames and faces 1.
		boss.getClass().getField("stopped").setBoolean(boss, true);
		Emulator.put(Emulator.player, "velocityY", 0);
		// params holds four shorts per boss type and entries type*4 and type*4+1 give the offset;
		// for type 1 the player goes to x + params[4] - 30, y + params[5] - 20.
		Emulator.put(Emulator.player, "x", of("x") + params[type << 2] - 30);
		Emulator.put(Emulator.player, "y", of("y") + params[(type << 2) + 1] - 20);
		Emulator.press(Emulator.FIRE);
		// Fire is held until the energy drops, a panel opens or 8 frames pass; the loop stops on
		// an open panel because frames fails while one is open, which is how the killing blow in
		// defeat can open its page here.
		for (int i = 0; i < 8 && of("energy") == energy && Emulator.game("overlayState") == 0; i++) Emulator.frames(1);
		Emulator.release(Emulator.FIRE);
		boss.getClass().getField("stopped").setBoolean(boss, false);
		assertEquals("the hit lowers its energy", energy - 1, of("energy"));
	}

	// the killing blow: its defeat page, then the level's boss flag, and the exits open
	static void defeat(int page) throws Exception {
		// From energy 1 the single hit of strike leaves 0, which strike's own check then expects.
		Emulator.put(boss, "energy", 1);
		strike();
		// State 5 must follow within 3 frames of the blow.
		for (int i = 0; i < 3 && of("state") != 5; i++) Emulator.frames(1);
		assertEquals(5, of("state"));
		// A page of 0 means no defeat page is awaited, as for the ghost, whose ending follows
		// instead.
		if (page != 0) {
			Emulator.await(Emulator.GAME, "overlayState", page);
			turnPage();
		}
		// The 40 frames give the game time for the flag and exits that beaten checks next.
		Emulator.frames(40);
	}

	/**
	 * Checks the level's save slot ends with the boss flag 1 and the alert flag is off, leaves by
	 * the exit at 0, 259 to stage 0 and comes back through x, y to stage 1; after 3 frames the
	 * effects layer must be empty.
	 */
	static void beaten(int level, int x, int y) throws Exception {
		byte[] slot = ((byte[][]) Emulator.get(Emulator.GAME, "saveSlots"))[level];
		assertEquals("the boss flag", 1, slot[slot.length - 1]);
		assertFalse(((Boolean) Emulator.get(Emulator.GAME, "alertFlag")).booleanValue());
		Emulator.exit(0, 259, 0);
		Emulator.exit(x, y, 1);
		Emulator.frames(3);
		assertEquals("it does not come back", 0, Emulator.children("effects"));
	}

	@Test
	public void a_spiderDropsShootsClimbsAndIsBeaten() throws Exception {
		// A new game walked to stage 1, then back to stage 0 by the exit at 700, 259, from where
		// the exit at 2, 419 leads to the spider.
		Emulator.newGame();
		Emulator.toStage1();
		Emulator.exit(700, 259, 0);
		enter(2, 419, 1, 0, "A giant spider drops from above!");
		// about 300 px at 10 to 14 px a frame
		awaitState(2, 40);
		assertTrue("drops to the player's line", Math.abs(Emulator.hero("centerY") - 22 - 10 - of("y")) < 20);
		// Stepping on the stage's own exit while the fight runs must leave stageIndex at 1.
		Emulator.place(0, 259);
		assertEquals("the exit is shut", 1, Emulator.game("stageIndex"));
		// Forcing shots to 1 and scriptIndex to 2 makes the next step fire; the new effect lands
		// at position shots, the count taken just before.
		Emulator.put(boss, "shots", 1);
		Emulator.put(boss, "scriptIndex", 2);
		int shots = Emulator.children("effects");
		awaitState(1, 40);
		assertEquals("fires", 5, Emulator.of(Emulator.child("effects", shots), "index"));
		assertTrue("climbs", of("velocityY") < 0);
		awaitState(4, 70);
		// x modulo 28 must be 0, so 84 or 112 pass and 90 fails.
		assertEquals("drops again at a column", 0, of("x") % 28);
		awaitState(2, 80);
		// Struck while dropped in state 2; the hit itself must move it to state 1.
		strike();
		assertEquals("a hit sends it up", 1, of("state"));
		defeat(45);
		beaten(1, 2, 419);
	}

	@Test
	public void b_beastFollowsItsScriptAndTakesTheSecondAtHalfEnergy() throws Exception {
		Emulator.toLevel(2);
		enter(2, 259, 1, 1, "A winged beast blocks the path!");
		// The script field must be the very array paths[0], so assertSame checks identity, not
		// contents.
		int[][] paths = (int[][]) Emulator.get(BOSS, "paths");
		assertSame(paths[0], boss.getClass().getField("script").get(boss));
		assertEquals("its first step", -3, of("velocityX"));
		int shots = Emulator.children("effects");
		// Waits up to 40 frames for the effects layer to grow by one.
		for (int i = 0; i < 40 && Emulator.children("effects") == shots; i++) Emulator.frames(1);
		assertEquals("shoots", 10, Emulator.of(Emulator.child("effects", shots), "index"));
		// One hit from 11 leaves 10, the energy at which the beast must fly to x 14 in state 6 and
		// take paths[1].
		Emulator.put(boss, "energy", 11);
		strike();
		awaitState(6, 12);
		assertEquals("flew to its place", 14, of("x"));
		assertSame("the second script", paths[1], boss.getClass().getField("script").get(boss));
		defeat(46);
		beaten(2, 2, 259);
	}

	@Test
	public void c_toadIsKnockedDownByFiveBouncesAndRisesAgain() throws Exception {
		Emulator.toLevel(3);
		enter(2, 259, 1, 3, "The great toad guards the lake!");
		// 240 - 34 is 206, the boss's x at the right edge.
		assertEquals("at the right edge", 240 - 34, of("x"));
		for (int i = 0; i < 25 && of("shots") == 0; i++) Emulator.frames(1);
		assertEquals("the mouth moves with its shot", 1, of("shots"));
		assertEquals(6, Emulator.of(Emulator.child("effects", 0), "index"));
		((byte[]) Emulator.get(Emulator.GAME, "levelStars"))[1] = 1;
		Emulator.set(Emulator.PLAYER, "selectedLevel", new Integer(2));
		Emulator.place(100, 259);
		Emulator.tap('9');
		Emulator.await(Emulator.PLAYER, "state", 2);
		// Invulnerability that never runs out, so fire can be held for up to 120 frames until the
		// boss reaches state 4 without the player being hurt.
		Emulator.set(Emulator.PLAYER, "invulnerableUntil", new Integer(Integer.MAX_VALUE));
		Emulator.press(Emulator.FIRE);
		awaitState(4, 120);
		Emulator.release(Emulator.FIRE);
		Emulator.tap('9');
		awaitState(1, 20);
		// 320 - 74 - 80 is 166 after the knock, and 320 - 74 - 160 is 86 once it rises.
		assertEquals("knocked down", 320 - 74 - 80, of("y"));
		awaitState(2, 110);
		assertEquals("and up again", 320 - 74 - 160, of("y"));
		// From 26 one hit leaves 25, and the boss must already hold paths[5] when strike returns.
		Emulator.put(boss, "energy", 26);
		strike();
		assertSame("the second script at half energy", ((int[][]) Emulator.get(BOSS, "paths"))[5], boss.getClass().getField("script").get(boss));
		defeat(48);
		beaten(3, 2, 259);
	}

	@Test
	public void d_ghostTrailsCopiesAndItsDefeatEndsTheGame() throws Exception {
		Emulator.toLevel(5);
		// through the maze: right, up, left, up, right, right, down, then down into room 10
		Emulator.exit(215, 259, 3);
		Emulator.exit(108, 20, 4);
		Emulator.exit(0, 259, 1);
		Emulator.exit(108, 20, 2);
		Emulator.exit(215, 259, 5);
		Emulator.exit(215, 259, 7);
		Emulator.exit(105, 291, 6);
		// Room 10 holds the ghost, boss type 2.
		enter(105, 291, 10, 2, "A ghost of fire circles the tower!");
		int[][] paths = (int[][]) Emulator.get(BOSS, "paths");
		assertSame(paths[2], boss.getClass().getField("script").get(boss));
		Emulator.frames(10);
		// offsets is the live boss's own array, so the writes below move that copy directly.
		int[] offsets = (int[]) boss.getClass().getField("offsets").get(boss);
		assertTrue("a trail", offsets[14] != 0 || offsets[15] != 0);
		// a trail copy held 60 px left of the body hurts as the body does
		boss.getClass().getField("stopped").setBoolean(boss, true);
		// Velocities are zeroed with stopped set so the body stays where the copy's offset is
		// measured from.
		Emulator.put(boss, "velocityX", 0);
		Emulator.put(boss, "velocityY", 0);
		offsets[14] = -60;
		offsets[15] = 0;
		int energy = Emulator.hero("energy");
		// A boss at 100, 50 puts the player at 100 + 7 - 60 - 3 = 44 and 50 + 7 - 10 = 47; place's
		// three frames are enough for the touch to cost 20 energy.
		Emulator.place(of("x") + 7 - 60 - 3, of("y") + 7 - 10);
		assertEquals("the copy hurts", energy - 20, Emulator.hero("energy"));
		boss.getClass().getField("stopped").setBoolean(boss, false);
		Emulator.put(boss, "energy", 16);
		strike();
		awaitState(6, 12);
		// State 6 ends at x 200 here, against 14 for the beast.
		assertEquals("flew to its place", 200, of("x"));
		assertSame("the second script", paths[3], boss.getClass().getField("script").get(boss));
		defeat(0);
		// Mode 9 while the player's y falls over 12 frames, then page 47, the end screen, About,
		// and the left soft key back to the menu state 1.
		assertEquals("lifts the player away", 9, Emulator.hero("mode"));
		int y = Emulator.of(Emulator.player, "y");
		Emulator.frames(12);
		assertTrue(Emulator.of(Emulator.player, "y") < y);
		Emulator.await(Emulator.GAME, "overlayState", 47);
		turnPage();
		Emulator.await(Emulator.GAME, "state", 9);
		assertTrue(Emulator.screen().contains("The end."));
		Emulator.await(Emulator.GAME, "state", 8);
		assertTrue(Emulator.screen().startsWith("About"));
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals(1, Emulator.game("state"));
	}
}
