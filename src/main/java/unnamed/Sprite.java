/*
 * Container that draws frames[0] as its content; drawObject dispatches on the object's type, so a
 * frame can be a SpriteSheet, an Image, a Node or an array mixing these.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Container {
	public Object[] frames;

	public final void setFrame(Object image) {
		this.frames = new Object[1];
		this.frames[0] = image;
	}

	// draws a spritesheet frame, an image, a node or, recursively, an array of those
	public final void drawObject(Graphics g, Object object, int index) {
		if (object instanceof SpriteSheet) {
			((SpriteSheet) object).drawFrame(g, index, 0, 0);
		} else if (object instanceof Image) {
			g.drawImage((Image) object, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else if (object instanceof Node) {
			((Node) object).paint(g);
		} else if (object instanceof Object[]) {
			Object[] objects = (Object[]) object;
			// Each element is drawn with the same index at the same origin, so array entries
			// stack.
			for (int i = 0; i < objects.length; ++i) {
				this.drawObject(g, objects[i], index);
			}
		}

	}

	public void paintContent(Graphics g) throws NullPointerException {
		if (this.frames != null) {
			this.drawObject(g, this.frames[0], 0);
		}
	}
}
