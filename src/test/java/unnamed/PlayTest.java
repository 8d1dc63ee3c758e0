package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static final String GAME = "unnamed.GameScreen", PLAYER = "unnamed.Player2";
	static Object player;

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
		Emulator.await(GAME, "state", 1, 15000);
	}

	static int game(String name) throws Exception {
		return Emulator.getInt(GAME, name);
	}

	static int hero(String name) throws Exception {
		return Emulator.getInt(PLAYER, name);
	}

	// closes any panel or page, then goes to the menu
	static void menu() throws Exception {
		while (game("state") == 5 || game("state") == 6) Emulator.tap('7');
		if (game("overlayState") > 2) Thread.sleep(1100);
		while (game("overlayState") > 0) Emulator.tap(Emulator.SOFT_RIGHT);
		if (game("state") == 2) Emulator.tap(Emulator.SOFT_LEFT);
	}

	static void newGame() throws Exception {
		menu();
		Emulator.await(GAME, "state", 1, 3000);
		Emulator.set(GAME, "menuIndex", new Integer(1));
		Emulator.tap(Emulator.FIRE);
		Emulator.await(GAME, "state", 2, 3000);
		player = Emulator.get(GAME, "player");
	}

	// puts the player at x, y and lets three frames pass, or fewer when a panel opens
	static void place(int x, int y) throws Exception {
		Emulator.put(player, "x", x);
		Emulator.put(player, "y", y);
		int end = game("frameCount") + 3;
		while (game("frameCount") < end && game("overlayState") == 0) Thread.sleep(10);
	}

	static void walk(int key, int frames) throws Exception {
		Emulator.press(key);
		Emulator.frames(frames);
		Emulator.release(key);
		Emulator.frames(2);
	}

	static Object child(String layer, int index) throws Exception {
		Object container = Emulator.get(GAME, layer);
		return container.getClass().getMethod("getChild", new Class[] {int.class}).invoke(container, new Object[] {new Integer(index)});
	}

	static int children(String layer) throws Exception {
		Object container = Emulator.get(GAME, layer);
		return ((Integer) container.getClass().getMethod("getChildCount", new Class[0]).invoke(container, new Object[0])).intValue();
	}

	// steps into the exit blocker at x, y and waits for the stage it leads to
	static void exit(int x, int y, int stage) throws Exception {
		place(x, y);
		Emulator.await(GAME, "stageIndex", stage, 3000);
		Emulator.await(GAME, "state", 2, 3000);
		Emulator.frames(2);
	}

	static void toStage1() throws Exception {
		exit(455, 259, 1);
	}

	@Test
	public void a_continueWithNoSaveStartsANewGame() throws Exception {
		Emulator.set(GAME, "menuIndex", new Integer(0));
		Emulator.tap(Emulator.FIRE);
		Emulator.await(GAME, "state", 2, 3000);
		player = Emulator.get(GAME, "player");
		assertEquals(0, game("levelIndex"));
		assertEquals(0, game("stageIndex"));
		assertEquals(20, Emulator.of(player, "x"));
		assertEquals(259, Emulator.of(player, "y"));
		assertEquals(100, hero("energy"));
		assertEquals(100, hero("stateTimer"));
	}

	@Test
	public void a_newGameRefillsEnergyAndClearsTheStars() throws Exception {
		Emulator.set(PLAYER, "energy", new Integer(7));
		Emulator.set(PLAYER, "maxEnergy", new Integer(300));
		((byte[]) Emulator.get(GAME, "levelStars"))[0] = 1;
		newGame();
		assertEquals(100, hero("energy"));
		assertEquals(100, hero("maxEnergy"));
		assertEquals(100, hero("maxStateTimer"));
		assertEquals(0, ((byte[]) Emulator.get(GAME, "levelStars"))[0]);
		assertEquals(20, Emulator.of(player, "x"));
		assertEquals(0, game("levelIndex") + game("stageIndex"));
	}

	@Test
	public void b_walkJumpFallAndLand() throws Exception {
		newGame();
		place(200, 259);
		walk(Emulator.RIGHT, 4);
		int x = Emulator.of(player, "x");
		assertTrue("walks right", x > 210);
		Emulator.frames(3);
		assertEquals("stops on release", x, Emulator.of(player, "x"));
		Emulator.tap('2');
		Emulator.frames(2);
		assertTrue("jumps up", Emulator.of(player, "y") < 240);
		Emulator.frames(10);
		assertEquals("lands", 259, Emulator.of(player, "y"));
		assertEquals(x, Emulator.of(player, "x"));
		Emulator.tap('3');
		Emulator.frames(12);
		assertTrue("jumps right", Emulator.of(player, "x") > x + 20);
		assertEquals(4, hero("mode"));
		x = Emulator.of(player, "x");
		Emulator.tap('1');
		assertTrue("jumps left", Emulator.of(player, "x") < x);
		Emulator.frames(12);
		x = Emulator.of(player, "x");
		Emulator.tap('2');
		Emulator.tap(Emulator.RIGHT);
		assertTrue("steers right in the air", Emulator.of(player, "x") > x && Emulator.of(player, "y") < 259);
		Emulator.frames(12);
		// a jump from under the one-way platform passes up through it and lands on its top
		place(130, 259);
		Emulator.tap(Emulator.UP);
		Emulator.frames(12);
		assertEquals("stands on the one-way platform", 250 - 29, Emulator.of(player, "y"));
		walk(Emulator.RIGHT, 14);
		Emulator.frames(8);
		assertEquals("falls off its end to the floor", 259, Emulator.of(player, "y"));
		// the camera follows, and the player stays inside the map
		place(440, 259);
		Emulator.frames(20);
		assertTrue(Emulator.of(Emulator.get(GAME, "camera"), "x") >= 200);
		place(-30, 259);
		assertEquals(0, Emulator.of(player, "x"));
	}

	@Test
	public void c_ladderHoversAndPlatformsCarryAndCrumble() throws Exception {
		newGame();
		place(280, 259);
		walk(Emulator.RIGHT, 3);
		assertTrue("hovers at the ladder top", Emulator.of(player, "y") < 130 && ((Boolean) Emulator.get(PLAYER, "onGround")).booleanValue());
		// into stage 1 by its exit
		place(440, 259);
		walk(Emulator.RIGHT, 5);
		Emulator.await(GAME, "stageIndex", 1, 3000);
		Emulator.await(GAME, "state", 2, 3000);
		Object moving = child("lowerLayer", 0);
		Object crumbling = child("lowerLayer", 1);
		int px = Emulator.of(moving, "x");
		Emulator.frames(2);
		assertTrue("the platform moves", Emulator.of(moving, "x") != px);
		place(Emulator.of(moving, "x") + 10, 200);
		Emulator.frames(8);
		assertEquals("rides it", Emulator.of(moving, "y") + 3 - 29, Emulator.of(player, "y"));
		int offset = Emulator.of(player, "x") - Emulator.of(moving, "x");
		Emulator.frames(5);
		assertEquals("is carried", offset, Emulator.of(player, "x") - Emulator.of(moving, "x"));
		place(Emulator.of(crumbling, "x") + 10, 200);
		Emulator.frames(6);
		assertTrue("stood on", Emulator.of(crumbling, "duration") != 0);
		Emulator.frames(10);
		assertEquals("gone", Integer.MAX_VALUE, Emulator.of(crumbling, "x"));
		Emulator.frames(10);
		assertTrue("the player falls", Emulator.of(player, "y") > 240);
	}
	@Test
	public void d_hazardsHitDrainAndStopTheDrain() throws Exception {
		newGame();
		toStage1();
		place(300, 280);
		assertEquals("the spikes hit for 10", 90, hero("energy"));
		assertTrue("knocked back and blinking", hero("invulnerableUntil") > hero("frameCount") && Emulator.of(player, "y") < 280);
		boolean shown = ((Boolean) Emulator.get(GAME, "player").getClass().getField("visible").get(player)).booleanValue();
		Emulator.frames(1);
		assertTrue("blinks", shown != ((Boolean) player.getClass().getField("visible").get(player)).booleanValue());
		Emulator.frames(8);
		assertEquals("no second hit while blinking", 90, hero("energy"));
		exit(700, 259, 0);
		assertEquals(1, game("levelIndex"));
		place(190, 419);
		Emulator.frames(5);
		int drained = hero("energy");
		assertTrue("drains", drained < 90);
		place(180, 349);
		Emulator.frames(2);
		int stopped = hero("energy");
		Emulator.frames(5);
		assertTrue("drains over time", stopped < drained);
		assertEquals("the drain stops", stopped, hero("energy"));
	}

	@Test
	public void e_exitsLeadToStagesAndLevelsAndMarkRoomsVisited() throws Exception {
		newGame();
		toStage1();
		assertEquals(20, Emulator.of(player, "x"));
		assertEquals(1, ((int[]) Emulator.get(GAME, "rooms"))[9]);
		exit(0, 259, 0);
		assertEquals("back at spawn 1", 430, Emulator.of(player, "x"));
		toStage1();
		exit(700, 259, 0);
		exit(210, 34, 0);
		assertEquals(2, game("levelIndex"));
		exit(460, 259, 0);
		exit(460, 259, 0);
		exit(460, 259, 0);
		assertEquals(5, game("levelIndex"));
		// maze: right (direction 2) leads to stage 3, its left (0) back to stage 0 at spawn 2
		exit(215, 259, 3);
		assertEquals(20, Emulator.of(player, "x"));
		assertEquals(1, ((int[]) Emulator.get(GAME, "rooms"))[3 * 5 + 4]);
		exit(0, 259, 0);
		assertEquals(196, Emulator.of(player, "x"));
		// up (1) to stage 9 at spawn 1, whose own exit leads back to stage 0 at spawn 1
		exit(108, 20, 9);
		exit(0, 259, 0);
		assertEquals(108, Emulator.of(player, "x"));
		assertEquals(86, Emulator.of(player, "y"));
	}

	@Test
	public void f_triggerPageShowsOnceAndTurnsAfterASecond() throws Exception {
		newGame();
		place(45, 259);
		assertEquals(3, game("overlayState"));
		assertTrue(Emulator.screen().contains("A door of light lies ahead."));
		int frame = game("frameCount");
		Emulator.tap(Emulator.FIRE);
		assertEquals("a key within a second does nothing", 3, game("overlayState"));
		assertEquals("the game waits", frame, game("frameCount"));
		Thread.sleep(1000);
		Emulator.tap('7');
		assertEquals(0, game("overlayState"));
		place(20, 259);
		place(45, 259);
		assertEquals("shown once", 0, game("overlayState"));
	}

	@Test
	public void g_savePromptSavesWithLeftAndClosesWithRight() throws Exception {
		RecordStore store = (RecordStore) Emulator.get("mk1.MK1Midlet", "recordStore");
		newGame();
		assertEquals("the save marker flashes", 0, game("pausedFlag"));
		assertTrue(game("playerIndex") != 0);
		place(85, 259);
		assertEquals(2, game("overlayState"));
		assertTrue(Emulator.screen().contains("Save your progress?"));
		Emulator.tap(Emulator.SOFT_RIGHT);
		assertEquals(0, game("overlayState"));
		assertEquals(1, store.getRecord(1).length);
		assertEquals(1, game("pausedFlag"));
		newGame();
		place(400, 121);
		assertEquals("a star", 1, ((byte[]) Emulator.get(GAME, "levelStars"))[0]);
		Emulator.set(PLAYER, "maxEnergy", new Integer(200));
		place(85, 259);
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals(0, game("overlayState"));
		assertEquals("the marker stops flashing", 1, game("pausedFlag"));
		assertEquals(16, store.getRecord(1).length);
		assertEquals(2 + 4 + 3, store.getRecord(2).length);
		for (int id = 3; id <= 7; id++) {
			assertEquals(1, store.getRecord(id).length);
		}
	}

	@Test
	public void h_continueResumesTheSaveAtSpawn4() throws Exception {
		menu();
		Emulator.set(GAME, "menuIndex", new Integer(0));
		Emulator.tap(Emulator.FIRE);
		Emulator.await(GAME, "state", 2, 3000);
		assertEquals(0, game("levelIndex"));
		assertEquals(0, game("stageIndex"));
		assertEquals(110, Emulator.of(player, "x"));
		assertEquals(200, hero("maxEnergy"));
		assertEquals(200, hero("energy"));
		assertEquals(1, ((byte[]) Emulator.get(GAME, "levelStars"))[0]);
		assertEquals("the picked star stays gone", 1, children("overlay"));
	}

	@Test
	public void i_pauseResumesOrGoesToTheMenu() throws Exception {
		newGame();
		Emulator.tap(Emulator.SOFT_RIGHT);
		assertEquals(1, game("overlayState"));
		assertTrue(Emulator.screen().contains("Paused"));
		int frame = game("frameCount");
		Thread.sleep(300);
		assertEquals(frame, game("frameCount"));
		Emulator.tap(Emulator.SOFT_RIGHT);
		assertEquals(0, game("overlayState"));
		Emulator.frames(2);
		Object canvas = Emulator.display().getCurrent();
		canvas.getClass().getMethod("hideNotify", new Class[0]).invoke(canvas, new Object[0]);
		assertEquals("losing the screen pauses", 1, game("overlayState"));
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals(1, game("state"));
		assertEquals(0, game("overlayState"));
	}

	@Test
	public void j_gameOverPanelAndTheMenuRestoresTheRate() throws Exception {
		newGame();
		toStage1();
		Emulator.set(PLAYER, "energy", new Integer(5));
		place(300, 280);
		Object canvas = Emulator.display().getCurrent();
		assertEquals("slowed", 5000, Emulator.of(canvas, "fps"));
		Emulator.await(PLAYER, "mode", 8, 5000);
		assertEquals(0, hero("energy"));
		assertTrue(Emulator.screen().contains("Game over"));
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals(1, game("state"));
		assertEquals("restored", 9000, Emulator.of(canvas, "fps"));
	}

	@Test
	public void k_pickupsHealRaiseAndStayGone() throws Exception {
		newGame();
		Emulator.set(PLAYER, "energy", new Integer(50));
		place(140, 221);
		assertEquals("a quarter", 75, hero("energy"));
		toStage1();
		place(590, 259);
		assertEquals("a half", 100, hero("energy"));
		place(640, 259);
		assertEquals(200, hero("maxEnergy"));
		exit(0, 259, 0);
		assertEquals("one left in stage 0", 1, children("overlay"));
		exit(455, 259, 1);
		assertEquals("none left in stage 1", 0, children("overlay"));
		exit(700, 259, 0);
		place(190, 384);
		assertEquals(200, hero("maxStateTimer"));
	}

	@Test
	public void l_mapShowsRoomsAndScrollsWhileHeld() throws Exception {
		newGame();
		toStage1();
		Emulator.tap('7');
		assertEquals(5, game("state"));
		String screen = Emulator.screen();
		assertTrue(screen, screen.startsWith("Cave of Echoes\nExplored: "));
		Emulator.press(Emulator.RIGHT);
		int x = game("cameraX");
		Emulator.frames(3);
		assertTrue("scrolls while held", game("cameraX") < x);
		Emulator.release(Emulator.RIGHT);
		x = game("cameraX");
		Emulator.frames(3);
		assertEquals("stops on release", x, game("cameraX"));
		Emulator.tap('7');
		assertEquals(2, game("state"));
		Emulator.tap('7');
		Emulator.tap('9');
		assertEquals(6, game("state"));
	}

	@Test
	public void m_levelSelectCyclesTheStarredForms() throws Exception {
		newGame();
		place(400, 121);
		((byte[]) Emulator.get(GAME, "levelStars"))[2] = 1;
		Emulator.tap('7');
		Emulator.tap('9');
		assertEquals(6, game("state"));
		assertTrue(Emulator.screen().contains("Form 1: the brawler."));
		Emulator.tap(Emulator.DOWN);
		assertEquals(3, hero("selectedLevel"));
		String screen = Emulator.screen();
		assertTrue(screen, screen.startsWith("Form 3: the climber.\n") && screen.contains("Energy\nForm time\n100/100\n100/100"));
		Emulator.tap(Emulator.DOWN);
		assertEquals(1, hero("selectedLevel"));
		Emulator.tap(Emulator.UP);
		assertEquals(3, hero("selectedLevel"));
		Emulator.tap('9');
		assertEquals(5, game("state"));
		Emulator.tap('9');
		Emulator.tap('7');
		assertEquals(2, game("state"));
	}
}
