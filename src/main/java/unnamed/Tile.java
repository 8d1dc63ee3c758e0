package unnamed;

import javax.microedition.lcdui.Graphics;

/*
	Tiles are the map building blocks, laid out in a tiled area.

	This implementation supports both tiles drawn straight from a spritesheet and algorithmically
	drawn tiles (filled rectangles in a fixed color).
*/


public final class Tile extends Node {
	// this tile's frame index in the spritesheet, if applicable
	public int index;

	// this tile's spritesheet, if applicable
	public SpriteSheet sheet;

	// fixed colors to draw tiles with, if not using spritesheet frames
	public static final int[] colors = {0x2D7BD8, 0x3CC6F0, 0};

	/**
	 * A non-negative index is a frame of sheet; a negative one selects a fill color, so sheet may
	 * be null then.
	 */
	public Tile(int index, SpriteSheet sheet, int width, int height) {
		this.index = index;
		this.sheet = sheet;
		this.width = width;
		this.height = height;
	}

	public final void paint(Graphics g) {
		if (this.index >= 0) {
			this.sheet.drawFrame(g, this.index, this.x, this.y);
		}
		else {
			// -1 picks colors[0] and -3 picks colors[2]; anything below -3 is outside the table.
			g.setColor(colors[-this.index - 1]);
			g.fillRect(this.x, this.y, this.width, this.height);
		}
	}
}// end class
