/*
 * MIDlet entry point that keeps its Display, game screen, splash and record store in static
 * fields. startApp starts a thread running run(), which shows the splash images to the end and
 * then enters the game screen's loop on that same thread. loadRecords and closeRecords share the
 * static record store.
 */
package mk1;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.GameScreen;
import unnamed.SplashCanvas;

public class MK1Midlet extends MIDlet implements Runnable {
	public static Display display;
	public static MK1Midlet instance;
	public static GameScreen game;
	public static SplashCanvas splash;
	public static RecordStore recordStore;

	public final void run() {
		if (game == null) {
			game = new GameScreen();
			splash = new SplashCanvas();
			display.setCurrent(splash);
			splash.run();

			try {
				game.gameLoop(display, 240, 320);
			} catch (Exception e) {
			}
		}
	}

	public final void startApp() {
		// Display is null only before the first start or after destroyApp, so resuming from pause
		// starts no second thread.
		if (display == null) {
			instance = this;
			display = Display.getDisplay(this);
			(new Thread(this)).start();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		game = null;
		this.notifyDestroyed();
		instance = null;
		display = null;
	}

	// opens the record store and reads the sound setting; a missing store is created with eight one-byte records
	public static final void loadRecords() {
		try {
			recordStore = RecordStore.openRecordStore("MK12", false);
			// The sound setting is the first byte of record 8; Resources plays and stops tracks
			// only while it is non-zero.
			GameScreen.soundOn = recordStore.getRecord(8)[0];
		} catch (RecordStoreNotFoundException e) {
			closeRecords();

			try {
				byte[] record = new byte[1];
				recordStore = RecordStore.openRecordStore("MK12", true);

				for (int i = 1; i <= 8; ++i) {
					recordStore.addRecord(record, 0, 1);
				}
			} catch (RecordStoreException ex) {
			}
		} catch (RecordStoreException e) {
		}

	}

	public static final void closeRecords() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}

			recordStore = null;
		}

	}
}
