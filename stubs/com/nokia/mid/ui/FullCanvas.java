/*
 * Unlike Nokia's FullCanvas, defines no soft-key constants such as KEY_SOFTKEY1.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/*
	Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain MIDP 2.0
	Canvas that turns on full-screen mode, so the game runs on any MIDP 2.0 host.
*/
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
