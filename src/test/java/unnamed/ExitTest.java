/*
 * Selects the menu entry below index 4 and confirms it, then checks the MIDlet cleared its record
 * store and game and is no longer current.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitClosesTheRecordStoreAndEndsTheMidlet() throws Exception {
		Emulator.startToMenu();
		Emulator.set("unnamed.GameScreen", "menuIndex", new Integer(4));
		Emulator.tap(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertNull(Emulator.get("mk1.MK1Midlet", "recordStore"));
		assertNull(Emulator.get("mk1.MK1Midlet", "game"));
		assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
