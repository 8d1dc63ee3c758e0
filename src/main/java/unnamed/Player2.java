/*
 * Drives the player sprite through each update: gravity while jumping, then either mode logic in
 * the base form (tickAction) or the countdown of a borrowed form, then attacks and contact damage
 * against GameScreen.enemies and GameScreen.effects, then super.update, collision through
 * moveAndCollide and a clamp to the map. Two static numbers steer everything. state picks the body
 * form: 0 uses its own sheet, and 1 to 6 borrow Enemy.sprites and Enemy.animations. mode picks the
 * action inside the base form. Key events enter through onKeyEvent, which records them in lastKey
 * and routes them by form. Collision, landing and form changes all read the per-state boxes in
 * stateBounds and stateOffsets.
 */
package unnamed;

import mk1.MK1Midlet;

/**
 * Every field is static, so form, mode, energy, timers and input are shared through the class.
 * Position and velocities come from Animation and belong to the instance.
 */
public final class Player2 extends Animation
{
    public static final short[] frameSizes;
    public static final SpriteSheet sheet;
    /**
     * Base-form sequences, indexed as setAction plays them: facing for mode 4, facing + 2 for mode
     * 1, facing + 4 for mode 2, facing + 6 for mode 3, facing + 8 for mode 5, facing + 10 for mode
     * 6, special + 12 for mode 7, 11 for mode 9 and 14 for mode 8.
     */
    public static final int[][] animations;
    /**
     * Both tables hold four ints per state 0 to 6, at index state << 2. stateBounds gives the body
     * box as x offset, y offset, width and height, and collision uses it. stateOffsets gives the
     * attack box in the same layout, but states 0, 4 and 5 take its position from elsewhere in
     * interactWith and use only its width and height.
     */
    public static final int[] stateBounds, stateOffsets;
    /**
     * stateDeadline, invulnerableUntil and hitUntil hold frameCount values to compare against, not
     * durations. stateTimer is the budget for borrowed forms: it refills by one per base-form
     * update up to maxStateTimer and drops by one every other update in any other form. lastKey
     * packs the last event as keyDowned in the high 16 bits and key in the low 16.
     */
    public static int playerWidth, playerHeight, halfWidth, halfHeight, state, selectedLevel, mode, previousMode, energy, stateTimer, maxEnergy,
               maxStateTimer, facing, spawnSide, stateDeadline, frameCount, invulnerableUntil, hitUntil, hitStrength, cameraStep,
               ladderY, centerX, centerY, lastKey;
    /**
     * jumping enables gravity in update, and busy makes update run interactAll. onLadder is
     * rewritten by every moveAndCollide that does not return at a level change. ladderNear means
     * the player is within 4 px of ladderY.
     */
    public static boolean jumping, busy, onLadder, ladderNear;

    static
    {
        // frameSizes is assigned inside the call, so the field and the sheet receive the same
        // array.
        sheet = new SpriteSheet(GameCanvas.loadImage("m.png"), frameSizes = new short[]
        {
            0, 0, 24, 29, 24, 0, 24, 29, 49, 0,
            22, 29, 72, 0, 24, 29, 96, 0, 23, 29,
            121, 0, 22, 29, 143, 0, 26, 29, 0, 29,
            24, 25, 24, 29, 24, 24, 48, 29, 24, 25,
            72, 29, 24, 24, 96, 29, 26, 29, 122, 29,
            29, 26, 153, 29, 26, 29, 0, 55, 43, 37,
            43, 55, 43, 37, 86, 61, 34, 31, 120, 55,
            34, 31, 154, 58, 26, 29, 0, 92, 25, 21,
            25, 92, 25, 22, 50, 92, 25, 21, 75, 92,
            25, 22, 100, 92, 25, 19, 125, 86, 29, 26
        }, 0, 25);
        
        animations = new int[][]
        {
            {0, 3145729, 0},
            {0, 1, 0},
            {65532, 5242881, 1, 3145729, 0, 4194305, 0, 3145729, 0},
            {4, 2097153, 4095, 1, 0, 1048577, 0, 1, 0},
            {65531, 4194305, 0, 9437185, 1, 23068673, 4095, 10485761, 1, 19922945, 0},
            {5, 1048577, 0, 7340033, 4095, 20971521, 4094, 8388609, 4095, 22020097, 4095},
            {65534, 4194305, 0},
            {2, 1048577, 0},
            {0, 13631490, 1, 15728641, 16756714, 17825793, 4083},
            {0, 18874370, 4093, 14680065, 16752643, 16777217, 3},
            {0, 6291457, 0},
            {0, 11534337, 4094},
            {5, 12582913, 7},
            {65531, 25165825, 4084},
            {0, 24117249, 40958}
        };
        
        stateBounds = new int[]
        {
            3,  3, 18, 26, 2, 9, 21, 17, 6, 14, 20, 25, 2, 1, 29, 15,
            2,  5, 24, 30, 3, 2, 28, 36, 2, 2, 13, 12
        };

        stateOffsets = new int[]
        {
            0, 0, 18, 32, -10, 2, 45, 24, 4, 14, 22, 25, 0, 0,
            0, 0, 0, 0, 17, 5, 0, 0, 18, 38, 0, 0, 0, 0
        };

        // The body box is centred horizontally, so the sprite width is the box width plus the left
        // offset twice. For state 0 that gives 3 * 2 + 18 = 24 wide and 3 + 26 = 29 tall.
        playerWidth = (stateBounds[0] << 1) + stateBounds[2];
        playerHeight = stateBounds[1] + stateBounds[3];
        
        // selectedLevel runs from 1 to 6 and indexes levelStars as selectedLevel - 1. cameraStep
        // starts at the value changeState gives the base form.
        selectedLevel = 1;
        facing = 1;
        cameraStep = 8;
        
    }
    
    /**
     * The first construction finds mode still at 0, so setAction(4, 0) is not skipped by its
     * same-mode check.
     */
    public Player2()
    {
        setFrame(sheet);
        setSequences(animations);
        setSize(playerWidth, playerHeight);
        halfWidth = playerWidth >> 1;
        halfHeight = playerHeight >> 1;
        
        setAction(4, 0);
    }
    
    /**
     * Steps run in a fixed order: gravity, form timing, attacks and damage, super.update, then
     * collision on the resulting position and the map clamp last.
     */
    public final void update(long dt)
    {
        frameCount++;
        
        // Gravity adds 4 per update, capped at 12. A jump launched at -20 therefore reaches 0
        // after five updates, which is where tickAction ends the rise.
        if(Player2.jumping)
        {
            velocityY += 4;
            if(velocityY > 12) velocityY = 12;
        }

        // In the base form, mode logic runs and the form budget refills. With maxStateTimer 100, a
        // borrowed form entered at full budget lasts about 200 updates before the timeout drops
        // back to state 0.
        if(state == 0)
        {
            tickAction();
            
            stateTimer++;
            if(stateTimer > maxStateTimer) stateTimer = maxStateTimer;
        }
        else
        {
            // decrease state timer every other frame
            if((frameCount & 1) == 0)
                stateTimer--;

            // state time out
            if(stateTimer <= 0)
                changeState(0, 0);

            // The state 4 steps key off stateDeadline, which handleKeyInLevel sets to frameCount +
            // 3 on key 101. With stateDeadline 103, the child appears on update 103, is pushed on
            // 106 and is removed from 110 on. The child-count checks keep each step from
            // repeating.
            if(state == 4)
            {
                // spawn the child sprite
                if(frameCount == stateDeadline && getChildCount() == 0)
                {
                    Player2.busy = true;
                    
                    Animation beaker = new Animation();
                    beaker.setSequences(Enemy.animations[7]);
                    beaker.setFrame(Enemy.sprites[7]);
                    // spawnSide 0 puts the child at -5 on layer 0, and spawnSide 1 puts it at 15
                    // on layer 1. The push step reads layer to choose -30 or +30.
                    beaker.setPosition(spawnSide == 0 ? -5 : 15, 15);
                    beaker.play(spawnSide, true);
                    beaker.layer = spawnSide == 0 ? 0 : 1;
                    
                    addChild(beaker);
                }
                // push the child sprite outward
                else if(frameCount == stateDeadline + 3 && getChildCount() > 0)
                {
                    Animation beaker = (Animation)getChild(0);
                    beaker.velocityX = beaker.layer == 0 ? -30 : 30;
                }
                // remove the child sprite, resume walking if a direction key is held
                else if(frameCount > stateDeadline + 6 && getChildCount() > 0)
                {
                    Player2.busy = false;
                    
                    removeChild(0);
                    
                    // Walking resumes only if the newest event is a press (high half 1) of key 2
                    // or 5. For example, lastKey 0x10005 faces right and moves at +3.
                    int key = Player2.lastKey >> 16 & 0xffff;
                    int value = Player2.lastKey & 0xffff;
                    if(key == 1 && (value == 2 || value == 5))
                    {
                        facing = value == 5 ? 1 : 0;
                        
                        if(sequenceIndex != facing + 4)
                            play(facing + 4, true);
                        
                        velocityX = facing == 1 ? 3 : -3;
                    }
                }
            }
            else if(state == 5)
            {
                // Ends the state 5 action once its one-shot sequence facing + 4, started from
                // handleKeyInLevel, has finished.
                if(sequenceIndex == facing + 4 && finished)
                {
                    Player2.busy = false;
                    play(facing, true);
                }
            }
            else if(state == 3)
            {
                // State 3 lasts only while moveAndCollide keeps reporting ladder contact. Once
                // contact is lost, the base form returns.
                if(!onLadder)
                    changeState(0, 0);
            }
        }
        
        // Mode 8 follows a knockback that left no energy. In that mode attacks, contact damage and
        // the blink are all skipped.
        if(Player2.mode != 8)
        {
            if(Player2.busy)
                interactAll();
            
            // Contact damage is checked only once invulnerableUntil has passed. Before that the
            // sprite shows on odd updates only. On the exact end frame, or with no energy, the
            // sprite is shown.
            if(frameCount > invulnerableUntil)
            {
                resolveAll();
            }
            else if(frameCount < invulnerableUntil && energy > 0)
            {
                // blink while invulnerable
                visible = (frameCount & 1) == 1;
            }
            else
            {
                visible = true;
            }

            // damage over time
            if(hitUntil > frameCount)
            {
                // Each update subtracts hitStrength, but the final tick goes through takeDamage so
                // that knockback or mode 8 follows. With energy 3 and hitStrength 1, energy drops
                // to 2, then 1, then takeDamage leaves 0.
                if(energy <= hitStrength)
                {
                    hitUntil = Integer.MIN_VALUE;
                    // Integer.MIN_VALUE as the source x tells takeDamage there is no hit side, so
                    // facing is kept. Setting hitUntil to the same minimum value ends the
                    // damage-over-time, because hitUntil > frameCount can no longer hold.
                    takeDamage(Integer.MIN_VALUE, hitStrength);
                }
                else
                    energy -= hitStrength;
            }
            
        }
        
        // Collision below works on the position as it stands after super.update.
        super.update(dt);
        
        // Mode 9 skips collision and the map clamp altogether.
        if(mode == 9) return;
        
        moveAndCollide(0);
        
        // centerX and centerY are taken before the clamp. changeState and tickAction use them as
        // effect positions.
        centerX = x + halfWidth;
        centerY = y + halfHeight;
        
        // Keeps the whole sprite box inside the map. For example, mapWidth 320 and width 24 limit
        // x to the range 0 to 296.
        if(x < 0 || x + playerWidth > GameScreen.mapWidth)
        {
            x = x < 0 ? 0 : GameScreen.mapWidth - playerWidth;
        }
        if(y < 0 || y + playerHeight > GameScreen.mapHeight)
        {
            y = y < 0 ? 0 : GameScreen.mapHeight - playerHeight;
        }
    }
    
    /**
     * Switches the body form to n. It resizes from stateBounds, swaps the sprites, nudges the
     * position and sweeps it clear. Back in the base form it either starts knockback (special 1,
     * as takeDamage passes) or lands. Asking for the current form only makes the sprite visible.
     */
    public final void changeState(int n, int special)
    {
        visible = true;

        if(state == n) return;
        
        int lastState = state;
        state = n;
        
        // The change effect appears only when leaving a borrowed form.
        if(lastState != 0)
        {
            GameScreen.addEffect(centerX, centerY, 3);
        }

        int boundOffset = n << 2;
        // For state 1, entries 4 to 7 are 2, 9, 21 and 17. That gives playerWidth 4 + 21 = 25 and
        // playerHeight 9 + 17 = 26, with halves 12 and 13.
        playerWidth = (stateBounds[boundOffset] << 1) + stateBounds[boundOffset + 2];
        playerHeight = stateBounds[boundOffset + 1] + stateBounds[boundOffset + 3];
        halfWidth = playerWidth >> 1;
        halfHeight = playerHeight >> 1;
        setSize(playerWidth, playerHeight);
        
        int dx = 0;
        int dy = 0;
        int endX = 0;
        int endY = 0;
        
        if(state == 0)
        {
            stopped = false;
            
            cameraStep = 8;
            setFrame(sheet);
            setSequences(animations);
            
            // Each exit nudge negates the matching entry nudge below: state 2 enters by -3, -11
            // and leaves by 3, 11. A round trip therefore cancels apart from the sweeps. Exits
            // with endX or endY also get a short sweep out of overlaps.
            switch(lastState)
            {
                case 1: dx = -1; dy = 6; endY = 9; break;
                case 2: dx = 3; dy = 11; endY = 1; break;
                case 3: dx = -1; dy = -1; endY = 11; ladderNear = false; break;
                // Leaving state 4 drops a child still held by update's state 4 steps.
                case 4: dx = -1; dy = 2; if(getChildCount() > 0) removeChild(0); break;
                case 5: dx = 0; dy = -1; break;
                case 6: dx = -1; dy = -1; endX = 5; endY = 14; break;
            }
        }
        else
        {
            // Forms 1 to 6 borrow Enemy.sprites and Enemy.animations at index state - 1 and start
            // on sequence facing.
            setFrame(Enemy.sprites[state - 1]);
            setSequences(Enemy.animations[state - 1]);
            play(facing, true);
            
            switch(state)
            {
                case 1: dx = 1; dy = -6; endX = 3; cameraStep = 6; break;
                case 2: dx = -3; dy = -11; endX = 2; cameraStep = 14; break;
                // Entering state 3 clears jumping, so gravity stops. moveAndCollide also skips
                // platforms and the fall check in states 3 and 6.
                case 3: dx = 1; dy = 1; endX = 12; cameraStep = 6; jumping = false; break;
                case 4: dx = 1; dy = -2; endX = 6; endY = 4; cameraStep = 8; break;
                case 5: dx = 0; dy = 1; endY = 10; endX = 10; cameraStep = 6; break;
                case 6: dx = 1; dy = 1; cameraStep = 6;break;
            }
        }
        
        x += dx;
        y += dy;
        // endX and endY are applied as a velocity through moveAndCollide(1). That call resolves
        // walls and floors but ignores damaging tiles. Both velocities are then zeroed so the
        // sweep does not carry into the next update.
        if(endX != 0 || endY != 0)
        {
            velocityX = endX;
            velocityY = endY;
            moveAndCollide(1);
        }
        
        velocityY = 0;
        velocityX = 0;

        // After a sweep with downward endY, any horizontal overlap with a blocker that remains is
        // pushed out through distanceToSurface(0).
        if(endY > 0)
        {
            x += distanceToSurface(0);
        }
        // special 1 comes from takeDamage and turns the return into knockback in mode 7. Otherwise
        // landAt settles into mode 4.
        if(state == 0)
        {
            if(special == 1)
                setAction(7, Player2.facing);
            else
                landAt(x, y);
        }

        // Camera speed follows the form when orientation is 0. Any other orientation uses 20.
        GameScreen.camera.maxStep = GameScreen.orientation == 0 ? cameraStep : 20;
    }
    
    /**
     * Enters base-form mode newMode: it records previousMode, plays the matching sequence and sets
     * velocities or deadlines. tickAction later advances or leaves the mode. A call with the
     * current mode does nothing, so flags that must still change are set by the caller, as landAt
     * does with jumping.
     */
    public final void setAction(int newMode, int special)
    {
        if(newMode == mode) return;
        visible = true;

        int savedX = 0;
        // Horizontal speed in mode 2 is saved before play, so mode 3 can continue the jump's
        // drift.
        if(Player2.mode == 2) savedX = velocityX;

        previousMode = Player2.mode;
        Player2.mode = newMode;
        
        switch(newMode)
        {
            case 1: play(special + 2, true); break;
            case 2:
            {
                // A jump from the ladder is allowed only when ladderNear is set. Otherwise the
                // previous mode is restored, and previousMode is left at 2.
                if(Player2.onLadder && !Player2.ladderNear)
                {
                    setAction(previousMode, 0);
                    return;
                }
                
                Player2.jumping = true;
                play(facing + 4, true);
                // Gravity of 4 per update raises the player until velocityY reaches 0, where
                // tickAction switches to mode 3.
                velocityY = -20;
                break;
            }
            case 3:
            {
                Player2.jumping = true;

                // velocityY is saved around play and written back, so the fall keeps its current
                // speed whatever play leaves behind.
                int savedY = velocityY;
                play(facing + 6, true);
                velocityY = savedY;

                // From mode 2 the drift continues; from mode 4 the fall is straight down. From any
                // other mode, velocityX is left as play leaves it.
                if(previousMode == 2) velocityX = savedX;
                else if(previousMode == 4) velocityX = 0;

                break;
            }
            case 4:
            {
                // Coming from mode 7, jumping is left as it is here; landAt clears it before
                // calling.
                if(previousMode != 7) Player2.jumping = false;

                play(facing, true);
                break;
            }
            case 5:
            {
                // Vertical speed is kept only while airborne, so on the ground mode 5 starts at
                // velocityY 0. tickAction sets busy once stateDeadline, 3 updates ahead, is
                // reached.
                int savedY = 0;
                if(Player2.jumping)
                    savedY = velocityY;

                stateDeadline = frameCount + 3;
                play(facing + 8, true);
                velocityY = savedY;
                break;
            }
            case 6:
            {
                // Mode 6 runs nine updates. tickAction adds an effect and hides the sprite near
                // the end, then may change the form.
                stateDeadline = frameCount + 9;
                play(facing + 10, true);
                break;
            }
            case 7:
            {
                // Knockback grants 20 updates of invulnerability and launches upward at -10.
                // special becomes the new facing, chosen by takeDamage from the hit side. With no
                // energy left the mode lasts 6 updates instead of 3 before tickAction moves on to
                // mode 8.
                invulnerableUntil = frameCount + 20;
                Player2.jumping =  true;
                stateDeadline = frameCount + (energy > 0 ? 3 : 6);

                play(special + 12, true);
                velocityY = -10;
                facing = special;
                
                // Energy below zero is clamped to 0, and MK1Midlet.game.setFrameRate(5000) is
                // called before returning.
                if(energy < 0)
                {
                    energy = 0;
                    MK1Midlet.game.setFrameRate(5000);
                    return;
                }
                break;
            }
            case 8:
            {
                // Reached from tickAction when a knockback ends with no energy.
                Resources.handleEvent(13, 0, null);
                play(14, true);
                break;
            }
            case 9:
            {
                Player2.jumping =  false;
                stateDeadline = frameCount + 7;

                // The switch frame is measured on GameScreen.frameCount, 12 ahead, not on this
                // class's frameCount.
                Critter.cameraSwitchFrame = GameScreen.frameCount + 12;
                
                play(11, true);
                break;
            }
        }
    }
    
    /**
     * Advances the current base-form mode once per update. It handles the ladder hover first, then
     * ends timed modes by comparing frameCount with stateDeadline.
     */
    public final void tickAction()
    {
        // On a ladder, the test (frameCount & 7) < 4 moves the player up 1 on four updates and
        // down 1 on the next four, so the bob nets zero over eight. A fall that reaches the ladder
        // turns into mode 4.
        if(Player2.onLadder)
        {
            if(mode == 3)
                setAction(4, 0);

            // bob up and down
            if(mode != 2)
                y += (frameCount & 7) < 4 ? -1 : 1;

            // Within 4 px of ladderY the player counts as near. Farther away, velocityY is set to
            // -7, a value moveAndCollide clears once ladder contact is lost.
            if(GameCanvas.abs(y - Player2.ladderY) <= 4)
                Player2.ladderNear = true;
            else
            {
                velocityY = -7;
                Player2.ladderNear = false;
            }
        }

        switch(mode)
        {
            case 2:
            {
                // The rise ends exactly when gravity brings velocityY to 0, and the fall mode
                // takes over.
                if(velocityY == 0)
                    setAction(3, 0);
                break;
            }
            case 5:
            {
                // busy turns on from the deadline update onward. One update later the mode returns
                // to where it came from, with mode 1 mapped to 4 and mode 2 to 3. Started at frame
                // 50, busy begins at 53 and the mode exits at 54.
                int t = stateDeadline - frameCount;
                if(t < 1)
                    busy = true;
                
                if(frameCount > stateDeadline)
                    setAction(previousMode == 1 ? 4 : previousMode == 2 ? 3 : previousMode, 0);
                break;
            }
            case 6:
            {
                // Counting down from nine, the effect comes at 4 remaining and the sprite hides at
                // 2. After the deadline, the form for selectedLevel is entered only if its
                // levelStars entry is 1; for example, selectedLevel 2 needs levelStars[1].
                int t = stateDeadline - frameCount;
                if(t == 2)
                    visible = false;
                else if(t == 4)
                    GameScreen.addEffect(centerX, centerY, 6);
                
                if(frameCount > stateDeadline)
                {
                    if(GameScreen.levelStars[selectedLevel - 1] == 1)
                    {
                        changeState(selectedLevel, 0);
                    }
                    else
                    {
                        setAction(4, 0);
                        visible = true;
                    }
                }
                break;
            }
            case 7:
            {
                // Knockback ends in mode 4, or in mode 8 when energy is gone.
                if(frameCount > stateDeadline)
                    setAction(energy > 0 ? 4 : 8, 0);
                break;
            }
            case 8:
            {
                visible = true;
                break;
            }
            case 9:
            {
                // After the deadline, sequence 5 starts once with an upward launch. The
                // sequenceIndex check stops it relaunching on every update.
                if(frameCount > stateDeadline && sequenceIndex != 5)
                {
                    play(5, true);
                    velocityX = 0;
                    velocityY = -15;
                }
                break;
            }
        }
    }
    
    /**
     * Subtracts hitForce first, then reacts. In the base form, knockback faces 1 if sourceX is
     * right of x and 0 otherwise, or keeps the current facing for Integer.MIN_VALUE; with x 100
     * and sourceX 130, facing becomes 1. In any other form, the player drops to state 0, and
     * knockback follows through changeState's special 1.
     */
    public final void takeDamage(int sourceX, int hitForce)
    {
        energy -= hitForce;
        if(state == 0)
        {
            setAction(7, sourceX != Integer.MIN_VALUE ? sourceX > x ? 1 : 0 : facing);
        }
        else
        {
            changeState(0, 1);
        }
    }

    /**
     * Applies the attack box to both containers; update calls this only while busy.
     */
    public final void interactAll()
    {
        interactWith(GameScreen.enemies);
        interactWith(GameScreen.effects);
    }

    /**
     * Tests this form's attack box against each child. Children on layer 500 are handled as
     * Critter and all others as Enemy. The method ends by deciding whether busy stays set.
     */
    public final void interactWith(Container layer)
    {
        int count = layer.getChildCount();
        if(count < 0) return;

        int attackCount = 0;
        int attackX = 0;
        int attackY = 0;
        int stateOffsetIndex = state << 2;
        // States 0 and 5 place the box in front of the player: at x - 30 when facing 0, or at x +
        // playerWidth when facing 1 (x 100 and width 24 give 124). State 4 uses the held child's
        // position relative to the player, or 0, 0 with no child.
        if(state == 0 || state == 5)
        {
            attackX = x + (facing == 0 ? -30 : playerWidth);
            attackY = y;
        }
        else if(state == 4)
        {
            if(getChildCount() > 0)
            {
                attackX = getChild(0).x + x;
                attackY = getChild(0).y + y;
            }
        }
        else
        {
            attackX = x + stateOffsets[stateOffsetIndex];
            attackY = y + stateOffsets[stateOffsetIndex + 1];
        }

        for(int i = 0; i < count; i++)
        {
            Container child = layer.getChild(i);

            // Every busy update that still overlaps costs the critter one more energy.
            if(child.layer == 500)
            {
                Critter critter = (Critter)child;
                int critterOffsetIndex = critter.type << 2;
                int lx = critter.x + Critter.params[critterOffsetIndex];
                int ly = critter.y + Critter.params[critterOffsetIndex + 1];

                if(GameCanvas.rectsOverlap(attackX, attackY, stateOffsets[stateOffsetIndex + 2], stateOffsets[stateOffsetIndex + 3], lx, ly, Critter.params[critterOffsetIndex + 2], Critter.params[critterOffsetIndex + 3]))
                {
                    critter.energy--;

                    switch(critter.type)
                    {
                        // Type 0 goes to state 1 while energy remains and to state 5 at zero.
                        // Types 1 and 2 react only when energy equals exactly half of
                        // Critter.params[40 + type], so 20 gives 10. Type 3 does the same only
                        // while in state 2.
                        case 0:
                            critter.setState(critter.energy > 0 ? 1 : 5);
                            break;
                        case 1:
                        case 2:
                            if(critter.energy == Critter.params[40 + critter.type] >> 1)
                                critter.setState(1);
                            break;
                        case 3:
                            if(critter.energy == Critter.params[40 + critter.type] >> 1 && critter.state == 2)
                            {
                                // state is overwritten first, so setState(2) is called while state
                                // no longer holds 2.
                                critter.state = -100;
                                critter.setState(2);
                            }
                            break;
                    }

                    // The effect sits on the target box edge nearer the attack: the right edge
                    // when facing 0, the left edge when facing 1, at the player's y.
                    GameScreen.addEffect(facing == 0 ? lx + Critter.params[critterOffsetIndex + 2] : lx, y, 10);
                }
            }
            else
            {
                Enemy enemy = (Enemy)child;
                // Enemies with params[0] equal to 1, or in state 5 or 7, cannot be hit. The hitbox
                // row starts at params[3] * 8, plus 4 for the second box used in state 3;
                // params[3] 2 in state 3 uses entries 20 to 23.
                if(!(enemy.params[0] == 1 || enemy.state == 5 || enemy.state == 7))
                {
                    int enemyOffsetIndex = (enemy.params[3] << 3) + (enemy.state == 3 ? 4 : 0);
                    int ex = enemy.x + Enemy.hitboxOffsets[enemyOffsetIndex];
                    int ey = enemy.y + Enemy.hitboxOffsets[enemyOffsetIndex + 1];
                    if(GameCanvas.rectsOverlap(attackX, attackY, stateOffsets[stateOffsetIndex + 2], stateOffsets[stateOffsetIndex + 3], ex, ey, Enemy.hitboxOffsets[enemyOffsetIndex + 2], Enemy.hitboxOffsets[enemyOffsetIndex + 3]))
                    {
                        // Index 13 can be hit only from state 2, and params[3] 4 only from state
                        // 4. Hits from state 2 pass 2 to setState, and all other states pass 1.
                        if((enemy.index != 13 || state == 2) && (enemy.params[3] != 4 || state == 4))
                        {
                            enemy.setState(6, state != 2 ? 1 : 2);
                            GameScreen.addEffect(facing == 0 ? ex + Enemy.hitboxOffsets[enemyOffsetIndex + 2] : ex, y, 10);
                        }

                        // bounce back off blocking enemies
                        if(state == 2 && enemy.params[1] == 1)
                        {
                            // attackCount is local and only odd counts reverse the player. Two
                            // blocking enemies touched in one call therefore produce one reversal,
                            // not two that cancel.
                            attackCount++;
                            if((attackCount & 1) == 1)
                            {
                                x -= velocityX;

                                facing = 1 - facing;
                                play((sequenceIndex < 2 ? 0 : 2) + facing, true);
                                velocityY = -16;
                                jumping = true;
                            }
                        }
                    }
                }
            }
        }

        // In the base form, busy is cleared after every call. In other forms it stays set in state
        // 4, or while lastKey shows key 101 pressed (0x10065); otherwise it is cleared.
        if(state == 0)
            busy = false;
        else if(state == 4 || ((Player2.lastKey >> 16 & 0xffff) == 1 && (Player2.lastKey & 0xffff) == 101))
            return;
        else
            busy = false;
    }

    /**
     * Checks the body box for contact damage and solid pushes. update calls this only after
     * invulnerability has expired.
     */
    public final void resolveAll()
    {
        resolveBlocking(GameScreen.enemies);
        resolveBlocking(GameScreen.effects);
    }

    /**
     * Uses the body box from stateBounds, not the attack box.
     */
    public final void resolveBlocking(Container layer)
    {
        int count = layer.getChildCount();
        if(count < 0) return;

        int stateOffsetIndex = state << 2;
        int bx = x + stateBounds[stateOffsetIndex];
        int by = y + stateBounds[stateOffsetIndex + 1];

        for(int i = 0; i < count; i++)
        {
            Container child = layer.getChild(i);
            if(child.layer == 500)
            {
                Critter critter = (Critter)child;
                boolean inRange = false;
                // Critters in state 5 do no harm, and type 2 critters are also harmless in state
                // 3.
                if(critter.type == 2)
                    inRange = critter.state != 5 && critter.state != 3;
                else
                    inRange = critter.state != 5;

                if(inRange)
                {
                    boolean hit = false;
                    int lx = critter.x;
                    int critterOffsetIndex = critter.type << 2;

                    // Type 2 adds eight copies of its box, each shifted by the pair offsets[2j],
                    // offsets[2j + 1]; an overlap with any copy counts.
                    if(critter.type == 2)
                    {
                        for(int j = 0; j < 8; j++)
                        {
                            if(GameCanvas.rectsOverlap(bx, by, stateBounds[stateOffsetIndex + 2], stateBounds[stateOffsetIndex + 3],
                                     lx + Critter.params[critterOffsetIndex] + critter.offsets[j << 1], critter.y + Critter.params[critterOffsetIndex + 1] + critter.offsets[(j << 1) + 1],
                                     Critter.params[critterOffsetIndex + 2], Critter.params[critterOffsetIndex + 3]))
                            {
                                hit = true;
                                break;
                            }
                        }
                    }

                    if(hit || GameCanvas.rectsOverlap(bx, by, stateBounds[stateOffsetIndex + 2], stateBounds[stateOffsetIndex + 3], lx + Critter.params[critterOffsetIndex], critter.y + Critter.params[critterOffsetIndex + 1], Critter.params[critterOffsetIndex + 2], Critter.params[critterOffsetIndex + 3]))
                    {
                        // A critter costs 20 energy, with its centre lx + bodyWidth / 2 as the hit
                        // side. State 5 is not damaged.
                        if(state != 5)
                            takeDamage(lx + (critter.bodyWidth >> 1), 20);
                    }
                }
            }
            else
            {
                Enemy enemy =(Enemy)child;

                int enemyOffsetIndex = (enemy.params[3] << 3) + (enemy.state == 3 ? 4 : 0);
                int ex = enemy.x + Enemy.hitboxOffsets[enemyOffsetIndex];
                int ey = enemy.y + Enemy.hitboxOffsets[enemyOffsetIndex + 1];
                if(GameCanvas.rectsOverlap(bx, by, stateBounds[stateOffsetIndex + 2], stateBounds[stateOffsetIndex + 3], ex, ey, Enemy.hitboxOffsets[enemyOffsetIndex + 2], Enemy.hitboxOffsets[enemyOffsetIndex + 3]))
                {
                    // damage
                    if(enemy.params[1] == 0)
                    {
                        // params[1] 0 marks a damaging enemy and 1 a solid one. params[4] below
                        // 200 is an immediate hit of that size. From 200 up it starts damage over
                        // time lasting params[4] - 180 updates at params[5] each, so 230 gives 50
                        // updates.
                        if(enemy.params[4] < 200)
                        {
                            // State 5 takes damage only from index 7. A busy state 2 is not
                            // damaged unless entry 5 of the enemy's 14-int preset row is 3 or
                            // more.
                            if((state != 5 || enemy.index == 7) && (!Player2.busy || state != 2 || Enemy.presets[enemy.index * 14 + 5] >= 3))
                                takeDamage(ex, enemy.params[4]);
                        }
                        else
                        {
                            hitUntil = frameCount + (enemy.params[4] - 180);
                            hitStrength = enemy.params[5];
                        }
                    }
                    // solid block: push out along the shorter horizontal overlap
                    else
                    {
                        // Example: a body at bx 10, 18 wide, ends at 28, and an enemy at ex 20, 30
                        // wide, ends at 50. d0 is 8 and d1 is 40, so x moves left by 8.
                        int right = bx + stateBounds[stateOffsetIndex + 2];
                        int enemyRight = ex + Enemy.hitboxOffsets[enemyOffsetIndex + 2];
                        int d0 = right - ex;
                        int d1 = enemyRight - bx;
                        if(GameCanvas.abs(d0) < GameCanvas.abs(d1))
                            x -= d0;
                        else
                            x += d1;
                    }
                }
            }
        }
    }

    /**
     * Resolves the body box against moving platforms in GameScreen.lowerLayer, then against the
     * static blockers, then decides whether to start a fall, then collects at most one overlay
     * pickup. flags is 0 from update and 1 from changeState's sweep, which ignores damaging tiles.
     * A living base-form player lands through landAt; any other case gets a direct snap.
     */
    public final void moveAndCollide(int flags)
    {
        int stateOffsetIndex = state << 2;
        boolean onGroundTile = false;
        boolean blocked = false;
        boolean platformSnap = false;
        boolean ladderTouched = false;
        int blockerCount = GameScreen.lowerLayer.getChildCount();
        // Platforms are ignored in states 6 and 3. Only platforms within 20 px of the player
        // horizontally are tested.
        if(blockerCount > 0 && state != 6 && state != 3)
        {
            int sx1 = x - 20;
            int sx2 = x + playerWidth + 20;

            // falling: test against the span the platform moved through
            if(velocityY > 0)
            {
                for(int i = 0; i < blockerCount; i++)
                {
                    PatternMover p = (PatternMover)GameScreen.lowerLayer.getChild(i);

                    if(p.x + p.width > sx1 && sx2 > p.x)
                    {
                        // The catch box spans the platform top (p.y + 3) at both its previous and
                        // its current place. Its top is the higher of the two and its height is 10
                        // + |dy|. With p.y 100 and dy 4: y2 is 103, py1 is 99, and the box runs
                        // from 99 to 113.
                        int y2 = p.y + 3;
                        int py1 = y2 - p.dy;
                        int py2 = y2;
                        int boxY = p.dy < 0 ? py2 : py1;

                        int h = 10 + GameCanvas.abs(p.dy);

                        if(GameCanvas.rectsOverlap(x + stateBounds[stateOffsetIndex], y + stateBounds[1 + stateOffsetIndex],
                             stateBounds[2 + stateOffsetIndex], stateBounds[3 + stateOffsetIndex], p.x, boxY, p.width, h))
                        {
                            int groundY = py2 - playerHeight;
                            py1 -= playerHeight;
                            // Landing requires that the feet were at or above the platform's
                            // previous top one step back (y - velocityY) and are now at or below
                            // its current top. A player rising through the platform is not caught.
                            if(y - velocityY <= py1 && y >= groundY)
                            {
                                if(state == 0 && energy > 0)
                                    landAt(x, groundY);
                                else
                                {
                                    jumping = false;
                                    velocityY = 0;
                                    y = groundY;
                                }
                                platformSnap = true;

                                // A rider moves with the platform's dx, and any wall overlap that
                                // causes is pushed out horizontally.
                                x += p.dx;
                                x += distanceToSurface(0);
                                // duration is set only while it is 0, so a platform's duration is
                                // written once and not restarted while the player keeps riding it.
                                if(p.duration == 0)
                                    p.duration = p.tick + 8;

                                break;
                            }
                        }
                    }
                }
            }

            // standing on a platform
            if(!platformSnap)
            {
                for(int i = 0; i < blockerCount; i++)
                {
                    PatternMover p = (PatternMover)GameScreen.lowerLayer.getChild(i);

                    if(p.x + p.width > sx1 && sx2 > p.x)
                    {
                        int groundY = (p.y + 3) - playerHeight;
                        // When the player is not landing from a fall, a 1 px strip at the feet,
                        // shifted by the platform's dy, is tested against a 10 px band at the
                        // platform top. platformSnap takes the result directly.
                        if(platformSnap = GameCanvas.rectsOverlap(x + stateBounds[stateOffsetIndex], y + playerHeight + p.dy,
                             stateBounds[2 + stateOffsetIndex], 1, p.x, p.y + 3, p.width, 10))
                        {
                            y = groundY;
                            x += p.dx;
                            x += distanceToSurface(0);
                            if(p.duration == 0)
                                p.duration = p.tick + 8;
                            break;
                        }
                    }
                }

            }
        }

        int tl, br;
        // The window runs along the scroll axis: x ranges with a 10 px margin for orientation 0, y
        // ranges with a 20 px margin otherwise.
        if(GameScreen.orientation == 0)
        {
            tl = x - 10;
            br = x + playerWidth + 10;
        }
        else
        {
            tl = y - 20;
            br = y + playerHeight + 20;
        }

        // blockers are stored as x, y, width, height, flags; sorted along the scroll axis
        outer: for(int i = 0; i < GameScreen.blockers.length; i += 5)
        {
            // orientation, 0 or 1, selects x and width or y and height from each five-int entry.
            int tlD = GameScreen.blockers[i + GameScreen.orientation];
            int brD = tlD + GameScreen.blockers[i + 2 + GameScreen.orientation];
            // The low byte holds a kind in bits 3 and up and a sub-value in bits 0 to 2. For
            // example, low byte 17 is kind 2 with sub-value 1.
            int flag = (GameScreen.blockers[i + 4] & 0xff) >> 3;

            if(brD > tl && br > tlD)
            {
                if(flag == 0) // solid
                {
                    // collisionSide picks the side from the current velocity. The cases below
                    // treat 0 as landing, 1 as hitting from below, and 2 and 3 as walls.
                    int dirs = GameScreen.collisionSide(velocityX, velocityY, x + stateBounds[stateOffsetIndex], y + stateBounds[1 + stateOffsetIndex],
                                             stateBounds[2 + stateOffsetIndex], stateBounds[3 + stateOffsetIndex], GameScreen.blockers[i],
                                             GameScreen.blockers[i + 1], GameScreen.blockers[i + 2], GameScreen.blockers[i + 3]);

                    switch(dirs)
                    {
                        case 0:
                        {
                            // land
                            if(state == 0)
                            {
                                // A living base-form player lands through landAt, which also sets
                                // mode 4. In every other case only y and vertical speed are set.
                                if(energy > 0)
                                {
                                    landAt(x, GameScreen.blockers[i + 1] - playerHeight);
                                    x += distanceToSurface(0);
                                }
                                else
                                {
                                    velocityY = 0;
                                    y = GameScreen.blockers[i + 1] - playerHeight;
                                }
                            }
                            else
                            {
                                Player2.jumping = false;
                                velocityY = 0;
                                y = GameScreen.blockers[i + 1] - playerHeight;
                            }
                            onGroundTile = true;

                            break;
                        }
                        case 1:
                            // bonk
                            y -= velocityY;
                            break;
                        case 2:
                        case 3:
                            // Wall contact undoes this update's horizontal step. In state 2 the
                            // player also rebounds: pushed vertically out of the blocker, facing
                            // and velocityX reversed, launched at -20, and the rebound counted in
                            // Critter.hits.
                            x -= velocityX;

                            // bounce back off walls
                            if(state == 2)
                            {
                                y += distanceToSurface(1);

                                facing = 1 - facing;
                                velocityX = -velocityX;
                                velocityY = -20;
                                Player2.jumping = true;

                                Critter.hits++;
                            }
                    }
                }
                else
                {
                    boolean colliding = GameCanvas.rectsOverlap(x + stateBounds[stateOffsetIndex], y + stateBounds[1 + stateOffsetIndex],
                                                             stateBounds[2 + stateOffsetIndex], stateBounds[3 + stateOffsetIndex], 
                                                             GameScreen.blockers[i], GameScreen.blockers[i + 1],
                                                             GameScreen.blockers[i + 2], GameScreen.blockers[i + 3]);
                    switch(flag)
                    {
                        // platform
                        case 1:
                            // A one-way platform catches the player only when falling through its
                            // top, using the same one-step-back test as moving platforms. While
                            // resting at velocityY 0, a 1 px strip under the feet keeps blocked
                            // set, so the fall check does not fire.
                            if(state != 6 && state != 3)
                            {
                                if(velocityY > 0 && colliding)
                                {
                                    int groundY = GameScreen.blockers[i + 1] - playerHeight;
                                    if(y - velocityY <= groundY && y >= groundY)
                                    {
                                        if(state == 0 && energy > 0)
                                        {
                                            landAt(x, groundY);
                                            x += distanceToSurface(0);
                                        }
                                        else
                                        {
                                            Player2.jumping = false;
                                            velocityY = 0;
                                            y = groundY;
                                        }
                                        blocked = true;
                                        // Landing on a one-way platform ends the whole scan for
                                        // this update.
                                        break outer;
                                    }
                                }
                                else if(velocityY == 0 && GameCanvas.rectsOverlap(x + stateBounds[stateOffsetIndex], y + playerHeight, stateBounds[2 + stateOffsetIndex], 1, GameScreen.blockers[i], GameScreen.blockers[i + 1], GameScreen.blockers[i + 2], GameScreen.blockers[i + 3]))
                                    blocked = true;
                            }
                            break;
                            
                        // damaging tile
                        case 2:
                            // Skipped during changeState sweeps (flags 1) and in mode 8. Sub-value
                            // 0 deals 10 once invulnerability has expired, except in state 5.
                            // Sub-value 1 starts an endless drain of 1 per update through
                            // hitUntil. Sub-value 2 ends any drain.
                            if(colliding && flags == 0 && Player2.mode != 8)
                            {
                                int flagData = GameScreen.blockers[i + 4] & 0xff;

                                flagData &= 7;
                                if(flagData == 0)
                                {
                                    if(frameCount > invulnerableUntil)
                                    {
                                        if(state != 5)
                                            takeDamage(Integer.MIN_VALUE, 10);
                                        break;
                                    }
                                }
                                else if(flagData == 1)
                                {
                                    // damage over time
                                    hitUntil = Integer.MAX_VALUE;
                                    hitStrength = 1;
                                    break;
                                }
                                else if(flagData == 2)
                                {
                                    hitUntil = Integer.MIN_VALUE;
                                }
                            }
                            break;

                        // level change
                        case 3:
                        {
                            if(colliding && !GameScreen.alertFlag)
                            {
                                int level = GameScreen.blockers[i + 4] >> 16;
                                // In levelIndex 5 below stageIndex 9, the exit comes from
                                // mazeExits; elsewhere the whole fifth int is passed on. The index
                                // is ((stageIndex << 2) + level) & 0xff because + binds before &,
                                // so stageIndex 2 with level 1 gives 9.
                                int value = GameScreen.levelIndex == 5 && GameScreen.stageIndex < 9 ? GameScreen.mazeExits[(GameScreen.stageIndex << 2) + level & 0xff] : GameScreen.blockers[i + 4];
        
                                GameScreen.changeState(GameScreen.STATE_TRANS, value);
                                // This returns at once, so the onLadder update, the fall check and
                                // pickup collection are skipped for this frame.
                                return;
                            }
                            break;
                        }
                        
                        // ladder
                        case 4:
                        {
                            if(colliding && energy > 0)
                            {
                                ladderTouched = true;
                                // ladderY puts the player's centre on the ladder tile's top edge:
                                // the blocker's y minus half the player's height.
                                Player2.ladderY = GameScreen.blockers[i + 1] - (playerHeight >> 1);

                                // On first contact, forms other than 0 and 3 drop to the base
                                // form, and the base form lands at ladderY. Either way the scan
                                // ends.
                                if(!onLadder)
                                {
                                    if(state != 0 && state != 3)
                                    {
                                        changeState(0, 0);
                                        break outer;
                                    }
                                    if(state == 0)
                                    {
                                        landAt(x, Player2.ladderY);
                                        x += distanceToSurface(0);
                                    }
                                    break outer;
                                }
                            }
                            break;
                        }
                        
                        // trigger
                        case 5:
                        {
                            if(colliding)
                            {
                                // The sub-value, 0 to 7, selects the action. Values up to 6 act
                                // only while that stage is uncleared: they show strings[value +
                                // 13] wrapped at 214 and pause with 3 + value. Value 7 pauses with
                                // 2 while savePromptDone is 0.
                                int value = GameScreen.blockers[i + 4] & 0xff & 7;
                                if(value <= 6 && GameScreen.clearedStages[value] == 0)
                                {
                                    GameScreen.scrollOffset = 0;
                                    GameScreen.wrappedLines = GameScreen.wrapText(GameScreen.strings[value + 13], 214);
                                    
                                    MK1Midlet.game.pauseGame(3 + value);
                                    break;
                                }
                                if(value == 7 && GameScreen.savePromptDone == 0)
                                {
                                    MK1Midlet.game.pauseGame(2);
                                }
                            }
                            break;
                        }
                    }
                }
            }
            else if(tlD > br)
                break;
        }

        // cancel the hover lift once off the ladder
        if(onLadder && !ladderTouched && velocityY == -7)
            velocityY = 0;
        // set from the ladder contact of this moveAndCollide
        onLadder = ladderTouched;

        // nothing underneath: start falling
        if(!onGroundTile && !blocked && state != 6 && state != 3 && !onLadder && !platformSnap
             && GameScreen.findBlocker(x + stateBounds[stateOffsetIndex], y + stateBounds[stateOffsetIndex + 1],
                         stateBounds[2 + stateOffsetIndex], stateBounds[3 + stateOffsetIndex] + 1, 0) == -1
             && velocityY == 0)
        {
            // With nothing solid one pixel below the body and no vertical motion, a living
            // base-form player outside modes 5 and 6 enters the fall mode. Any other case only
            // gets gravity back through jumping.
            if(state == 0 && mode != 5 && mode != 6 && energy > 0)
                setAction(3, 0);
            else
                Player2.jumping = true;
        }

        int overlayCount = GameScreen.overlay.getChildCount();
        boolean collected = false;
        // Pickups are not collected with no energy. blockerCount is reused as the loop index and
        // still holds the taken child's index after the break, which the removal below uses.
        if(overlayCount <= 0 || energy <= 0)
            return;

        for(blockerCount = 0; blockerCount < overlayCount; blockerCount++)
        {
            Container child = GameScreen.overlay.getChild(blockerCount);
            int cx = child.x;
            int cy = child.y;

            // Each pickup is a 12 x 12 box at the child's position. Only the first overlapping one
            // is taken per update.
            if(GameCanvas.rectsOverlap(x + stateBounds[stateOffsetIndex], y + stateBounds[1 + stateOffsetIndex],
                 stateBounds[2 + stateOffsetIndex], stateBounds[3 + stateOffsetIndex], cx, cy, 12, 12))
            {
                GameScreen.addEffect(cx, cy, 10);
                int layer = child.layer;
                // The child's layer encodes the pickup: the low byte is the kind and bits 8 to 15
                // are the record number.
                int t = layer & 0xff;
                // Low-byte values below 10 also record the pickup: field 4 of its five-int pickup
                // record and a save-slot flag placed after the room entries.
                if(t < 10)
                {
                    int key = layer >> 8 & 0xff;

                    GameScreen.pickups[(key * 5) + 4] = 1;
                    GameScreen.saveSlots[GameScreen.levelIndex][2 + key + (GameScreen.rooms.length / 5)] = 1;
                }

                // After % 10: kind 0 adds a quarter of maxEnergy and kind 1 a half, so maxEnergy
                // 200 gives 50 or 100. Kind 2 raises maxEnergy by 100, kind 3 raises maxStateTimer
                // by 100, and kinds 4 and up set levelStars[t - 4]. Energy is then capped at
                // maxEnergy.
                t %= 10;
                int e = 0;
                int mE = 0;
                int mT = 0;
                switch(t)
                {
                    case 0:
                    case 1:
                    {
                        e = (maxEnergy >> (2 - t));
                        break;
                    }
                    case 2:
                    {
                        mE = 100;
                        break;
                    }
                    case 3:
                    {
                        mT = 100;
                        break;
                    }
                }

                if(t > 3)
                    GameScreen.levelStars[t - 4] = 1;

                maxEnergy += mE;
                Player2.maxStateTimer += mT;
                energy += e;

                if(energy > maxEnergy)
                    energy = maxEnergy;

                collected = true;
                break;
            }
        }
        
        if(collected)
            GameScreen.overlay.removeChild(blockerCount);
    }
    
    /**
     * Returns how far to move along x (flag 0) or y (flag 1) to leave the first blocker
     * overlapping the body box, or 0 when none overlaps. It chooses the nearer side and adds 1 px
     * of clearance. Example along x: a blocker spanning 100 to 120 against a player at x 90, width
     * 24, offset 3 (span 93 to 114); 14 is less than 27, so the result is -15, leaving the right
     * edge at 99.
     */
    public final int distanceToSurface(int flag)
    {
        int stateOffsetIndex = state << 2;
        int i = GameScreen.findBlocker(x + stateBounds[stateOffsetIndex], y + stateBounds[1 + stateOffsetIndex], stateBounds[2 + stateOffsetIndex], stateBounds[3 + stateOffsetIndex], 0);
        if(i != -1)
        {
            int obj1 = GameScreen.blockers[i + flag];
            int obj2 = obj1 + GameScreen.blockers[i + 2 + flag];
            
            int playerObj1, playerObj2;
            if(flag == 0)
            {
                playerObj1 = x;
                playerObj2 = x + playerWidth;
            }
            else
            {
                playerObj1 = y;
                playerObj2 = y + playerHeight;
            }
            
            // Only the near edge gets the body offset; the far edge uses the full sprite width or
            // height.
            playerObj1 += stateBounds[flag + stateOffsetIndex];
            
            if(GameCanvas.abs(playerObj2 - obj1) < GameCanvas.abs(playerObj1 - obj2))
                return obj1 - playerObj2 - 1;
            return obj2 - playerObj1 + 1;
        }
        return 0;
    }
    
    /**
     * Places the player and clears jumping. Unless mode 5 is running, it returns to mode 4, and
     * then goes straight into mode 1 when lastKey shows key 2 or 5 still pressed.
     */
    public final void landAt(int landX, int landY)
    {
        setPosition(landX, landY);
        // setAction(4) returns early when mode is already 4, as after a knockback
        Player2.jumping = false;
        
        if(mode != 5)
        {
            setAction(4, 0);
            
            int exclusiveKey = Player2.lastKey & 0xffff;
            int key = ((Player2.lastKey & 0xffff0000) >> 16) & 0xffff;
            if(key == 1 && (exclusiveKey == 2 || exclusiveKey == 5))
                setAction(1, exclusiveKey == 2 ? 0 : 1);
        }
    }
    
    /**
     * Moves selectedLevel one step, back for key 0 and forward for key 1, wrapping between 1 and
     * 6, and recurses past levels whose star is 0. The first loop ensures at least one star
     * exists, so the recursion ends. With only levels 2 and 5 unlocked, stepping forward from 5
     * skips 6, wraps, skips 1 and stops at 2.
     */
    public static final void cycleSelection(int key)
    {
        boolean unlocked = false;
        for(int i = 0; i < 6; i++)
        {
            if(GameScreen.levelStars[i] == 1)
            {
                unlocked = true;
                break;
            }
        }
        
        if(!unlocked) return;
        
        selectedLevel += key == 0 ? -1 : 1;
        if(selectedLevel < 1)
            selectedLevel = 6;
        if(selectedLevel > 6)
            selectedLevel = 1;
        if(GameScreen.levelStars[selectedLevel - 1] == 0)
            cycleSelection(key);
    }
    
    /**
     * Every event is recorded in lastKey first; a press of key 5 gives 0x10005. Presses of 103 and
     * 102 open the menu or pause in any mode. Other input is ignored in mode 9 and is otherwise
     * routed by form.
     */
    public final void onKeyEvent(int keyDowned, int key)
    {
        Player2.lastKey = ((keyDowned & 0xffff) << 16) | (key & 0xffff);
        if(keyDowned == 1)
        {
            if(key == 103)
            {
                GameScreen.changeState(GameScreen.STATE_MENU, 0);
                return;
            }
            else if(key == 102)
            {
                MK1Midlet.game.pauseGame(1);
                return;
            }
        }
        
        if(mode == 9) return;
        
        if(state == 0)
            handleKeyInWorld(keyDowned, key);
        else
            handleKeyInLevel(keyDowned, key);
    }
    
    /**
     * Clears the recorded key so no press reads as held, and stops a mode 1 walk by landing in
     * place.
     */
    public final void resetInput()
    {
        lastKey = 0;
        if(state == 0 && mode == 1)
            landAt(x, y);
    }
    
    /**
     * Input for the base form. Keys 2 and 5 set facing to 0 and 1. In modes 2 and 3, each press
     * adds 4 toward that side, capped at 8, so 6 + 4 becomes 8. In mode 4 they start mode 1.
     */
    public final void handleKeyInWorld(int keyDowned, int key)
    {
        switch(keyDowned)
        {
            case 1: // key pressed
            {
                switch(key)
                {
                    case 106:
                    // 106 steps the selection back and 107 steps it forward, except during mode 6.
                    case 107: if(mode != 6) cycleSelection(key - 106); break;
                    case 2:
                    case 5:
                    {
                        facing = key == 5 ? 1 : 0;
                        switch(mode)
                        {
                            case 2:
                            {
                                velocityX += key == 5 ? 4 : -4;
                                if(GameCanvas.abs(velocityX) >= 8)
                                    velocityX = facing == 0 ? -8 : 8;
                                break;
                            }
                            case 3:
                            {
                                if(sequenceIndex != 6 + facing)
                                {
                                    int savedY = velocityY;
                                    play(facing + 6, true);
                                    velocityY = savedY;
                                }
                                velocityX += key == 5 ? 4 : -4;
                                if(GameCanvas.abs(velocityX) >= 8)
                                    velocityX = facing == 0 ? -8 : 8;
                                break;
                            }
                            case 4: setAction(1, facing); break;
                        }
                        break;
                    }
                    case 109:
                    case 108:
                    // 108 and 109 jump with facing 0 and 1, and key 1 jumps straight up keeping
                    // the current facing. All three work only from mode 4.
                    case 1:
                    {
                        if(mode == 4)
                        {
                            facing = key == 1 ? facing : key - 108;
                            setAction(2, 0);
                            if(key == 1)
                                velocityX = 0;
                        }
                        break;
                    }
                    case 101:
                    {
                        // 101 starts mode 5 from any mode below 6 while off the ladder.
                        if(mode < 6 && !onLadder)
                            setAction(5, 0);
                        break;
                    }
                    case 105:
                    {
                        // 105 starts mode 6 from mode 4 off the ladder, or on the ladder when
                        // ladderNear is set and selectedLevel is 3.
                        if(mode == 4 && !onLadder || onLadder && (selectedLevel == 3 && ladderNear))
                        {
                            setAction(6, 0);
                        }
                        break;
                    }
                }
                break;
            }
            case 2: // key released
            {
                // Releasing 2 or 5 in mode 1 stops the walk by landing in place.
                if(key == 2 || key == 5)
                {
                    if(mode == 1)
                    {
                        landAt(x, y);
                    }
                }
            }
        }
    }
    
    /**
     * Input for forms 1 to 6: 105 returns to the base form, 2 and 5 steer, 101 acts, and 1 and 6
     * move vertically in states 3 and 6.
     */
    public final void handleKeyInLevel(int keyDowned, int key)
    {
        switch(keyDowned)
        {
            case 1: // key pressed
            {
                switch(key)
                {
                    case 105:
                    {
                        changeState(0, 0);
                        break;
                    }
                    case 2:
                    case 5:
                    {
                        int savedFacing = facing;
                        facing = key == 5 ? 1 : 0;
                        
                        // States 1 and 2 turn on the spot; only state 1 also walks, at 2 per
                        // update.
                        if(state == 1 || state == 2)
                        {
                            if(sequenceIndex != facing)
                                play(facing, true);
                            if(state == 1)
                                velocityX = (facing == 1) ? 2 : -2;
                        }
                        else if(state == 3 || state == 6)
                        {
                            // Each press adds 5 toward the key's side, and is undone if the speed
                            // would exceed 5. Speed 5 plus right stays 5; speed 5 plus left gives
                            // 0. velocityX is kept across play.
                            int dir = key == 5 ? 5 : -5;
                            int savedX = velocityX;
                            if(sequenceIndex != facing)
                                play(facing, true);
                            velocityX = savedX;

                            velocityX += dir;
                            if(GameCanvas.abs(velocityX) > 5)
                                velocityX -= dir;
                        }
                        else if(state == 4)
                        {
                            // A running, unfinished spawn sequence (savedFacing + 2) blocks
                            // turning. Otherwise state 4 walks at 3.
                            if(sequenceIndex == savedFacing + 2 && !finished)
                                break;
                            if(sequenceIndex != facing + 4)
                                play(facing + 4, true);
                            velocityX = facing == 1 ? 3 : -3;
                        }
                        else if(sequenceIndex != facing + 2)
                            play(facing + 2, true);
                        break;
                    }
                    case 101:
                    {
                        // States 1 and 2 set busy, so interactAll runs.
                        if(state == 1 || state == 2)
                        {
                            busy = true;
                            if(state == 2 && sequenceIndex != facing + 2)
                            {
                                play(2 + facing, true);
                                break;
                            }
                            play(2, true);
                            break;
                        }
                        else if(state == 4)
                        {
                            // Skipped while sequence facing + 2 is still playing or a child is
                            // still held. Otherwise update's state 4 steps create the child at
                            // stateDeadline, 3 updates on.
                            if(!(sequenceIndex != facing + 2 || finished) || getChildCount() != 0)
                                break;
                            spawnSide = facing;
                            Player2.stateDeadline = Player2.frameCount + 3;
                            play(facing + 2, false);
                            break;
                        }
                        else if(state == 5 && sequenceIndex != facing + 4)
                        {
                            // busy stays set until update sees the one-shot sequence facing + 4
                            // finish.
                            busy = true;
                            play(facing + 4, false);
                            break;
                        }
                        break;
                    }
                    case 1:
                    case 6:
                    {
                        if(state == 3 || state == 6)
                        {
                            // Same clamp as the horizontal case: key 1 adds -5, key 6 adds 5, and
                            // a result with magnitude above 5 is undone.
                            int n = key == 1 ? -5 : 5;
                            velocityY += n;
                            if(GameCanvas.abs(velocityY) > 5)
                                velocityY -= n;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: // key released
            {
                if(key == 2 || key == 5)
                {
                    // Releasing 2 or 5 returns states 1 and 2 to the facing sequence and stops the
                    // state 1 walk. In state 4, a spawn sequence already playing is left to
                    // finish.
                    if(state == 1 || state == 2)
                    {
                        if(sequenceIndex != facing)
                            play(facing, true);
                        if(state == 1)
                            velocityX = 0;
                    }
                    else if(state == 4)
                    {
                        if(sequenceIndex != facing + 2)
                            play(facing, true);
                    }
                    else if(state == 5)
                    {
                        play(facing, true);
                    }
                }
            }
            
        }
    }
}
