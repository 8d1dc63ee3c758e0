package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
	static final String GAME = "unnamed.GameScreen";

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
	}

	@Test
	public void a_splashShowsEachImageInTurnAndAKeySkipsIt() throws Exception {
		Object splash;
		while ((splash = Emulator.get("mk1.MK1Midlet", "splash")) == null) Thread.sleep(5);
		for (int i = 1; i <= 4; i++) {
			while (Emulator.of(splash, "imageIndex") < i) Thread.sleep(5);
			long shown = System.currentTimeMillis();
			while (splash.getClass().getField("splash").get(splash) == null) Thread.sleep(5);
			if (i == 2) {
				Emulator.press('5');
				while (Emulator.of(splash, "imageIndex") < 3) Thread.sleep(5);
				assertTrue("a key skips the image", System.currentTimeMillis() - shown < 500);
			} else if (i < 4) {
				while (Emulator.of(splash, "imageIndex") == i) Thread.sleep(5);
				assertTrue("each image stays about 0.9 s", System.currentTimeMillis() - shown > 700);
			}
		}
	}

	@Test
	public void b_loadingCountsUpAndOpensTheMenuWithTheRecordStore() throws Exception {
		Emulator.await(GAME, "state", 7, 5000);
		String first = Emulator.screen();
		Emulator.await(GAME, "state", 1, 5000);
		assertTrue(first, first.startsWith("Loading "));
		assertTrue(Emulator.screen().contains("New game"));
		RecordStore store = (RecordStore) Emulator.get("mk1.MK1Midlet", "recordStore");
		assertEquals("MK12", store.getName());
		assertEquals(8, store.getNumRecords());
		for (int id = 1; id <= 8; id++) {
			assertEquals(1, store.getRecord(id).length);
		}
		// a later start reads the sound flag from record 8
		store.setRecord(8, new byte[] {1}, 0, 1);
		Emulator.call(null, "mk1.MK1Midlet", "closeRecords", new Class[0], new Object[0]);
		Emulator.call(null, "mk1.MK1Midlet", "loadRecords", new Class[0], new Object[0]);
		assertEquals(1, Emulator.getInt(GAME, "soundOn"));
		assertEquals(8, ((RecordStore) Emulator.get("mk1.MK1Midlet", "recordStore")).getNumRecords());
	}

	@Test
	public void c_menuMovesWithWrapAroundSkippingTheHiddenEntry() throws Exception {
		Emulator.await(GAME, "state", 1, 10000);
		int[] down = {1, 3, 4, 5, 0};
		for (int i = 0; i < down.length; i++) {
			Emulator.tap(Emulator.DOWN);
			assertEquals(down[i], Emulator.getInt(GAME, "menuIndex"));
		}
		int[] up = {5, 4, 3, 1, 0};
		for (int i = 0; i < up.length; i++) {
			Emulator.tap('2');
			assertEquals(up[i], Emulator.getInt(GAME, "menuIndex"));
		}
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE);
		assertEquals("fire selects Help", 3, Emulator.getInt(GAME, "state"));
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals("the left soft key selects About", 8, Emulator.getInt(GAME, "state"));
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals(1, Emulator.getInt(GAME, "state"));
	}

	// pages strings[index] from the menu entry: down turns to page 2 of 2, no further, up back
	static void pages(int entry, int state, String text) throws Exception {
		Emulator.await(GAME, "state", 1, 10000);
		Emulator.set(GAME, "menuIndex", new Integer(entry));
		Emulator.tap('5');
		assertEquals(state, Emulator.getInt(GAME, "state"));
		String page1 = Emulator.screen();
		assertTrue(page1, page1.startsWith(text) && page1.contains("\n1/2\n") && page1.contains("Back\n"));
		Emulator.tap(Emulator.DOWN);
		Emulator.tap('8');
		String page2 = Emulator.screen();
		assertTrue(page2, page2.contains("\n2/2\n") && !page2.startsWith(text));
		Emulator.tap(Emulator.UP);
		Emulator.tap(Emulator.UP);
		assertEquals(page1, Emulator.screen());
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals(1, Emulator.getInt(GAME, "state"));
	}

	@Test
	public void d_helpPagesTheHelpText() throws Exception {
		pages(3, 3, "How to play");
	}

	@Test
	public void e_aboutPagesTheAboutText() throws Exception {
		pages(4, 8, "About");
	}
}
