package unnamed;

/**
 * Enemy driven by a per-type parameter row, a per-level movement script and a sprite sheet
 * selected by params[3].
 */
public final class Enemy extends Animation {

	public int tick;
	public int nextActionTick;

	public int state;

	public int bodyWidth;
	public int bodyHeight;

	public int index;
	public int level;

	public int actionIndex;
	public int[] actions;

	public int[] params = new int[14];

	public boolean airborne;

	// per sprite sheet: hitbox x, y, w, h, then the hitbox used while shooting
	public static final int[] hitboxOffsets = {
		1, 10, 23, 16, -10, 2, 45, 24,
		8, 15, 16, 24, 8, 15, 16, 24,
		2, 1, 29, 15, 2, 1, 29, 15,
		2, 10, 24, 25, 2, 10, 24, 25,
		2, 4, 30, 34, -10, 4, 54, 34,
		1, 1, 15, 13, 1, 1, 15, 13,
		0, 0, 10, 10, 0, 0, 10, 10,
		3, 0, 11, 2, 3, 0, 11, 2,
		1, 0, 14, 16, 1, 0, 14, 16
	};

	// 14 ints per enemy type
	public static int[] presets;

	// per sprite sheet: animation index for each group, one entry per facing
	public static final int[][] groupAnimations = {
		{0, 1, 2, 2},
		{0, 1, 2, 3},
		{0, 1},
		{0, 1, 2, 3, 4, 5},
		{0, 1, 2, 3, 4, 5},
		{0, 1},
		{0, 0, 1, 1, 2, 2},
		{0, 1},
		{0, 0, 1, 1}
	};

	// movement scripts, 4 ints per step: duration, dx, dy, animation << 8 | next step
	public static int[][] scripts;

	// frame rectangles: x, y, w, h
	public static final short[] frameRects = {
		0, 0, 25, 26,
		25, 0, 25, 26,
		50, 0, 25, 26,
		75, 0, 25, 26,
		100, 0, 45, 26,
		0, 0, 28, 35,
		28, 0, 28, 35,
		56, 0, 30, 35,
		86, 0, 30, 35,
		116, 0, 30, 35,
		0, 35, 28, 35,
		28, 35, 28, 35,
		56, 35, 30, 35,
		86, 35, 30, 35,
		116, 35, 30, 35,
		0, 0, 32, 39,
		32, 0, 32, 39,
		2, 39, 28, 28,
		34, 39, 28, 28,
		0, 0, 34, 38,
		34, 0, 34, 38,
		68, 0, 45, 38,
		0, 38, 34, 38,
		34, 38, 34, 38,
		68, 38, 45, 38
	};

	public static final SpriteSheet[] sprites = {
		new SpriteSheet(GameCanvas.loadImage("cw.png"), frameRects, 0, 5),
		new SpriteSheet(GameCanvas.loadImage("s.png"), frameRects, 15, 4),
		new SpriteSheet(GameCanvas.loadImage("f.png"), 33, 16),
		new SpriteSheet(GameCanvas.loadImage("k.png"), frameRects, 5, 10),
		new SpriteSheet(GameCanvas.loadImage("y.png"), frameRects, 19, 6),
		new SpriteSheet(GameCanvas.loadImage("ee.png"), 17, 15),
		new SpriteSheet(GameCanvas.loadImage("b0.png"), 10, 10),
		new SpriteSheet(GameCanvas.loadImage("a.png"), 17, 5),
		new SpriteSheet(GameCanvas.loadImage("b.png"), 16, 16)
	};

	// animation sequences per sprite sheet
	public static final int[][][] animations = {
		{
			{65534, 2097153, 0, 3145729, 0},
			{2, 1, 0, 1048577, 0},
			{0, 4194305, 4086}
		},
		{
			{0, 1048577, 0},
			{0, 1, 0},
			{65528, 2097153, 45059, 3145729, 45059},
			{8, 3145729, 45058, 2097153, 45058}
		},
		{
			{0, 2097153, 0, 3145729, 0},
			{0, 1, 0, 1048577, 0}
		},
		{
			{0, 1048577, 0},
			{0, 6291457, 0},
			{0, 2097155, 4094, 3145732, 4094, 4194306, 4094},
			{0, 7340035, 0, 8388612, 0, 9437186, 0},
			{65533, 2, 0, 1048578, 0},
			{3, 5242882, 0, 6291458, 0}
		},
		{
			{0, 4194305, 0},
			{0, 1048577, 0},
			{65533, 3145730, 0, 4194306, 0},
			{3, 2, 0, 1048578, 0},
			{0, 3145730, 0, 5242881, 4084},
			{0, 2, 0, 2097153, 0}
		},
		{
			{0, 2097153, 0, 3145729, 0},
			{0, 1, 0, 1048577, 0}
		},
		{
			{0, 1, 0},
			{0, 1048577, 0},
			{0, 2097153, 0}
		},
		{
			{0, 1, 0},
			{0, 1048577, 0}
		},
		{
			{0, 1, 0},
			{0, 1048577, 0}
		}
	};


	public Enemy(int id, int x, int y, int level) {
		index = id;
        // Each instance works on its own copy of the 14 preset ints, so damage to params[5] never
        // touches presets.
        System.arraycopy(presets, id * 14, params, 0, 14);

        this.level = level;
		setPosition(x, y);
		setFrame(sprites[params[3]]);
		setSequences(animations[params[3]]);

        int offset = params[3] << 3;
		// The hitbox is centred in the frame, so the width is twice the x offset plus the hitbox
		// width: sheet 0 gives 2 * 1 + 23 = 25 and 10 + 16 = 26, the 25x26 frame size.
		bodyWidth = (hitboxOffsets[offset] << 1) + hitboxOffsets[offset + 2];
		bodyHeight = hitboxOffsets[offset + 1] + hitboxOffsets[offset + 3];
        setSize(bodyWidth, bodyHeight);
        // state starts at 0, so this always runs case 1 and loads the script before the first
        // updateAnimation.
        setState(1, 0);

        updateAnimation();
	}

	public final void loadScript(int param) {
		actions = buildScript(param);

		// restart the script; the next update runs its first step at once
        actionIndex = 0;
        nextActionTick = tick - 1;
	}

	/**
	 * Returns a copy of the level's script for one facing; durations and dy are kept unchanged, dx
	 * is negated and the packed fourth entry is remapped when sequence is not 0.
	 */
	public final int[] buildScript(int sequence) {
        int[] anims = new int[scripts[level].length];
		System.arraycopy(scripts[level], 0, anims, 0, scripts[level].length);

		for (int i = 0; i < anims.length; i++) {
			if ((i & 1) == 1) {
                int frame = anims[i];
				// Byte 1 picks the entry within the animation group and is swapped between 0 and 1
				// when sequence is not 0.
				int entry = (anims[i] >> 8) & 0xff;

                anims[i] = (i % 4) == 1
					// horizontal speed, mirrored for the other facing
                    ? (sequence != 0 ? -frame : frame)

					// animation group mapped to the animation for the current facing, next step kept in the low byte
                    : ((groupAnimations[params[3]][((((frame >> 16) & 0xff) << 1) + (sequence == 0 ? entry : (entry == 0 ? 1 : 0)))] << 8) | (frame & 0xff));
			}
		}
		return anims;
    }


	public final void setState(int next, int variant) {

		// Asking for the current state again does nothing, so timers are not reset.
		if (next != state) {

			state = next;

			switch (state) {
				case 1:	// follow the movement script
					visible = true;
					stopped = false;
					// Script for sequence 0 when the centre is right of Player2.centerX, sequence
					// 1 otherwise.
					loadScript(x + (bodyWidth >> 1) > Player2.centerX ? 0 : 1);
				return;

				case 2:	// chase the player
					nextActionTick = tick + 1;
				return;

				case 3:	// shooting
					// params[7]: low byte is the shooting duration, byte 1 the animation group,
					// byte 2 the flag passed to play.
					nextActionTick = tick + (params[7] & 0xff) + 1;
					play(groupAnimations[params[3]][((((params[7] >> 8) & 0xff) << 1) + (x + (bodyWidth >> 1) > Player2.centerX ? 0 : 1))], ((params[7] >> 16) & 0xff) == 0);
				return;

				case 5:	// removed
					setPosition(Integer.MAX_VALUE, Integer.MAX_VALUE);
					stopped = true;
					// Restores params, including params[5], so a reused instance starts from the
					// preset again.
					System.arraycopy(presets, index * 14, params, 0, 14);
				return;

				case 6: {	// hit, 'variant' is the damage taken
					// Stays hit for two updates; index 13 leaves on the next update because the
					// deadline is already past.
					nextActionTick = tick + (index != 13 ? 2 : -1);
					int direction = Player2.centerX > x - velocityX ? -1 : 1;
					params[5] -= variant;
					// A fatal hit knocks harder and upwards; otherwise only types with params[1]
					// == 0 are pushed sideways.
					if (params[5] <= 0) {
						velocityX = direction * 15;
						velocityY = -5;
						return;
					}
					if (params[1] == 0) {
						velocityX = direction * 8;
					}
					velocityY = 0;
					return;
				}

				case 7:	// destroyed
					nextActionTick = tick + 1;
					visible = false;

					if (variant == 0) {
						int sx = x + (bodyWidth >> 1), sy = y + (bodyHeight >> 1);
						GameScreen.addEffect(sx, sy, 0);

						// 40% chance of a drop while the player's energy is below half
						int roll;
						if (Player2.energy < Player2.maxEnergy >> 1 && (roll = GameCanvas.randomRange(0, 9)) < 4)
							GameScreen.addPickup((roll & 1) + 10, sx, sy);
					}
					velocityY = 0;
					velocityX = 0;
				break;

				default:
				break;
			}
		}
	}


	public final void updateAnimation() {

		if (tick >= nextActionTick) {

			// The step's first entry is the number of ticks until the next step.
			nextActionTick = tick + actions[actionIndex];

			play((actions[actionIndex + 3] >> 8) & 0xff, true);
			velocityX = actions[actionIndex + 1];
			velocityY = actions[actionIndex + 2];

			// low byte of the fourth entry is the 1-based next step, 0 moves on to the following one
			int next;
			if ((next = actions[actionIndex + 3] & 0xff) == 0)
				actionIndex += 4;
			else actionIndex = (next - 1) * 4;

			// loop back to the first step of the script
			if (actionIndex >= actions.length)
				actionIndex = 0;

		}
		int collision;
		// Range checks run on every update in state 1, not only when a step starts.
		if ((collision = findHit()) != 0) {
			setState(collision, 0);
		}
	}

	// returns the state to switch to when the player is within range, 0 otherwise
	public final int findHit() {
		int cx = x + (bodyWidth >> 1), cy = y + (bodyHeight >> 1);

		if (params[6] > 0) {
			// params[6] packs the shooting range as x in the high half and y in the low half; zero
			// or a negative value disables shooting.
			int rangeX = (params[6] >> 16) & 0xffff;
			int rangeY = params[6] & 0xffff;
			if (GameCanvas.abs(cx - Player2.centerX) < rangeX && GameCanvas.abs(cy - Player2.centerY) < rangeY)
				return 3;
		}

		// params[11] packs the chase range the other way round: x in the low half, y in the high
		// half; shooting wins when both apply.
		if (params[11] != 0 && GameCanvas.abs(cx - Player2.centerX) < (params[11] & 0xffff) && GameCanvas.abs(cy - Player2.centerY) < ((params[11] >> 16) & 0xffff))
			return 2;

		return 0;
	}

	public final void update(long value) {
		if (!stopped) {

			++tick;

			if (airborne) {
				velocityY += 4;
				// Gravity adds 4 per update up to a fall speed of 14.
				if (velocityY > 14) velocityY = 14;
			}

			switch (state) {
				case 1:
					updateAnimation();
				break;

				case 2:
					if (tick > nextActionTick) {
						nextActionTick = tick + GameCanvas.randomRange(15, 20);
						play(groupAnimations[params[3]][(params[12] << 1) + (x > Player2.centerX ? 0 : 1)], true);
						// The whole difference is shifted, so the speed is an eighth of the
						// distance: 80 px gives 10, and -5 rounds down to -1.
						velocityX = Player2.centerX - (x + (bodyWidth >> 1)) >> 3;
						velocityY = Player2.centerY - (y + (bodyHeight >> 1)) >> 3;
					}
				break;

				case 3:
					tryFire();
				break;

				case 6:
					if (tick > nextActionTick) {
						setState((params[5] <= 0 ? 7 : 1), 0);
					}
				break;

				case 7:
					if (tick > nextActionTick) {
						setState(5, 0);
					}
				break;

				default:
				break;
			}

			super.update(value);

			if (params[2] == 1) {
				resolveTerrain();
			}
		}
	}

	public final void tryFire() {
		if (tick > nextActionTick) {
			setState(1, 0);
			return;
		}
		// Fires once, (params[8] & 0xff) + 1 ticks into shooting: with a duration of 20 and a low
		// byte of 5, the deadline is start + 21 and the shot comes at start + 6.
		if (params[8] != 0 && tick == nextActionTick - ((params[7] & 0xff) - (params[8] & 0xff))) {
			int i = x + (bodyWidth >> 1) > Player2.centerX ? 1 : 0;
			// facing left uses the signed second byte as offset, facing right the low byte
			GameScreen.addMarker((params[8] >> 16) & 0xff, (params[8] >> 8) & 0xff, x + (i != 0 ? params[9] << 16 >> 24 : params[9] & 0xff), y + (i != 0 ? params[10] << 16 >> 24 : params[10] & 0xff), 0);
		}
	}


	public final void resolveTerrain() {
		int tag = -1;
		// Shooting uses the second hitbox of the sheet, 4 ints further on.
		int paramsOffset = (params[3] << 3) + (state == 3 ? 4 : 0);
		boolean landed = false;
		int from, to;

		// only blockers overlapping this range along the scroll axis are checked
		if (GameScreen.orientation == 0) {
			from = x - 10;
			to = x + bodyWidth + 10;
		} else {
			from = y - 20;
			to = y + bodyHeight + 20;
		}

		// blockers holds 5 ints each: x, y, w, h and a flags int whose low byte >> 3 is the type;
		// orientation 0 or 1 picks the x or y pair.
		for (int i = 0; i < GameScreen.blockers.length; i += 5) {
			int start;
			int end = (start = GameScreen.blockers[i + GameScreen.orientation]) + GameScreen.blockers[i + 2 + GameScreen.orientation];
			int type = (GameScreen.blockers[i + 4] & 0xff) >> 3;

			// Blockers are taken as sorted by start along the scroll axis; the first one starting
			// past the range ends the scan.
			if (end > from && to > start) {
				if (type == 0) {	// solid block
					switch (tag = GameScreen.collisionSide(velocityX, velocityY, x + hitboxOffsets[paramsOffset], y + hitboxOffsets[1 + paramsOffset], hitboxOffsets[2 + paramsOffset], hitboxOffsets[3 + paramsOffset], GameScreen.blockers[i], GameScreen.blockers[i + 1], GameScreen.blockers[i + 2], GameScreen.blockers[i + 3])) {
						case 0: {	// landed on top
							y = GameScreen.blockers[i + 1] - bodyHeight;
							velocityY = 0;
							airborne = false;

							// push out of a block still overlapping sideways
							int collision;
							if ((collision = GameScreen.findBlocker(x + hitboxOffsets[paramsOffset], y + hitboxOffsets[1 + paramsOffset], hitboxOffsets[2 + paramsOffset], hitboxOffsets[3 + paramsOffset], 0)) != -1) {
								int left;
								int right = (left = GameScreen.blockers[collision]) + GameScreen.blockers[collision + 2];
								int boxRight = x + hitboxOffsets[paramsOffset] + hitboxOffsets[2 + paramsOffset];
								int boxLeft = x + hitboxOffsets[paramsOffset];
								// Pushes out towards the nearer edge, 1 px clear of it.
								if (GameCanvas.abs(boxRight - left) < GameCanvas.abs(boxLeft - right)) {
									translate(left - boxRight - 1, 0);
									break;
								}
								translate(right - boxLeft + 1, 0);
							}
							break;
						}

						case 1:	// ceiling
							y -= velocityY;
						break;

						case 2:
						case 3:	// side walls
							x -= velocityX;
							if (state == 3) {
								velocityX = -velocityX;
								break;
							}
							if (state == 1) {
								// Restarts the script, tag 2 giving sequence 0 and tag 3 sequence
								// 1.
								loadScript(tag - 2);
							}
						break;

						default:
						break;
					}
					// Landing on a solid block ends the scan.
					if (tag == 0) break;
				} else if (type == 1 || type == 4) {
					boolean overlaps = GameCanvas.rectsOverlap(x + hitboxOffsets[paramsOffset], y + hitboxOffsets[1 + paramsOffset], hitboxOffsets[2 + paramsOffset], hitboxOffsets[3 + paramsOffset], GameScreen.blockers[i], GameScreen.blockers[i + 1], GameScreen.blockers[i + 2], GameScreen.blockers[i + 3]);
					if (type == 1) {
						// platform: only stops downward movement from above
						if (velocityY > 0 && overlaps) {
							int top = GameScreen.blockers[i + 1] - bodyHeight;
							// Lands only if the position before this update's fall (y - velocityY) was
							// at or above the top and the current one is at or below it.
							if (y - velocityY <= top && y >= top) {
								y = GameScreen.blockers[i + 1] - bodyHeight;
								airborne = false;
								velocityY = 0;
								landed = true;
								break;
							}
						}
					} else if (overlaps && params[3] != 2) {
						setState(7, 0);
						return;
					}
				}
			} else if (start > to) {
				break;
			}
		}
		// Falls only when no solid blocker was in range, no platform caught it and nothing lies 1
		// px below the hitbox.
		if (tag == -1 && !landed && GameScreen.findBlocker(x + hitboxOffsets[paramsOffset], y + hitboxOffsets[1 + paramsOffset], hitboxOffsets[2 + paramsOffset], hitboxOffsets[3 + paramsOffset] + 1, 0) == -1) {
			airborne = true;
		}
	}
}
