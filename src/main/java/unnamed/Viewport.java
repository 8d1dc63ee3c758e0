package unnamed;

import javax.microedition.lcdui.Graphics;

// Camera rectangle that is kept within a bounding box
public final class Viewport extends Container {
	public int boundX, boundY, boundW, boundH;
	// per-step movement cap used by alignWithin (0 means no cap)
	public int maxStep;
	// extra offset applied by alignWithin for directional alignments
	public int padding;

	// Translate and clip the graphics to the viewport
	public final void paint(Graphics g) throws NullPointerException {
		// Translate is relative, so the current translation is subtracted first: translation (10,
		// 0) with x 100 moves by -110, ending at -100.
		g.translate(-this.x - g.getTranslateX(), -this.y - g.getTranslateY());
		g.setClip(this.x, this.y, this.width, this.height);
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.boundX = x;
		this.boundY = y;
		this.boundW = w;
		this.boundH = h;
		this.clampToBounds();
	}

	// Set viewport position relative to the center of a node
	public final void alignTo(Node node, int align) {
		this.alignWithin(node.x, node.y, node.width, node.height, align);
	}

	// Set viewport position relative to the center of a coordinate box
	public final void alignWithin(int x, int y, int w, int h, int align) {
		// Centres the box: viewport 240 wide, box 40 gives ox 100.
		int ox = this.width - w >> 1;
		int oy = this.height - h >> 1;
		switch (align) {
			case 4:
				ox += padding;
				break;
			case 8:
				ox -= padding;
				break;
			case 16:
				oy += padding;
				break;
			case 32:
				oy -= padding;
		}
		int nx = x - ox - this.x;
		int ny = y - oy - this.y;
		// Caps movement per call to maxStep in each axis so the camera glides.
		if (maxStep > 0) {
			nx = GameCanvas.max(-maxStep, GameCanvas.min(nx, maxStep));
			ny = GameCanvas.max(-maxStep, GameCanvas.min(ny, maxStep));
		}
		this.x += nx;
		this.y += ny;
		this.clampToBounds();
	}

	// Drag camera inside bounds
	public final void clampToBounds() {
		this.x = this.clampValue(this.x, this.width, this.boundX, this.boundW);
		this.y = this.clampValue(this.y, this.height, this.boundY, this.boundH);
	}

	// Clamp one dimension of viewport to specified range
	public final int clampValue(int cur, int lim, int min, int max) {
		// Viewport wider than bounds is centred: 240 in bounds 0..200 gives -20.
		if (lim > max) {
			return min - (lim - max >> 1);
		}
		lim += cur;
		max += min;
		if (cur < min) {
			return min;
		}
		// Otherwise the far edge is kept at min + max.
		if (lim > max) {
			return max - lim + cur;
		}
		return cur;
	}
}
