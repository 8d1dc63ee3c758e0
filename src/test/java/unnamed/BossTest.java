package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	static final String BOSS = "unnamed.Critter";
	static Object boss;

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
		Emulator.await(Emulator.GAME, "state", 1, 15000);
	}

	static int of(String name) throws Exception {
		return Emulator.of(boss, name);
	}

	// enters the boss stage by the exit at x, y; the boss comes out with its intro page
	static void enter(int x, int y, int stage, int type, String intro) throws Exception {
		Emulator.place(x, y);
		Emulator.await(Emulator.GAME, "stageIndex", stage, 3000);
		Emulator.await(Emulator.GAME, "overlayState", 41 + type, 3000);
		assertTrue(Emulator.screen().contains(intro));
		assertTrue("exits shut", ((Boolean) Emulator.get(Emulator.GAME, "alertFlag")).booleanValue());
		boss = Emulator.child("effects", 0);
		assertEquals(type, of("type"));
		turnPage();
	}

	static void turnPage() throws Exception {
		Thread.sleep(1000);
		Emulator.tap('5');
		assertEquals(0, Emulator.game("overlayState"));
	}

	static void awaitState(int state, int frames) throws Exception {
		for (int i = 0; i < frames && of("state") != state; i++) Emulator.frames(1);
		assertEquals(state, of("state"));
	}

	// holds the boss still and strikes its hitbox once from the left, safe from harm meanwhile
	static void strike() throws Exception {
		short[] params = (short[]) Emulator.get(BOSS, "params");
		int type = of("type"), energy = of("energy");
		Emulator.set(Emulator.PLAYER, "invulnerableUntil", new Integer(Emulator.hero("frameCount") + 100));
		boss.getClass().getField("stopped").setBoolean(boss, true);
		Emulator.place(of("x") + params[type << 2] - 30, of("y") + params[(type << 2) + 1] - 20);
		Emulator.press(Emulator.FIRE);
		for (int i = 0; i < 8 && of("energy") == energy && Emulator.game("overlayState") == 0; i++) Emulator.frames(1);
		Emulator.release(Emulator.FIRE);
		boss.getClass().getField("stopped").setBoolean(boss, false);
		assertEquals("the hit lowers its energy", energy - 1, of("energy"));
	}

	// the killing blow: its defeat page, then the level's boss flag, and the exits open
	static void defeat(int page) throws Exception {
		Emulator.put(boss, "energy", 1);
		strike();
		assertEquals(5, of("state"));
		if (page != 0) {
			assertEquals(page, Emulator.game("overlayState"));
			turnPage();
		}
		Emulator.frames(40);
	}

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
		Emulator.newGame();
		Emulator.toStage1();
		Emulator.exit(700, 259, 0);
		enter(2, 419, 1, 0, "A giant spider drops from above!");
		awaitState(2, 30);
		assertTrue("drops to the player's line", Math.abs(Emulator.hero("screenY") - 22 - 10 - of("y")) < 20);
		Emulator.place(0, 259);
		assertEquals("the exit is shut", 1, Emulator.game("stageIndex"));
		Emulator.put(boss, "shots", 1);
		Emulator.put(boss, "scriptIndex", 2);
		int shots = Emulator.children("effects");
		awaitState(1, 40);
		assertEquals("fires", 5, Emulator.of(Emulator.child("effects", shots), "index"));
		assertTrue("climbs", of("velocityY") < 0);
		awaitState(4, 70);
		assertEquals("drops again at a column", 0, of("x") % 28);
		awaitState(2, 80);
		strike();
		assertEquals("a hit sends it up", 1, of("state"));
		defeat(45);
		beaten(1, 2, 419);
	}
}
