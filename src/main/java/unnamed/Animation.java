package unnamed;

import javax.microedition.lcdui.Graphics;

public class Animation extends Sprite {

	// sequence data, structure is indefinite: int[sequence count][data bytes in sequence]
	public int[][] sequences;

	// index of the currently active sequence
	public int sequenceIndex;

	// should this sequence be looped?
	public boolean loop;

	// position within currently active animation track (frames and timing)
	public int trackPos;

	// animation track within currently active sequence
	public int[] track;

	// offset from previous frame, for timing purposes
	public int offset;

	// playback step; its sign selects where reset() starts in the track
	public int direction;

	// has the animation run to completion? finished tracks do not advance. The animation needs to be started over to be seen again.
	public boolean finished;

	// stopped animations do not advance, but unlike finished animations, they can be started by toggling the stopped flag
	public boolean stopped;

	// steps in the X direction per update
	public int velocityX;

	// steps in the Y direction per update
	public int velocityY;

	// define the sequences that this animation contains
	public final void setSequences(int[][] sequences) {
		this.sequences = sequences;
		this.play(0, false);
	}

	// set a sequence as the current animation track
	public final void play(int index, boolean loop) {
		if (this.sequences == null) {
			return;
		}

		this.direction = 1;
		this.sequenceIndex = index;
		this.loop = loop;
		this.track = this.sequences[index];

		// get the frame steps from the first entry of the track
		this.velocityX = (short) (this.track[0] & 0xFFFF);
		// Both steps are signed 16-bit, e.g. track[0] = 0xFFFF0002 gives velocityX 2 and velocityY -1.
		this.velocityY = (short) ((this.track[0] >> 16) & 0xFFFF);

		// reset within the animation track
		this.reset();
	}

	// fire an animation event (animation completed)
	public final void fireEvent(int index) {
		if (this.listener != null) {
			listener.handle(9, index, 0, this);
		}
	}

	// update the Animation at predefined rate
	public void update(long time) {
		if (this.stopped) {
			return;
		}

		super.update(time);

		if (!this.finished && this.track != null) {
			// The step size is the magnitude of direction; a false result means the last entry's
			// time ran out.
			if (!this.advance(direction)) {
				if (!this.loop) {
					this.finished = true;
					this.fireEvent(this.sequenceIndex);

					return;
				}

				this.reset();
			}

			// apply frame steps to the animation's position
			this.translate(this.velocityX, this.velocityY);
		}
	}

	// move up/down in current sequence and trigger the corresponding actions
	public final boolean advance(int n) {
		// Track layout: track[0] holds the steps, then pairs of a frame word (duration in bits
		// 0-11, sheet frame in 12-19, draw index in 20-29) and an offset word. offset carries
		// over, e.g. duration 3, offset 2, step 2 moves to the next pair with offset 1.
		if (n < 0) {
			n = -n;
		}

		this.offset += n;
		int duration = this.track[this.trackPos] & 4095;

		while (this.offset < 0 || this.offset >= duration) {
			if (n >= 0) {
				// The last pair starts at length - 2; it stays current when its time runs out.
				if (this.trackPos >= this.track.length - 2) {
					return false;
				}

				this.trackPos += 2;
				this.offset -= duration;
				duration = this.track[this.trackPos] & 4095;
			}
			else {
				if (this.trackPos <= 1) {
					return false;
				}

				this.trackPos -= 2;
				duration = this.track[this.trackPos] & 4095;
				this.offset += duration;
			}
		}

		return true;
	}

	// reset position in currently active track
	public final void reset() {
		this.offset = 0;
		this.finished = false;
		if (this.direction >= 0) {
			this.trackPos = 1;
		}
		else {
			// A negative direction starts at the last pair instead of the first at index 1.
			this.trackPos = this.track.length - 2;
		}
	}

	// draw the current frame, shifted by the offset packed into the track
	public void paintContent(Graphics g) throws NullPointerException {
		if (frames != null) {
			int frameData = 0;
			int offsetData = 0;

			if (track != null) {
				frameData = track[trackPos];
				offsetData = track[trackPos + 1];

				// Sign-extends two 12-bit fields, e.g. 0x001FFF gives x -1 and y 1. Children
				// painted after the content inherit this shift; Container.paint undoes it at the
				// end.
				g.translate(offsetData << 20 >> 20, offsetData << 8 >> 20);

			}

			int frameIndex;
			// Sheet frame 255 draws nothing for that entry; without a track, frames[0] is drawn
			// with index 0.
			if ((frameIndex = frameData >> 12 & 255) != 255) {
				// 1023 == 1111111111
				this.drawObject(g, this.frames[frameIndex], frameData >> 20 & 1023);
			}
		}
	}
}// end class
