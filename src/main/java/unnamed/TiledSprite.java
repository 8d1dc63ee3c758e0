package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledSprite extends Node {
    public int columns;
    public int rows;
    public int frameWidth;
    public int frameHeight;
    // kind in the upper 16 bits (1: image, 2: sprite sheet frame), frame index in the lower 16 bits
    public int mode;
    public Image image;
    public SpriteSheet sprite;

    /** 
     * 
     * @param source : Image or SpriteSheet that is used to display data
     * @param columns : the number of columns in the entity
     * @param rows : the number of rows in the entity
     * @param index : the frame drawn from a SpriteSheet
	 */
	public TiledSprite(Object source, int columns, int rows, int index) {
        this.columns = columns;
        this.rows = rows;

        // Any other object leaves mode at 0, and paint then draws nothing.
        if (source instanceof Image) {
            mode = 0x10000;
            image = (Image) source;

            frameWidth = image.getWidth();
            frameHeight = image.getHeight();
            return;
		}
		if (source instanceof SpriteSheet) {

            mode = 0x20000;
            sprite = (SpriteSheet) source;

            // getFrame packs the width in bits 16 to 31 and the height in the low 16 bits.
            frameWidth = (int) (sprite.getFrame(index) >> 16 & 0xffff);
            frameHeight = (int) (sprite.getFrame(index) & 0xffff);
            mode |= index & 0xffff;
		}
	}

	public final void paint(Graphics g) throws NullPointerException {
        switch (mode >> 16) {
            case 0X02:
                int index = mode & 0xffff;
		// Tiles columns by rows copies edge to edge from x, y; zero columns or rows draw nothing.
		for(int i = 0; i < columns; i++)
			for(int j = 0; j < rows; j++)
                            sprite.drawFrame(g, index, x + (frameWidth*i), (y + frameHeight*j));
                break;

            case 0X01:
		for(int i = 0; i < columns; i++)
			for(int j = 0; j < rows; j++)
                            g.drawImage(image, x + (frameWidth*i), (y + frameHeight*j), Graphics.TOP | Graphics.LEFT);
                break;

            default:
                break;
		}
	}
}
