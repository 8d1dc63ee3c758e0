package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
	SpriteSheet
	spritesheets can be created by either:

	a) supplying them with a single image and data about dimensions and count of the frames
	b) by supplying the image, source data and the frame indices

	NOTE: the parameters are indices and not array indices, i.e., the numbers don't have to be
	multiples of four!
 */


public final class SpriteSheet {
	/**
	 * Frame geometry, four shorts per frame: x, y, width, height within the image.
	 */
	public Image image;
	public short[] frames;

	/*
		create a spritesheet from a strip of images, assuming a regular sprite size
		frame count is obtained automatically from image size, dimensions of each frame
		are given as parameters
	 */


	public SpriteSheet(Image source, int frameWidth, int frameHeight) {
		this.image = source;
		// Integer division drops partial frames, e.g. a 100x40 image with 32x16 frames gives 3
		// columns and 2 rows, so 6 frames.
		int rows = source.getHeight() / frameHeight;
		int columns = source.getWidth() / frameWidth;
		int count = rows * columns;
		this.frames = new short[count << 2];
		int frameX = 0;
		int frameY = 0;
		int imageWidth = source.getWidth();
		int pos = 0;

		for (int n = 0; n < count; ++n) {
			this.frames[pos] = (short) frameX;
			this.frames[pos + 1] = (short) frameY;
			this.frames[pos + 2] = (short) frameWidth;
			this.frames[pos + 3] = (short) frameHeight;
			frameX += frameWidth;
			// Wraps to the next row as soon as another frame would not fit in the image width.
			if (frameX + frameWidth > imageWidth) {
				frameX = 0;
				frameY += frameHeight;
			}

			pos += 4;
		}

	}

	public SpriteSheet(Image source, short[] data, int first, int count) {
		this.image = source;
		// first and count are frame numbers, turned into short offsets; a negative count takes
		// data.length shorts.
		first <<= 2;
		int length;
		if (count < 0) {
			length = data.length;
		} else {
			length = count << 2;
		}

		this.frames = new short[length];
		System.arraycopy(data, first, this.frames, 0, length);
	}

	public final long getFrame(int index) {
		index <<= 2;
		// Packs x, y, width and height into 16-bit fields from high to low, e.g. 1, 2, 3, 4 gives
		// 0x0001000200030004.
		return (long) this.frames[index] << 48 | (long) this.frames[index + 1] << 32 & 281470681743360L | (long) this.frames[index + 2] << 16 & -65536L | (long) this.frames[index + 3] & 65535L;
	}

	public final void drawFrame(Graphics g, int index, int x, int y) {
		// Intersects the clip with the frame rectangle and shifts the image so the frame's corner
		// lands on x, y, then restores the caller's clip.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		index <<= 2;
		g.clipRect(x, y, this.frames[index + 2], this.frames[index + 3]);
		g.drawImage(this.image, x - this.frames[index], y - this.frames[index + 1], Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Replaces the clip rather than narrowing it and leaves it set; the caller must restore its
	 * own clip.
	 */
	public final void drawFrameClipped(Graphics g, int index, int x, int y) {
		index <<= 2;
		g.setClip(x, y, this.frames[index + 2], this.frames[index + 3]);
		g.drawImage(this.image, x - this.frames[index], y - this.frames[index + 1], Graphics.TOP | Graphics.LEFT);
	}
}
