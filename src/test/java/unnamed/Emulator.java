/*
 * Runs the game's MIDlet in a headless MicroEmulator and gives the tests a small API over it: key
 * events go to the current display, and the game's static and instance fields are read and written
 * by reflection. Every key or wait ends in idle, which returns only once the host has passed on
 * its events and the game loop sits in its sleep with an empty input queue, so the next read sees
 * settled state. start must run first, as it fills midlet and loop; newGame fills player, which
 * place, exit and x need. Waits count game frames from frameCount, except pageWait, which counts
 * milliseconds.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
	Test helper: runs the game in MicroEmulator's headless host as a phone would (the MIDlet's
	classes loaded by the emulator's own class loader from target/classes, which also finds the
	tests' own resources in target/test-classes), sends key codes to the current canvas and reads
	the game's static state back through that class loader.
*/
final class Emulator {
	/**
	 * Negative codes for arrow, fire and soft keys; tests send digit, '*' and '#' keys as their
	 * char values instead.
	 */
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * The running game MIDlet, set by start; type loads the game's classes through its class
	 * loader.
	 */
	static MIDlet midlet;

	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// A 240 by 320 resizable device with both class directories; the loop then polls every 20
		// ms until the current MIDlet is the game's.
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "mk1.MK1Midlet"});
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("mk1.MK1Midlet")) {
			Thread.sleep(20);
		}
		// the thread startApp starts: the splash, then the game loop
		while (loop == null) {
			for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
				Thread thread = (Thread) i.next();
				// A thread is taken as the loop once its stack shows MK1Midlet.run.
				if (in(thread, "mk1.MK1Midlet", "run")) loop = thread;
			}
			Thread.sleep(5);
		}
	}

	/**
	 * Game loop thread found by start; idle and frames check it is alive and idle reads where it
	 * sleeps.
	 */
	static Thread loop;

	/**
	 * True when any frame of the thread's stack trace is the named class and method; the trace is
	 * a snapshot taken at the call.
	 */
	static boolean in(Thread thread, String cls, String method) {
		StackTraceElement[] stack = thread.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getClassName().equals(cls) && stack[i].getMethodName().equals(method)) return true;
		}
		return false;
	}

	// waits until the host has passed on every event sent so far, and the game loop, its input
	// queue empty, sleeps between two frames: all keys sent are handled and no update is running
	static void idle() throws Exception {
		// A Runnable queued with callSerially releases the latch, and await blocks until the
		// host's event thread has run it.
		final CountDownLatch passed = new CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				passed.countDown();
			}
		});
		passed.await();
		Object game = get("mk1.MK1Midlet", "game");
		// Before the game canvas exists, or without an input queue, idle returns right after the
		// latch.
		Object input = game == null ? null : game.getClass().getField("input").get(game);
		if (input == null) return;
		// size is not public, so it is read through getDeclaredField and setAccessible; the loop
		// polls every 5 ms and stops if the loop thread has died instead of hanging.
		Field size = input.getClass().getDeclaredField("size");
		size.setAccessible(true);
		while (loop.isAlive() && (size.getInt(input) > 0 || !in(loop, "unnamed.GameCanvas", "sleep"))) Thread.sleep(5);
	}

	// starts the game and waits for its menu
	static void startToMenu() throws Exception {
		start();
		await("unnamed.GameScreen", "state", 1);
	}

	static Class type(String name) throws Exception {
		// Loads through the MIDlet's class loader, so the statics read and written are those of
		// the running game.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	static Field field(String cls, String name) throws Exception {
		// getField finds only public fields, inherited ones included; setAccessible skips Java's
		// access checks on it.
		Field f = type(cls).getField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) throws Exception {
		// The null target means only static fields work here.
		return field(cls, name).get(null);
	}

	static int getInt(String cls, String name) throws Exception {
		// Going through Number lets any numeric field type read as int.
		return ((Number) get(cls, name)).intValue();
	}

	static int of(Object target, String name) throws Exception {
		// Public instance fields by name on the object's runtime class; getInt also widens byte,
		// short and char fields.
		return target.getClass().getField(name).getInt(target);
	}

	static void put(Object target, String name, int value) throws Exception {
		target.getClass().getField(name).setInt(target, value);
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	/**
	 * Invokes a public method found by name and parameter types; target is null for static methods
	 * such as closeRecords.
	 */
	static Object call(Object target, String cls, String name, Class[] types, Object[] args) throws Exception {
		Method m = type(cls).getMethod(name, types);
		return m.invoke(target, args);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Every key event is followed by idle, so when press returns the game has handled the key.
	 */
	static void press(int code) throws Exception {
		display().keyPressed(code);
		idle();
	}

	static void release(int code) throws Exception {
		display().keyReleased(code);
		idle();
	}

	/**
	 * A full press and release, each waited through; holding a key needs press, frames and release
	 * instead.
	 */
	static void tap(int code) throws Exception {
		press(code);
		release(code);
	}

	// the strings the game screen draws, one a line, read by painting it into a recording Graphics
	static String screen() throws Exception {
		final StringBuffer text = new StringBuffer();
		Object canvas = get("mk1.MK1Midlet", "game");
		// paint runs on the test thread with a Graphics whose drawString appends each string and a
		// newline.
		canvas.getClass().getMethod("paint", new Class[] {Graphics.class}).invoke(canvas, new Object[] {new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}

			// the rest draws nothing
			public void setColor(int rgb) {}
			public void setFont(Font font) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
			public void drawLine(int x1, int y1, int x2, int y2) {}
			public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
			public void drawImage(Image image, int x, int y, int anchor) {}
			public void setClip(int x, int y, int w, int h) {}
			public void clipRect(int x, int y, int w, int h) {}
			// The clip getters report the whole 240 by 320 screen whatever setClip was given.
			public int getClipX() { return 0; }
			public int getClipY() { return 0; }
			public int getClipWidth() { return 240; }
			public int getClipHeight() { return 320; }
		}});
		return text.toString();
	}

	// waits until n more game frames have been updated
	static void frames(int n) throws Exception {
		// Counts from the frameCount seen now, so frames(120) from 500 waits until 620.
		int end = getInt("unnamed.GameScreen", "frameCount") + n;
		while (getInt("unnamed.GameScreen", "frameCount") < end) {
			// Fails at once if the loop thread is gone or any page or panel is open, so tests
			// close overlays with turnPage or menu before calling it.
			if (!loop.isAlive()) throw new AssertionError("the game loop stopped");
			if (getInt("unnamed.GameScreen", "overlayState") != 0) throw new AssertionError("a panel holds the game");
			Thread.sleep(10);
		}
		idle();
	}

	// waits until a static int field holds the value, failing when 300 game frames pass without it
	static void await(String cls, String name, int value) throws Exception {
		// The limit is counted in game frames, so it applies only while frameCount advances.
		int end = getInt("unnamed.GameScreen", "frameCount") + 300;
		while (getInt(cls, name) != value) {
			if (getInt("unnamed.GameScreen", "frameCount") > end) {
				throw new AssertionError(cls + "." + name + " is " + getInt(cls, name) + ", not " + value);
			}
			Thread.sleep(10);
		}
		idle();
	}

	// game helpers
	static final String GAME = "unnamed.GameScreen", PLAYER = "unnamed.Player2";
	/**
	 * The current player instance, fetched by newGame; its fields go through of and put, while
	 * hero reads the player class's statics.
	 */
	static Object player;

	static int game(String name) throws Exception {
		return getInt(GAME, name);
	}

	static int hero(String name) throws Exception {
		return getInt(PLAYER, name);
	}

	// closes any panel or page, then goes to the menu
	static void menu() throws Exception {
		while (game("state") == 5 || game("state") == 6) tap('7');
		// Overlay values above 2 are pages that ignore keys for a second, so that second is waited
		// out before the right soft key closes them.
		if (game("overlayState") > 2) pageWait();
		while (game("overlayState") > 0) tap(SOFT_RIGHT);
		if (game("state") == 2) tap(SOFT_LEFT);
	}

	// waits out the second in which a page that has just opened ignores keys
	static void pageWait() throws Exception {
		// pauseTime is compared with System.currentTimeMillis, so the loop ends once more than
		// 1000 ms have passed since it.
		long opened = ((Long) get(GAME, "pauseTime")).longValue();
		while (System.currentTimeMillis() <= opened + 1000) Thread.sleep(10);
	}

	static void newGame() throws Exception {
		menu();
		await(GAME, "state", 1);
		set(GAME, "menuIndex", new Integer(1));
		// menuIndex is set directly to 1 and fire chooses it; player is read only after state 2
		// and replaces any player from an earlier game.
		tap(FIRE);
		await(GAME, "state", 2);
		player = get(GAME, "player");
	}

	// puts the player at x, y and lets three frames pass, or fewer when a panel opens
	static void place(int x, int y) throws Exception {
		put(player, "x", x);
		put(player, "y", y);
		// Counts frames by hand instead of calling frames(3), because frames fails when a panel
		// opens and here an opening panel just ends the wait.
		int end = game("frameCount") + 3;
		while (game("frameCount") < end && game("overlayState") == 0) Thread.sleep(10);
		idle();
	}

	/**
	 * Holds key for the given frames, then lets 2 more frames pass after the release.
	 */
	static void walk(int key, int frames) throws Exception {
		press(key);
		frames(frames);
		release(key);
		frames(2);
	}

	static Object child(String layer, int index) throws Exception {
		// children is a public Vector on the static layer object named layer; elementAt throws
		// when index is out of range.
		return ((Vector) get(GAME, layer).getClass().getField("children").get(get(GAME, layer))).elementAt(index);
	}

	static int children(String layer) throws Exception {
		Vector children = (Vector) get(GAME, layer).getClass().getField("children").get(get(GAME, layer));
		// A layer whose Vector is still null counts as empty.
		return children == null ? 0 : children.size();
	}

	// steps into the exit blocker at x, y and waits for the stage it leads to
	static void exit(int x, int y, int stage) throws Exception {
		place(x, y);
		await(GAME, "stageIndex", stage);
		await(GAME, "state", 2);
		// The player is placed again at its own position on arrival, which runs three more frames
		// in the new stage.
		place(x(), player.getClass().getField("y").getInt(player));
	}

	static int x() throws Exception {
		return player.getClass().getField("x").getInt(player);
	}

	static void toStage1() throws Exception {
		exit(455, 259, 1);
	}

	// a new game taken to level 2, 3 or 4 through the exits
	static void toLevel(int level) throws Exception {
		// After stage 1 and two exits to stage 0, the exit at 460, 259 repeats until levelIndex
		// reaches level; a level already reached takes no more exits.
		newGame();
		toStage1();
		exit(700, 259, 0);
		exit(210, 34, 0);
		while (game("levelIndex") < level) exit(460, 259, 0);
	}

	// walks the camera near x, so that the enemies there spawn
	static void approach(int x) throws Exception {
		place(x, 259);
		frames(25);
	}

	// the live enemy of the given type
	static Object enemy(int type) throws Exception {
		// Returns the first enemies child whose index equals type, or null when none matches,
		// which makes a following of call throw.
		for (int i = 0; i < children("enemies"); i++) {
			Object enemy = child("enemies", i);
			if (of(enemy, "index") == type) return enemy;
		}
		return null;
	}
}
