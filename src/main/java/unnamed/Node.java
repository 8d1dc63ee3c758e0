package unnamed;

import javax.microedition.lcdui.Graphics;

/*
	Base of the drawable game elements: a rectangular region with a position, a size
	and a visibility flag, plus the very basic methods to move it.
*/
public abstract class Node {

	// the width of this Node in pixels
	public int width;
	// the height of this Node in pixels
	public int height;
	// the coordinates of this Node's top-left corner when drawn within a Container
	public int x;
	public int y;
	// Container skips painting and updating when this is false
	public boolean visible;

	// derived classes use this method to draw themselves. All painting operations should be done using this method
	public abstract void paint(Graphics g) throws NullPointerException;

	// move the node relative to its current position
	public final void translate(int dx, int dy) {
		// Plain int addition wraps on overflow, so moving a node parked at Integer.MAX_VALUE wraps
		// it to negative coordinates.
		this.x += dx;
		this.y += dy;
	}

	// change the node's position to absolute coordinates by setting coordinates for its top-left corner
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
