package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/*
	GameCanvas

	Base of the game screen: input event queue, game loop and small helpers.
*/


public abstract class GameCanvas extends BaseCanvas implements Listener {
	// event queue
	public IntQueue input;

	// current requested rate; < 0 stops updates, 0 indicates no idle time
	public int fps;

	// target duration of one frame in milliseconds
	public int frameMillis;

	// termination flag
	public boolean quit;

	public abstract int handle(int event, int param1, int param2, Object sender);
	public abstract void update(long time);

	// initialization function that either the parent class or the derivative should override
	public void init() throws IOException {
	}

	// pack an event structure: | 8 bits: event | 12 bits: param1 | 12 bits: param2 |
	public final int packEvent(int event, int param1, int param2) {
		// E.g. event 1, param1 50, param2 0 packs to 0x3201; params are kept to 12 bits.
		return event & 255 | (param1 & 4095) << 8 | (param2 & 4095) << 20;
	}


	/*
		The frame time is 1000000 / rate; 0 gives no wait, and any negative number
		stops updates with a wait of 10 ms.
	*/
	public final void setFrameRate(int rate) {
		this.fps = rate;
		// The divisor is 1000000, so rate counts thousandths of a frame per second, e.g. 30000
		// gives 33 ms.
		this.frameMillis = rate < 0 ? 10 : (rate == 0 ? 0 : 1000000 / rate);
	}

	// pass on accumulated input events
	public final void pollInput() {
		int event;
		while (!this.quit && (event = this.input.pop()) != 0) {
			// Both params come back as signed 12-bit values, so negative key codes such as -6
			// survive; values above 2047 come back negative. A popped 0 means the queue is empty.
			this.handle(event & 255, event << 12 >> 20, event >> 20, this);
		}

	}

	public static final Random random = new Random(System.currentTimeMillis());


	// main game loop
	public final void gameLoop(Display display, int canvasWidth, int canvasHeight) throws IOException {
		this.input = new IntQueue(16);

		// initialize game-specific resources
		this.init();

		display.setCurrent(this);

		long frameStart = System.currentTimeMillis();

		long now;
		while (!this.quit) {
			this.pollInput();

			if (this.fps >= 0) {
				// update gets the scheduled start of this frame, not the current time.
				this.update(frameStart);
			}

			int wait;
			// Waits what is left of the frame after the update, clamped to 0..frameMillis, e.g. 33
			// ms frames with 10 ms spent wait 23. frameStart moves to the end of the wait, so an
			// overrun is not made up later.
			if ((wait = this.frameMillis - (int) ((now = System.currentTimeMillis()) - frameStart)) < 0) {
				wait = 0;
			} else if (wait > this.frameMillis) {
				wait = this.frameMillis;
			}

			frameStart = now + (long) wait;

			// Long waits sleep in 50 ms slices with input polled in between; input is also handled
			// while updates are stopped.
			while (wait > 50) {
				sleep(50);
				wait -= 50;
				this.pollInput();
			}

			sleep(wait);
		}

	}

	public final void keyPressed(int keyCode) {
		// push the key code into the event queue
		input.push(packEvent(1, keyCode, 0));
	}

	public final void keyReleased(int keyCode) {
		input.push(packEvent(2, keyCode, 0));
	}



	public final void pointerPressed(int x, int y) {
		this.input.push(packEvent(3, x, y));
	}

	public final void pointerDragged(int x, int y) {
		this.input.push(packEvent(5, x, y));
	}

	public final void pointerReleased(int x, int y) {
		this.input.push(packEvent(4, x, y));
	}

	public void hideNotify() {
	}

	public static final void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	// load an image; names without a leading slash are looked up in /res/
	public static final Image loadImage(String filename) {
		try {
			// Names with a leading slash are used as they are.
			if (filename.charAt(0) != '/') {
				filename = "/res/" + filename;
			}

			return Image.createImage(filename);
		} catch (IOException e) {
			System.out.println("Can't load image \"" + filename + "\"");
			return null;
		}
	}

	// find out whether plane areas defined by the given sets of coordinates and sizes overlap
	public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		// Edges that only touch do not overlap, e.g. a 10-wide rectangle at x 0 and one at x 10; a
		// zero size never overlaps.
		return x1 + width1 > x2 && x2 + width2 > x1 && y1 + height1 > y2 && y2 + height2 > y1;
	}

	// return the smaller integer
	public static final int min(int m, int n) {
		return m < n ? m : n;
	}

	// return the larger integer
	public static final int max(int m, int n) {
		return m > n ? m : n;
	}

	// get absolute integer value
	public static final int abs(int i) {
		// Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
		return i > 0 ? i : -i;
	}

	// return a random integer in the given range
	public static final int randomRange(int n1, int n2) {
		// Returns n1 up to n2 - 1, e.g. randomRange(3, 7) gives 3 to 6; the mask keeps the
		// dividend non-negative.
		return n1 == n2 ? n1 : n1 + (random.nextInt() & 2147483647) % (n2 - n1);
	}

	// key maps for custom key bindings
	public int[][] keyCodes;
	public int[] keyActions;

	// assign a new array of keycode arrays to this GameCanvas
	public final void setKeyMap(int[][] keyCodes, int[] keyActions) {
		this.keyCodes = keyCodes;
		this.keyActions = keyActions;
	}

	// find out whether the given keycode has equivalent actions mapped to it
	public final int mapKey(int keyCode) {
		if (this.keyCodes == null || this.keyActions == null) {
			return keyCode;
		}

		boolean tryWithGameAction = true; // flag used to check key code equivalencies

		int gameAction = this.getGameAction(keyCode);

		// try first with key code, then, for negative key codes, with the game action if it is valid
		while (true) {
			// go through each row in mapping
			for (int i = 0; i < keyCodes.length; i++) {
				int[] row = keyCodes[i];

				// find a match for the received keycode
				for (int j = 0; j < row.length; j++) {
					// 'proper' mappings are not zero and are equivalent to received value (keycode or game action)
					if (row[j] != 0 && row[j] == keyCode) {
						// Columns line up across rows: a match in column j of any row maps to
						// keyActions[j]. Zero entries are padding.
						return keyActions[j];
					}
				}
			}

			// Positive codes and a second failed pass return the code unchanged.
			if (!tryWithGameAction || keyCode > 0) {
				return keyCode;
			}

			tryWithGameAction = false;

			// at this point try with game action, if it's valid
			if (gameAction <= 0) {
				break;
			}

			keyCode = gameAction;
		}

		// at this point, neither the received keycode nor equivalent game action are mapped
		return keyCode;
	}
}

// EOF
