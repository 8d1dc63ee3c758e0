/*
 * Tree of drawable nodes: a Container holds child Containers in a Vector kept in descending layer
 * order, and update and paint recurse through that tree. paint relies on this order to draw
 * higher-layer children behind the parent's own content. handle always returns 0 and does nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Container extends Node implements Listener {
	public Container() {
		this.visible = true;
	}

	// access to the layer number of this Container
	public int layer;
	public Listener listener;
	public Vector children;

	public final void setSize(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public final int handle(int event, int param1, int param2, Object sender) {
		return 0;
	}

	public final int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public final Container getChild(int index) {
		return children == null ? null : (Container) children.elementAt(index);
	}

	// children are kept sorted by descending layer; returns the insertion index
	public final int addChild(Container child) {
		if (this.children == null) {
			this.children = new Vector();
		}

		int childLayer = child.layer;

		int index;
		// Walks back from the end past children with a lower layer; an equal layer stops the walk,
		// so a new child goes after existing ones of its layer, e.g. layers [5,3,1] plus a new 3
		// give index 2 and [5,3,3,1].
		for (index = this.children.size() - 1; index >= 0 && childLayer > ((Container) this.children.elementAt(index)).layer; --index) {
		}

		this.children.insertElementAt(child, index + 1);
		return index + 1;
	}

	public final void removeChild(int index) {
		if (this.children == null) {
			return;
		}
		this.children.removeElementAt(index);
	}

	public void update(long time) {
		if (!this.visible) {
			return;
		}

		if (this.children != null) {
			// Count is read once before the loop, so the pass covers only the children present
			// when it starts.
			int count = this.children.size();

			for (int i = 0; i < count; ++i) {
				((Container) this.children.elementAt(i)).update(time);
			}
		}
	}

	public void paintContent(Graphics g) {
	}

	/*
	* Paints the children with a higher layer than this Container first, then this
	* Container's own content, then the remaining children. Throws NullPointerException
	* when g is null.
	*/
	public void paint(Graphics g) throws NullPointerException {
		if (!this.visible) {
			return;
		}

		if (g != null) {
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			g.translate(this.x, this.y);
			int i = 0;
			int count = 0;
			if (this.children != null) {
				count = this.children.size();
				while (i < count) {
					Container child;
					if ((child = (Container) this.children.elementAt(i)).layer <= this.layer) {
						break;
					}

					child.paint(g);
					++i;
				}
			}

			this.paintContent(g);

			while (i < count) {
				((Container) this.children.elementAt(i)).paint(g);
				++i;
			}

			// Restores the translation saved on entry, undoing this Container's offset and any
			// left by paintContent, such as the track offset Animation applies.
			g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
		} else {
			throw new NullPointerException();
		}
	}
}
