/*
 * Splash screen that runs on the caller's thread, loading /l/0.png to /l/3.png in turn and showing
 * each for about nine 100 ms pauses. A key press, pointer press or hideNotify sets ticks past the
 * limit, so the current image's wait ends after its next pause.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable {
	public Image splash;
	public int imageIndex = 0;
	public int ticks = 0;

	public static final void pause(int millis) {
		try {
			Thread.sleep(millis);
		}
		catch (Exception e) {
		}
	}

	public final void run() {
		do {
			try {
				this.splash = Image.createImage("/l/" + this.imageIndex++ + ".png");
			}
			catch (Exception e) {
			}

			if (this.splash != null) {
				this.repaint();
				this.serviceRepaints();
				// Reset only when an image loaded, so a missing image is passed over after a
				// single pause.
				this.ticks = 0;
			}

			do {
				pause(100);
			}
			while (++this.ticks <= 8);

			this.splash = null;
		}
		while (this.imageIndex < 4);

	}

	public final void paint(Graphics g) {
		if (splash!=null) {
			g.setColor(0);
			g.fillRect(0, 0, 1000, 1000);
			g.drawImage(splash, this.getWidth() / 2, (this.getHeight() - splash.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public final void keyPressed(int keyCode) {
		hideNotify();
	}

	public final void pointerPressed(int x, int y) {
		hideNotify();
	}

	// skips the rest of the current splash image
	public final void hideNotify() {
		ticks = 100;
	}
}
