/*
 * Plays the game end to end through Emulator calls that read and set fields by name, tap or hold
 * keys and step frames, then checks positions, energy, overlay and state numbers and screen text.
 * All tests share one game started once for the class, so each test resets play with
 * Emulator.newGame or Emulator.menu. The save record store and Emulator.player carry over from
 * test to test. The letter prefixes fix the order this sharing needs: the continue with no save
 * must run first, and the save written in g is the one h resumes.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING breaks the tie between the two a_ tests on the rest of the name, so
 * a_continueWithNoSave runs before a_newGame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// Runs once for the whole class; later tests never restart the game, they only reset it.
		Emulator.startToMenu();
	}

	@Test
	public void a_continueWithNoSaveStartsANewGame() throws Exception {
		// Menu entry 0 is chosen while nothing has been saved yet, since g is the first test that
		// saves, so the checks below expect the same start as a new game.
		Emulator.set(Emulator.GAME, "menuIndex", new Integer(0));
		Emulator.tap(Emulator.FIRE);
		Emulator.await(Emulator.GAME, "state", 2);
		// Only this test assigns Emulator.player, and every later test reads it, so this test must
		// run before them.
		Emulator.player = Emulator.get(Emulator.GAME, "player");
		assertEquals(0, Emulator.game("levelIndex"));
		assertEquals(0, Emulator.game("stageIndex"));
		assertEquals(20, Emulator.of(Emulator.player, "x"));
		assertEquals(259, Emulator.of(Emulator.player, "y"));
		assertEquals(100, Emulator.hero("energy"));
		assertEquals(100, Emulator.hero("stateTimer"));
	}

	@Test
	public void a_newGameRefillsEnergyAndClearsTheStars() throws Exception {
		// Energy and maxEnergy are changed and a star is set first, so the checks show that
		// newGame resets them and does not leave them as they were.
		Emulator.set(Emulator.PLAYER, "energy", new Integer(7));
		Emulator.set(Emulator.PLAYER, "maxEnergy", new Integer(300));
		((byte[]) Emulator.get(Emulator.GAME, "levelStars"))[0] = 1;
		Emulator.newGame();
		assertEquals(100, Emulator.hero("energy"));
		assertEquals(100, Emulator.hero("maxEnergy"));
		assertEquals(100, Emulator.hero("maxStateTimer"));
		assertEquals(0, ((byte[]) Emulator.get(Emulator.GAME, "levelStars"))[0]);
		assertEquals(20, Emulator.of(Emulator.player, "x"));
		assertEquals(0, Emulator.game("levelIndex") + Emulator.game("stageIndex"));
	}

	@Test
	public void b_walkJumpFallAndLand() throws Exception {
		Emulator.newGame();
		Emulator.place(200, 259);
		Emulator.walk(Emulator.RIGHT, 4);
		int x = Emulator.of(Emulator.player, "x");
		assertTrue("walks right", x > 210);
		Emulator.frames(3);
		// Three frames with no key must leave x where it was, so walking stops as soon as the key
		// is released.
		assertEquals("stops on release", x, Emulator.of(Emulator.player, "x"));
		Emulator.tap('2');
		Emulator.frames(2);
		assertTrue("jumps up", Emulator.of(Emulator.player, "y") < 240);
		Emulator.frames(10);
		assertEquals("lands", 259, Emulator.of(Emulator.player, "y"));
		assertEquals(x, Emulator.of(Emulator.player, "x"));
		Emulator.tap('3');
		Emulator.frames(12);
		assertTrue("jumps right", Emulator.of(Emulator.player, "x") > x + 20);
		assertEquals(4, Emulator.hero("mode"));
		x = Emulator.of(Emulator.player, "x");
		Emulator.tap('1');
		Emulator.frames(1);
		assertTrue("jumps left", Emulator.of(Emulator.player, "x") < x);
		Emulator.frames(12);
		x = Emulator.of(Emulator.player, "x");
		Emulator.tap('2');
		// A direction tapped during a jump still moves x, and y above 259 confirms the player is
		// still in the air when checked.
		Emulator.tap(Emulator.RIGHT);
		Emulator.frames(1);
		assertTrue("steers right in the air", Emulator.of(Emulator.player, "x") > x && Emulator.of(Emulator.player, "y") < 259);
		Emulator.frames(12);
		// a jump from under the one-way platform passes up through it and lands on its top
		Emulator.place(130, 259);
		Emulator.tap(Emulator.UP);
		Emulator.frames(12);
		// The expected y is 250 - 29 = 221: the player jumped from the floor at 259 up through the
		// platform and stands on its top.
		assertEquals("stands on the one-way platform", 250 - 29, Emulator.of(Emulator.player, "y"));
		Emulator.walk(Emulator.RIGHT, 14);
		Emulator.frames(8);
		assertEquals("falls off its end to the floor", 259, Emulator.of(Emulator.player, "y"));
		// the camera follows, and the Emulator.player stays inside the map
		Emulator.place(440, 259);
		Emulator.frames(20);
		assertTrue(Emulator.of(Emulator.get(Emulator.GAME, "camera"), "x") >= 200);
		// A placement left of the map is clamped to x 0.
		Emulator.place(-30, 259);
		assertEquals(0, Emulator.of(Emulator.player, "x"));
	}

	@Test
	public void c_ladderHoversAndPlatformsCarryAndCrumble() throws Exception {
		Emulator.newGame();
		Emulator.place(280, 259);
		Emulator.walk(Emulator.RIGHT, 3);
		// Three frames of walking right from x 280 reach the ladder, and the player stays above y
		// 130 with onLadder set instead of dropping back to 259.
		assertTrue("hovers at the ladder top", Emulator.of(Emulator.player, "y") < 130 && ((Boolean) Emulator.get(Emulator.PLAYER, "onLadder")).booleanValue());
		// into stage 1 by its exit
		Emulator.place(440, 259);
		Emulator.walk(Emulator.RIGHT, 5);
		// The stage index is awaited before the state, because the game may not yet be back in
		// state 2 when the stage changes.
		Emulator.await(Emulator.GAME, "stageIndex", 1);
		Emulator.await(Emulator.GAME, "state", 2);
		Object moving = Emulator.child("lowerLayer", 0);
		Object crumbling = Emulator.child("lowerLayer", 1);
		int px = Emulator.of(moving, "x");
		Emulator.frames(2);
		assertTrue("the platform moves", Emulator.of(moving, "x") != px);
		Emulator.place(Emulator.of(moving, "x") + 10, 200);
		Emulator.frames(8);
		// Eight frames after being dropped at y 200, the player rests at the platform's y + 3 -
		// 29.
		assertEquals("rides it", Emulator.of(moving, "y") + 3 - 29, Emulator.of(Emulator.player, "y"));
		int offset = Emulator.of(Emulator.player, "x") - Emulator.of(moving, "x");
		Emulator.frames(5);
		// The x gap between player and platform is the same five frames later, so the player moves
		// with the platform and does not slide off it.
		assertEquals("is carried", offset, Emulator.of(Emulator.player, "x") - Emulator.of(moving, "x"));
		Emulator.place(Emulator.of(crumbling, "x") + 10, 200);
		Emulator.frames(6);
		assertTrue("stood on", Emulator.of(crumbling, "duration") != 0);
		Emulator.frames(10);
		// A crumbled platform is marked by x = Integer.MAX_VALUE and stays in the layer, so the
		// same reference can still be read.
		assertEquals("gone", Integer.MAX_VALUE, Emulator.of(crumbling, "x"));
		Emulator.frames(10);
		assertTrue("the Emulator.player falls", Emulator.of(Emulator.player, "y") > 240);
	}
	@Test
	public void d_hazardsHitDrainAndStopTheDrain() throws Exception {
		Emulator.newGame();
		Emulator.toStage1();
		Emulator.place(300, 280);
		// The hit applies on placement with no frame stepped: 100 - 10 = 90.
		assertEquals("the spikes hit for 10", 90, Emulator.hero("energy"));
		assertTrue("knocked back and blinking", Emulator.hero("invulnerableUntil") > Emulator.hero("frameCount") && Emulator.of(Emulator.player, "y") < 280);
		// visible is read by reflection as a public field; one frame later it must have flipped.
		boolean shown = ((Boolean) Emulator.get(Emulator.GAME, "player").getClass().getField("visible").get(Emulator.player)).booleanValue();
		Emulator.frames(1);
		assertTrue("blinks", shown != ((Boolean) Emulator.player.getClass().getField("visible").get(Emulator.player)).booleanValue());
		Emulator.frames(8);
		assertEquals("no second hit while blinking", 90, Emulator.hero("energy"));
		Emulator.exit(700, 259, 0);
		assertEquals(1, Emulator.game("levelIndex"));
		Emulator.place(190, 419);
		Emulator.frames(5);
		int drained = Emulator.hero("energy");
		assertTrue("drains", drained < 90);
		// Two frames after leaving the drain at y 419 let the last drain land before the reading;
		// then five more frames must leave energy unchanged.
		Emulator.place(180, 349);
		Emulator.frames(2);
		int stopped = Emulator.hero("energy");
		Emulator.frames(5);
		assertTrue("drains over time", stopped < drained);
		assertEquals("the drain stops", stopped, Emulator.hero("energy"));
	}

	@Test
	public void e_exitsLeadToStagesAndLevelsAndMarkRoomsVisited() throws Exception {
		Emulator.newGame();
		Emulator.toStage1();
		assertEquals(20, Emulator.of(Emulator.player, "x"));
		// rooms[9] becomes 1 once stage 1 has been entered.
		assertEquals(1, ((int[]) Emulator.get(Emulator.GAME, "rooms"))[9]);
		Emulator.exit(0, 259, 0);
		assertEquals("back at spawn 1", 430, Emulator.of(Emulator.player, "x"));
		Emulator.toStage1();
		Emulator.exit(700, 259, 0);
		Emulator.exit(210, 34, 0);
		assertEquals(2, Emulator.game("levelIndex"));
		Emulator.exit(460, 259, 0);
		Emulator.exit(460, 259, 0);
		Emulator.exit(460, 259, 0);
		// Three exits from x 460 take the level from 2 to 5.
		assertEquals(5, Emulator.game("levelIndex"));
		// maze: right (direction 2) leads to stage 3, its left (0) back to stage 0 at spawn 2
		Emulator.exit(215, 259, 3);
		assertEquals(20, Emulator.of(Emulator.player, "x"));
		// The rooms entry checked here is index 3 * 5 + 4 = 19.
		assertEquals(1, ((int[]) Emulator.get(Emulator.GAME, "rooms"))[3 * 5 + 4]);
		Emulator.exit(0, 259, 0);
		assertEquals(196, Emulator.of(Emulator.player, "x"));
		// up (1) to stage 9 at spawn 1, whose own exit leads back to stage 0 at spawn 1
		Emulator.exit(108, 20, 9);
		Emulator.exit(0, 259, 0);
		assertEquals(108, Emulator.of(Emulator.player, "x"));
		// Spawn 1 puts the player at x 108, y 86, unlike spawn 2 at x 196 above.
		assertEquals(86, Emulator.of(Emulator.player, "y"));
	}

	@Test
	public void f_triggerPageShowsOnceAndTurnsAfterASecond() throws Exception {
		Emulator.newGame();
		Emulator.place(45, 259);
		// Stepping onto x 45 opens the page at once, with no frames stepped.
		assertEquals(3, Emulator.game("overlayState"));
		assertTrue(Emulator.screen().contains("A door of light lies ahead."));
		int frame = Emulator.game("frameCount");
		// keeps the page in its first second, however long the key takes to reach it
		long opened = ((Long) Emulator.get(Emulator.GAME, "pauseTime")).longValue();
		// Moving pauseTime a minute ahead keeps the page in its first second however slow the tap
		// is; the old value is put back before pageWait.
		Emulator.set(Emulator.GAME, "pauseTime", new Long(System.currentTimeMillis() + 60000));
		Emulator.tap(Emulator.FIRE);
		assertEquals("a key within a second does nothing", 3, Emulator.game("overlayState"));
		assertEquals("the game waits", frame, Emulator.game("frameCount"));
		Emulator.set(Emulator.GAME, "pauseTime", new Long(opened));
		Emulator.pageWait();
		// After the wait, the '7' key closes the page.
		Emulator.tap('7');
		assertEquals(0, Emulator.game("overlayState"));
		Emulator.place(20, 259);
		// Going back to x 20 and onto x 45 again leaves overlayState 0, so the page does not open
		// twice.
		Emulator.place(45, 259);
		assertEquals("shown once", 0, Emulator.game("overlayState"));
	}

	@Test
	public void g_savePromptSavesWithLeftAndClosesWithRight() throws Exception {
		RecordStore store = (RecordStore) Emulator.get("mk1.MK1Midlet", "recordStore");
		Emulator.newGame();
		assertEquals("the save marker flashes", 0, Emulator.game("savePromptDone"));
		assertTrue(Emulator.game("savePointIndex") != 0);
		Emulator.place(85, 259);
		assertEquals(2, Emulator.game("overlayState"));
		assertTrue(Emulator.screen().contains("Save your progress?"));
		Emulator.tap(Emulator.SOFT_RIGHT);
		assertEquals(0, Emulator.game("overlayState"));
		// Closing with the right soft key leaves record 1 one byte long and still sets
		// savePromptDone.
		assertEquals(1, store.getRecord(1).length);
		assertEquals(1, Emulator.game("savePromptDone"));
		Emulator.newGame();
		Emulator.place(400, 121);
		assertEquals("a star", 1, ((byte[]) Emulator.get(Emulator.GAME, "levelStars"))[0]);
		// maxEnergy 200 is set before saving so that h can tell resumed values from the new-game
		// value of 100.
		Emulator.set(Emulator.PLAYER, "maxEnergy", new Integer(200));
		Emulator.place(85, 259);
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals(0, Emulator.game("overlayState"));
		assertEquals("the marker stops flashing", 1, Emulator.game("savePromptDone"));
		// After saving, record 1 is 16 bytes, record 2 is 2 + 4 + 3 = 9 bytes and records 3 to 7
		// are one byte each.
		assertEquals(16, store.getRecord(1).length);
		assertEquals(2 + 4 + 3, store.getRecord(2).length);
		for (int id = 3; id <= 7; id++) {
			assertEquals(1, store.getRecord(id).length);
		}
	}

	@Test
	public void h_continueResumesTheSaveAtSpawn4() throws Exception {
		// Continuing from menu entry 0 now resumes g's save instead of starting fresh as in the
		// first test.
		Emulator.menu();
		Emulator.set(Emulator.GAME, "menuIndex", new Integer(0));
		Emulator.tap(Emulator.FIRE);
		Emulator.await(Emulator.GAME, "state", 2);
		assertEquals(0, Emulator.game("levelIndex"));
		assertEquals(0, Emulator.game("stageIndex"));
		// x 110 differs from the new-game spawn at x 20.
		assertEquals(110, Emulator.of(Emulator.player, "x"));
		assertEquals(200, Emulator.hero("maxEnergy"));
		assertEquals(200, Emulator.hero("energy"));
		assertEquals(1, ((byte[]) Emulator.get(Emulator.GAME, "levelStars"))[0]);
		// One overlay child is left in stage 0, because the star picked up in g is not put back.
		assertEquals("the picked star stays gone", 1, Emulator.children("overlay"));
	}

	@Test
	public void i_pauseResumesOrGoesToTheMenu() throws Exception {
		Emulator.newGame();
		Emulator.tap(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.game("overlayState"));
		assertTrue(Emulator.screen().contains("Paused"));
		int frame = Emulator.game("frameCount");
		// frameCount does not move for 300 ms of real time, so the loop is halted while paused.
		Thread.sleep(300);
		assertEquals(frame, Emulator.game("frameCount"));
		Emulator.tap(Emulator.SOFT_RIGHT);
		assertEquals(0, Emulator.game("overlayState"));
		Emulator.frames(2);
		Object canvas = Emulator.display().getCurrent();
		// hideNotify is invoked by reflection on the current displayable, as the platform would
		// call it when the screen is lost.
		canvas.getClass().getMethod("hideNotify", new Class[0]).invoke(canvas, new Object[0]);
		assertEquals("losing the screen pauses", 1, Emulator.game("overlayState"));
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals(1, Emulator.game("state"));
		assertEquals(0, Emulator.game("overlayState"));
	}

	@Test
	public void j_gameOverPanelAndTheMenuRestoresTheRate() throws Exception {
		Emulator.newGame();
		Emulator.toStage1();
		// Energy 5 is below the spike hit of 10 seen in d, so one hit empties it.
		Emulator.set(Emulator.PLAYER, "energy", new Integer(5));
		Emulator.place(300, 280);
		Object canvas = Emulator.display().getCurrent();
		// The canvas fps field reads 5000 after the fatal hit and 9000 again once the left soft
		// key leaves the game-over panel.
		assertEquals("slowed", 5000, Emulator.of(canvas, "fps"));
		Emulator.await(Emulator.PLAYER, "mode", 8);
		assertEquals(0, Emulator.hero("energy"));
		assertTrue(Emulator.screen().contains("Game over"));
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals(1, Emulator.game("state"));
		assertEquals("restored", 9000, Emulator.of(canvas, "fps"));
	}

	@Test
	public void k_pickupsHealRaiseAndStayGone() throws Exception {
		Emulator.newGame();
		Emulator.set(Emulator.PLAYER, "energy", new Integer(50));
		// With maxEnergy 100, a quarter is 25: 50 + 25 = 75.
		Emulator.place(140, 221);
		assertEquals("a quarter", 75, Emulator.hero("energy"));
		Emulator.toStage1();
		Emulator.place(590, 259);
		// 75 plus half of 100 would be 125, and energy is expected to stop at 100.
		assertEquals("a half", 100, Emulator.hero("energy"));
		Emulator.place(640, 259);
		assertEquals(200, Emulator.hero("maxEnergy"));
		Emulator.exit(0, 259, 0);
		// The overlay children count the pickups left: one in stage 0 after the quarter was taken,
		// none in stage 1 after both were taken.
		assertEquals("one left in stage 0", 1, Emulator.children("overlay"));
		Emulator.exit(455, 259, 1);
		assertEquals("none left in stage 1", 0, Emulator.children("overlay"));
		Emulator.exit(700, 259, 0);
		Emulator.place(190, 384);
		// The pickup at x 190, y 384 in level 1 raises maxStateTimer from 100 to 200.
		assertEquals(200, Emulator.hero("maxStateTimer"));
	}

	@Test
	public void l_mapShowsRoomsAndScrollsWhileHeld() throws Exception {
		Emulator.newGame();
		Emulator.toStage1();
		// The '7' key opens the map as state 5; pressing it again returns to 2, and '7' then '9'
		// leads to state 6.
		Emulator.tap('7');
		assertEquals(5, Emulator.game("state"));
		String screen = Emulator.screen();
		assertTrue(screen, screen.startsWith("Cave of Echoes\nExplored: "));
		Emulator.press(Emulator.RIGHT);
		int x = Emulator.game("cameraX");
		Emulator.frames(3);
		// Holding RIGHT lowers cameraX on each frame, and releasing it stops the scrolling.
		assertTrue("scrolls while held", Emulator.game("cameraX") < x);
		Emulator.release(Emulator.RIGHT);
		x = Emulator.game("cameraX");
		Emulator.frames(3);
		assertEquals("stops on release", x, Emulator.game("cameraX"));
		Emulator.tap('7');
		assertEquals(2, Emulator.game("state"));
		Emulator.tap('7');
		Emulator.tap('9');
		assertEquals(6, Emulator.game("state"));
	}

	@Test
	public void m_levelSelectCyclesTheStarredForms() throws Exception {
		Emulator.newGame();
		// The star at x 400, y 121 sets levelStars[0], and index 2 is set by hand, so two forms
		// are starred.
		Emulator.place(400, 121);
		((byte[]) Emulator.get(Emulator.GAME, "levelStars"))[2] = 1;
		Emulator.tap('7');
		Emulator.tap('9');
		assertEquals(6, Emulator.game("state"));
		assertTrue(Emulator.screen().contains("Form 1: the brawler."));
		// DOWN visits only starred forms: it goes from 1 to 3 and skips 2, then wraps from 3 back
		// to 1, and UP goes from 1 to 3.
		Emulator.tap(Emulator.DOWN);
		assertEquals(3, Emulator.hero("selectedLevel"));
		String screen = Emulator.screen();
		assertTrue(screen, screen.startsWith("Form 3: the climber.\n") && screen.contains("Energy\nForm time\n100/100\n100/100"));
		Emulator.tap(Emulator.DOWN);
		assertEquals(1, Emulator.hero("selectedLevel"));
		Emulator.tap(Emulator.UP);
		assertEquals(3, Emulator.hero("selectedLevel"));
		Emulator.tap('9');
		assertEquals(5, Emulator.game("state"));
		// '9' leaves selection for the map in state 5, and '7' then closes the map back to 2.
		Emulator.tap('9');
		Emulator.tap('7');
		assertEquals(2, Emulator.game("state"));
	}
}
