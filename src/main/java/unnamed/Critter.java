/*
 * Runs a boss enemy as a per-type state machine, for types 0 to 3. The constructor takes energy,
 * body size, sprite sheet and starting animation and state from the static tables. Each update
 * call advances timer, moves the sprite through Animation.update and then runs the branch for the
 * current state. setState sets the deadline and velocities when a state is entered; runScript
 * replays packed steps from paths. Any type other than 0 whose energy drops to 0 or below enters
 * state 5, the defeat sequence.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import mk1.MK1Midlet;

// Enemy driven by a per-type state machine and movement scripts.
public final class Critter extends Animation {
	// Per type: [offsetX, offsetY, width, height] at type << 2,
	// spawn point offsets at 32 + (type << 1), initial energy at 40 + type,
	// target positions at 44 + ((type - 1) << 1).
	public static final short[] params;
	public static final SpriteSheet[] sprites;
	public static final int[][] animations;
	// Movement scripts, two per type (above and below half energy). See resetScript()
	public static int[][] paths;

	/**
	 * timer counts update calls and deadline is the timer value that ends the current step. For
	 * type 0, shots is the number of shots left in a volley; for type 3 it is the x offset of an
	 * extra frame drawn in paintContent.
	 */
	public int state, type, energy, deadline, timer, bodyWidth, bodyHeight, shots;
	/**
	 * Shared by every Critter: state 2 of types 1 to 3 switches to state 4 when hits reaches 5,
	 * and a new type 3 resets it.
	 */
	public static int hits, cameraSwitchFrame;
	/**
	 * In state 2, type 0 stores its interval between shots here instead of a script position.
	 */
	public int scriptIndex;
	public int[] script;
	// trail offsets and the most recent velocities they are built from
	public int[] offsets = new int[16], history = new int[16];
	
	static {
		params = new short[]{5, 5, 35, 35, 10, 6, 63, 24, 7, 7, 12, 12, 5, 5, 24, 64, 0, 0,
				83, 36, 83, 0, 71, 36, 0, 0, 34, 74, 0, 74, 34, 9, 17, 33, 36, 22, 4, 6, 10, 47, 16, 20, 30, 50, 14, 76, 200, 52};
		sprites = new SpriteSheet[]{
		new SpriteSheet(GameCanvas.loadImage("b1.png"), 45, 45),
				new SpriteSheet(GameCanvas.loadImage("b3.png"), params, 4, 2),
				new SpriteSheet(GameCanvas.loadImage("b2.png"), 26, 26),
				new SpriteSheet(GameCanvas.loadImage("b4.png"), params, 6, 2)
		};
		animations = new int[][]{
		{0, 1, 0, 1048577, 6},
		{0, 4, 0, 1048580, 6},
		{0, 8, 0},
		{0, 2, 0, 1048578, 0},
		{0, 1, 0}
		};
		cameraSwitchFrame = 0;
	}

	public Critter(int type, int worldX, int worldY) {
		// initial animation and state per type: [animation, state]
		int[] table = new int[]{3, 4, 0, 6, 4, 6, 4, 2};
		this.type = type;
		energy = params[40 + type];
		// The body is the hit box plus its offset on both sides: for type 0 that is 2 * 5 + 35 =
		// 45, the frame width of its sheet.
		bodyWidth = 2 * params[type << 2] + params[(type << 2) + 2];
		bodyHeight = 2 * params[(type << 2) + 1] + params[(type << 2) + 3];
		setFrame(sprites[type]);
		setSequences(animations);
		setPosition(worldX, worldY);
		layer = 500;
		visible = true;
		if (type == 3) {
			// Type 3 ignores the given position and starts at the right edge, 160 above the map
			// bottom, the same line state 1 stops it at.
			setPosition(GameScreen.mapWidth - this.bodyWidth, GameScreen.mapHeight - this.bodyHeight - 160);
			hits = 0;
		}

		this.play(table[type << 1], true);
		this.setState(table[(type << 1) + 1]);
		MK1Midlet.game.pauseGame(41 + type);
	}

	// Record the latest velocity and rebuild the trailing offsets from it
	public final void updateTrail() {
		int index, step;

		// Stationary updates leave the history alone, so the trail does not collapse onto the
		// body.
		if (this.velocityX == 0 && this.velocityY == 0) {
			return;
		}

		// Shifts every velocity pair down one slot and drops the oldest pair.
		for (int i = 2; i < 16; i += 2) {
			this.history[i - 2] = this.history[i];
			this.history[i - 1] = this.history[i + 1];
		}

		this.history[14] = this.velocityX;
		this.history[15] = this.velocityY;
		// Pair i - 1 is the negated sum of the newest i velocities, so it is the position i moves
		// ago relative to now. At a constant velocity of (3, 0), pair 0 is (-3, 0) and pair 7 is
		// (-24, 0).
		for (int i = 1; i <= 8; i++) {
			step = 8 - i << 1;
			index = i - 1 << 1;
			this.offsets[index + 1] = this.offsets[index] = 0;
			for (int j = step; j < 16; j += 2) {
				this.offsets[index] -= this.history[j];
				this.offsets[index + 1] -= this.history[j + 1];
			}
		}
	}

	// Pick the script for the current type and energy half, restarting it
	public final void resetScript() {
		// Comparison binds after the shift, so with type 2 (initial energy 30) an energy of 16
		// picks paths[2] and 15 picks paths[3].
		this.script = paths[(this.type - 1 << 1) + (energy > params[40 + type] >> 1 ? 0 : 1)];
		this.scriptIndex = 0;
	}

	// Advance to the next script step once the current one has expired
	public final void runScript() {
		int animation, markerId, offset;
		boolean fourIntSteps = (this.type != 3);

		// Types other than 3 use 4-int steps [ticks, velocityX, velocityY, packed], type 3 uses 2-int
		// steps [ticks, packed]. Script length must be a multiple of the step size.
		if (timer >= deadline) {
			// The packed word holds the animation in bits 0-7, the marker id in bits 8-15 and the
			// marker argument in bits 16-23.
			offset = this.scriptIndex + (fourIntSteps ? 3 : 1);
			animation = this.script[offset] & 0xFF;
			markerId = this.script[offset] >> 8 & 0xFF;
			offset = this.script[offset] >> 16 & 0xFF;
			deadline = this.timer + this.script[this.scriptIndex];
			if (fourIntSteps) {
				this.play(animation, true);
				velocityX = this.script[scriptIndex + 1];
				velocityY = this.script[scriptIndex + 2];
			}

			this.scriptIndex += fourIntSteps ? 4 : 2;
			if (this.scriptIndex >= this.script.length) {
				this.scriptIndex = 0;
			}
			// Resetting shots here, and clearing it 10 ticks before the deadline in update, moves
			// the extra frame type 3 draws between y 58 and y 52.
			shots = 1;
			if (markerId != 0) {
				GameScreen.addMarker(markerId, offset, x + Critter.params[32 + (this.type << 1)],
						y + Critter.params[32 + (this.type << 1) + 1], fourIntSteps ? 0 : 501);
			}
		}
	}

	// Switch to a new state and set up its timers and velocities.
	public final void setState(int requestedState) {
		int m, n;
		// This is computed before the equality check, but only the branches below use it.
		boolean aboveHalf = this.energy > Critter.params[40 + this.type] >> 1;
		// Re-entering the current state does nothing, so its deadline and velocities are not
		// restarted.
		if (requestedState == this.state) {
			return;
		}

		this.state = requestedState;
		switch (state) {
			case 0:
				break;
			case 1:
				if (this.type == 0) {
					velocityY = GameCanvas.randomRange(-15, -10);
					if (!aboveHalf) {
						velocityY <<= 1;
					}
				} else if (this.type == 1 || this.type == 2) {
					m = 44 + (this.type - 1 << 1);
					// One eighth of the distance per tick. The arithmetic shift rounds down, so
					// the critter may fall short, and state 1 in update snaps it to the target
					// once the deadline passes.
					velocityX = Critter.params[m] - x >> 3;
					velocityY = Critter.params[m + 1] - y >> 3;
					deadline = this.timer + 8; // quickly move to position
				} else {
					deadline = this.timer + 100;
				}
				break;

			case 2:
				if (this.type == 0) {
					velocityY = 0;
					// Below half energy, the volley is halved and the interval drops from 15–25
					// ticks to 10–15.
					shots = GameCanvas.randomRange(4, 8);
					if (!aboveHalf) {
						shots = shots >> 1;
					}
					m = aboveHalf ? GameCanvas.randomRange(15, 25) : GameCanvas.randomRange(10, 15);
					this.scriptIndex = m;
					deadline = this.timer + m;
				} else {
					// A deadline already behind the timer makes runScript start the first step on
					// the next update.
					deadline = this.timer - 1;
					this.resetScript();
				}
				break;
			case 3:
				if (this.type == 0) {
					m = aboveHalf ? 10 : 5;
					deadline = this.timer + GameCanvas.randomRange(m, m + 5);
				} else {
					// It stays hidden for 70 ticks; state 3 in update fades it back in during the
					// last 30 and then ends the level.
					visible = false;
					deadline = this.timer + 70;
				}
				break;
			case 4:
				if (this.type == 0) {
					// pick a random column within the visible camera range
					m = GameScreen.camera.x;
					do {
						// Candidate columns are multiples of 28 from 0 to 280, retried until one
						// lies between camera.x and camera.x + 240.
						n = 28 * GameCanvas.randomRange(0, 10);
					} while (n > 240 + m || n < m);

					x = n;
					velocityY = aboveHalf ? GameCanvas.randomRange(10, 15) : GameCanvas.randomRange(25, 40);
				} else {
					velocityY = 4;
				}
				break;
			case 5:

				deadline = this.timer + 35;
				velocityY = 0;
				velocityX = 0;
				m = GameScreen.effects.getChildCount();
				for (n = 0; n < m; ++n) {
					Container child;
					// Critters use layer 500, so only other effects children are cast to Enemy and
					// put in state 7.
					if ((child = GameScreen.effects.getChild(n)).layer != 500) {
						((Enemy) child).setState(7, 0);
					}
				}

				if (this.type != 2) {
					MK1Midlet.game.pauseGame(45 + this.type);
				}
				break;
			case 6:
				this.resetScript();
				break;
		}
	}

	// Spawn effects on the body, or blink once the time is nearly up
	public final void drawEffects() {
		int left, right, top, bottom;
		int ticksLeft = this.deadline - this.timer;
		left = Critter.params[this.type << 2] + this.x;
		right = Critter.params[(this.type << 2) + 2] + left;
		top = Critter.params[(this.type << 2) + 1] + this.y;
		bottom = Critter.params[(this.type << 2) + 3] + top;
		// A new state 5 first runs here with 34 ticks left, so the index goes from 14 down to 0.
		// The effect walks the trail from its oldest point to the body, then random bursts follow
		// and the body blinks at 25 ticks and fewer.
		if (this.type == 2 && ticksLeft >= 27) {
			ticksLeft -= 27;
			ticksLeft = ticksLeft << 1;
			GameScreen.addEffect(this.x + offsets[ticksLeft] + (this.bodyWidth >> 1),
					this.y + offsets[ticksLeft + 1] + (this.bodyHeight >> 1), 0);
		} else if (ticksLeft > 25) {
			GameScreen.addEffect(GameCanvas.randomRange(left, right), GameCanvas.randomRange(top, bottom),
					0);
		} else {
			this.visible = !this.visible;
		}
	}

	public final void update(long delta) {
		// Once the defeat timer has run out, the critter stops updating, so it stops moving and
		// animating.
		if (state == 5 && timer > deadline) {
			return;
		}

		++timer;
		super.update(delta);
		if (type == 2) {
			updateTrail();
		}

		switch (this.state) {
			case 1:

				if (this.type == 0) {
					// A rising type 0 waits in state 3 once its bottom edge is above the camera
					// top.
					if (this.y + bodyHeight < GameScreen.camera.y) {
						setState(3);
					}
				} else if (this.type == 1 || this.type == 2) {
					if (this.timer > this.deadline) {
						int m = 44 + (this.type - 1 << 1);
						setPosition(Critter.params[m], Critter.params[m + 1]);
						velocityY = 0;
						velocityX = 0;
						setState(6);
					}
				} else {
					if (this.timer + 80 > this.deadline) {
						velocityY = -5;
					}
					if (y < GameScreen.mapHeight - bodyHeight - 160) {
						y = GameScreen.mapHeight - bodyHeight - 160;
						velocityY = 0;
						setState(2);
					}
				}

				break;
			case 2:
				if (this.type == 0) {
					if (this.timer == this.deadline) {

						if (this.shots > 0) {
							GameScreen.addMarker(5, 7, this.x + Critter.params[32 + (this.type << 1)],
									this.y + Critter.params[32 + (this.type << 1) + 1], 0);
							// The next shot comes after the interval that state 2 stored in
							// scriptIndex; when no shots are left, the critter rises.
							this.deadline = this.timer + scriptIndex;
							this.shots--;
						} else {
							this.setState(1);
						}
					}
				} else {
					this.runScript();
					if (this.timer == this.deadline - 10) this.shots = 0;
					if (hits == 5) {
						hits = 0;
						this.setState(4);
					}
				}
				break;
			case 3: {
				int ticksLeft;
				if (this.type == 0) {
					if (this.timer > this.deadline) {
						this.setState(4);
					}
					break;
				}

				// Hidden while more than 30 ticks remain, it blinks every other tick until 16
				// remain, then stays visible until 5 remain, when the ending starts.
				if ((ticksLeft = this.deadline - this.timer) > 30) {
					this.visible = false;
					return;
				}
				if (ticksLeft > 15) {
					this.visible = (this.timer & 1) == 1;
					return;
				}
				if (ticksLeft > 5) {
					this.visible = true;
					if (ticksLeft == 10) {
						MK1Midlet.game.pauseGame(45 + this.type);
					}
					return;
				}
				GameScreen.changeState(GameScreen.STATE_ENDING, 0);
				return;
			}
			case 4:

				if (this.type == 0) {
					// Stops 10 above the player's centre line.
					if (this.y + (this.bodyHeight >> 1) > Player2.centerY) {
						y = Player2.centerY - (bodyHeight >> 1) - 10;
						this.setState(2);
					}
				} else {
					// Falling speed grows by 4 each tick until the critter lands 80 above the map
					// bottom and returns to state 1.
					velocityY += 4;
					if (y > GameScreen.mapHeight - bodyHeight - 80) {
						y = GameScreen.mapHeight - bodyHeight - 80;
						velocityY = 0;
						this.setState(1);
					}
				}
				break;
			case 5:
				// Type 1 enters this branch after its defeat is marked, so it skips the effects
				// and the save-slot write while it flies off for 20 ticks.
				if (energy == Integer.MIN_VALUE) {
					return;
				}
				if (this.timer > deadline) {

					if (this.type != 2) {
						// Sets the last save slot of the current level to 1.
						GameScreen.saveSlots[GameScreen.levelIndex][GameScreen.saveSlots[GameScreen.levelIndex].length - 1] = 1;
						GameScreen.alertFlag = false;
					}
					if (this.type == 1) {
						this.energy = Integer.MIN_VALUE; // marks the defeat as handled
						this.deadline = this.timer + 20; // flying upwards..
						this.velocityY = -10;
						this.velocityX = -10;
						this.visible = true;
						return;
					}

					if (this.type == 2) {
						this.setState(3);
						if (Player2.state != 0) {
							GameScreen.player.changeState(0, 0);
						}
						GameScreen.player.setAction(9, 0);
						return;
					} else {
						// Moving y to the largest int puts the body far below the map.
						this.y = Integer.MAX_VALUE;
						this.visible = false;
					}
				}
				this.drawEffects();
				if (this.type != 0) {
					return;
				}
				break;
			case 6: {
				this.runScript();
				break;
			}
		}

		// Type 0 is never defeated by energy in this method.
		if (this.type != 0 && this.energy <= 0) {
			this.setState(5);
		}
	}

	public final void paintContent(Graphics g) {
		switch (this.type) {
			case 0:
				g.setColor(16777215);
				g.drawLine(23, 0, 23, -500);
				break;
			case 2:
				// The trail frames are drawn before super.paintContent, so they appear behind the
				// body.
				for (int i = 0; i < 8; i++) {
					int m = i << 1;
					Critter.sprites[this.type].drawFrame(g, 1, offsets[m], offsets[m + 1]);
				}
				break;
			case 3:
				Critter.sprites[this.type].drawFrame(g, 1, shots, shots == 1 ? 58 : 52);
				break;
		}
		super.paintContent(g);
	}
}
