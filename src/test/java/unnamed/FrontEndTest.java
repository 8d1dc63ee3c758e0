/*
 * Exercises the start-up and menu screens in order: the splash images, the loading screen and
 * record store, menu movement, the Help and About pages, and text block parsing. Emulator.start is
 * used instead of startToMenu so the first test can watch the splash before the menu exists; later
 * tests wait for the menu state themselves. Screen text comes from Emulator.screen, which records
 * the strings paint draws.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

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

	// waits until image i is on the screen and counting its pauses
	static void shown(Object splash, int i) throws Exception {
		// Polls every 5 ms until the splash shows image i with ticks from 1 to 8, or has moved
		// past i, in which case the assert fails.
		int ticks;
		while (Emulator.of(splash, "imageIndex") <= i
				&& (Emulator.of(splash, "imageIndex") < i || (ticks = Emulator.of(splash, "ticks")) < 1 || ticks > 8)) {
			Thread.sleep(5);
		}
		assertEquals(i, Emulator.of(splash, "imageIndex"));
	}

	@Test
	public void a_splashShowsEachImageInTurnAndAKeySkipsIt() throws Exception {
		Object splash;
		while ((splash = Emulator.get("mk1.MK1Midlet", "splash")) == null) Thread.sleep(5);
		// Images 1 to 3 are each held at their change and checked; image 4 is only waited for.
		for (int i = 1; i < 4; i++) {
			shown(splash, i);
			if (i == 2) Emulator.press('5');
			// holds the host's event thread: the splash thread then waits for it to paint the next
			// image before it sets ticks to 0, so ticks still tell how image i ended
			final CountDownLatch hold = new CountDownLatch(1);
			Emulator.display().getDisplay().callSerially(new Runnable() {
				public void run() {
					try {
						hold.await();
					} catch (InterruptedException e) {
					}
				}
			});
			try {
				// Waits for the index to move on and the splash field to be set; finally releases
				// the held event thread even when an assert fails, so the next image can paint.
				while (Emulator.of(splash, "imageIndex") == i || splash.getClass().getField("splash").get(splash) == null) {
					Thread.sleep(5);
				}
				if (i == 2) {
					assertEquals("a key skips the image at its next pause", 101, Emulator.of(splash, "ticks"));
				} else {
					assertEquals("an image stays for nine pauses", 9, Emulator.of(splash, "ticks"));
				}
			} finally {
				hold.countDown();
			}
		}
		shown(splash, 4);
	}

	@Test
	public void b_loadingCountsUpAndOpensTheMenuWithTheRecordStore() throws Exception {
		// The screen is read as soon as state 7 appears and checked only after the menu, state 1,
		// arrives.
		Emulator.await(GAME, "state", 7);
		String first = Emulator.screen();
		Emulator.await(GAME, "state", 1);
		assertTrue(first, first.startsWith("Loading "));
		assertTrue(Emulator.screen().contains("New game"));
		RecordStore store = (RecordStore) Emulator.get("mk1.MK1Midlet", "recordStore");
		assertEquals("MK12", store.getName());
		// A fresh store holds 8 records, ids 1 to 8, of one byte each.
		assertEquals(8, store.getNumRecords());
		for (int id = 1; id <= 8; id++) {
			assertEquals(1, store.getRecord(id).length);
		}
		// a later start reads the sound flag from record 8
		store.setRecord(8, new byte[] {1}, 0, 1);
		// Both are static and called with a null target; afterwards soundOn reads 1 and the store
		// still holds 8 records, so loading adds none.
		Emulator.call(null, "mk1.MK1Midlet", "closeRecords", new Class[0], new Object[0]);
		Emulator.call(null, "mk1.MK1Midlet", "loadRecords", new Class[0], new Object[0]);
		assertEquals(1, Emulator.getInt(GAME, "soundOn"));
		assertEquals(8, ((RecordStore) Emulator.get("mk1.MK1Midlet", "recordStore")).getNumRecords());
	}

	@Test
	public void c_menuMovesWithWrapAroundSkippingTheHiddenEntry() throws Exception {
		Emulator.await(GAME, "state", 1);
		// Index 2 is never reached: down from 0 goes 1, 3, 4, 5 and wraps to 0, and '2' moves up
		// through the same list backwards.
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
		// Two downs from 0 reach 3, Help; after the left soft key returns to the menu, one more
		// down reaches 4 and the left soft key opens About, state 8.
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
		Emulator.await(GAME, "state", 1);
		// menuIndex is set directly and '5' confirms it.
		Emulator.set(GAME, "menuIndex", new Integer(entry));
		Emulator.tap('5');
		assertEquals(state, Emulator.getInt(GAME, "state"));
		String page1 = Emulator.screen();
		assertTrue(page1, page1.startsWith(text) && page1.contains("\n1/2\n") && page1.contains("Back\n"));
		// Two forward keys, DOWN and '8', leave the text at page 2 of 2; two UPs must then give
		// back page 1's exact text.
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

	@Test
	public void f_aTextBlockChosenAfterAnotherWithBrokenLinesStartsAtItsOwnLine() throws Exception {
		// TextResource is made with its no-argument constructor through the game's loader and its
		// methods are called by reflection; parse reads /blocks.txt from the test resources.
		Object text = Emulator.type("unnamed.TextResource").newInstance();
		String[] lines = (String[]) Emulator.call(text, "unnamed.TextResource", "parse", new Class[] {String.class, int.class, int.class},
				new Object[] {"/blocks.txt", new Integer(2), new Integer(0)});
		assertEquals("one\ntwo", lines[0]);
		// The array parse returned is refilled by selectLine, so the same lines array is read
		// again.
		Emulator.call(text, "unnamed.TextResource", "selectLine", new Class[] {int.class}, new Object[] {new Integer(1)});
		assertEquals("three", lines[0]);
		assertEquals("four", lines[1]);
	}
}
