/*
 * Drives one moving figure on a 176-pixel-wide track, made of a body sprite and a second sprite,
 * shadow, that serves as a launched effect or as a source of motion. Behaviour is chosen by kind
 * (0 to 5) and a numeric state. update turns elapsed time into a pixel step and dispatches to the
 * kind's routine, which advances animations, walks through moveStep and changes state. setHeights
 * then snaps or lands the body on a ground height map. hit applies damage, and die starts the
 * death animation in state 2, which every routine moves to state 3 once the animation finishes.
 */
import javax.microedition.lcdui.Graphics;

public class Walker {

    /**
     * 0 is normal walking, 2 is dying and 3 is finished dying; values 5 to 10 are phases used only
     * by particular kinds, described in their update routines.
     */
    public int state = 0;
    /**
     * 0 moves toward x 0 and usually uses the lower animation of each pair (0, 2, 4, 6, 8, 13); 1
     * moves toward x 175 and uses the higher one. moveStep flips it at the track edges.
     */
    public int direction;
    public int hp;
    public AnimatedSprite body;
    public AnimatedSprite shadow;
    public int kind;
    public int id;
    /**
     * Time to cross the 176-pixel track, in the same units as the delta passed to update.
     */
    protected int crossTime;
    protected int maxHp;
    protected int elapsed;
    public int row;
    /**
     * Per-kind scratch values whose length and meaning are set in reset; the array is created on
     * the first reset and reused after that.
     */
    protected int[] timers;
    protected int windX;
    protected int windY;
    protected XorShiftRandom rng;
    /**
     * Ground y for each x column, supplied by setHeights; a larger y is lower ground. Landing and
     * fall checks read it, so it must be set before a kind 1 walker lands or a kind 5 walker
     * falls.
     */
    protected int[] heights;

    /**
     * body and shadow share the one sheet. kind is assigned before reset runs, because reset uses
     * it to set up timers and the start position.
     */
    public Walker(int baseHp, int id, int direction, SpriteSet sheet, int crossTime, int kind, int row, int baseY) {
        this.maxHp = baseHp;
        hp = baseHp;
        this.id = id;
        this.direction = direction;
        this.crossTime = crossTime;
        this.row = row;
        this.kind = kind;
        rng = new XorShiftRandom();
        body = new AnimatedSprite();
        body.setSheet(sheet);
        shadow = new AnimatedSprite();
        shadow.setSheet(sheet);
        reset(direction, baseY);
    }

    /**
     * Restores full hp and state 0, faces the given direction and places the body at its entry
     * edge: near x 175 for direction 0 and near x 0 for direction 1, each shifted by half the
     * frame's x offset. Kinds 4 and 5 then override the position, and kind 4 starts in state 8 so
     * that setHeights can place it.
     */
    public void reset(int direction, int baseY) {
        state = 0;
        hp = maxHp;
        this.direction = direction;
        body.setAnimation(direction);
        if (direction == 0) {
            setX(175 + body.getFrameOffsetX(0) / 2);
        } else {
            setX(0 - body.getFrameOffsetX(0) / 2);
        }
        switch (kind) {
            case 1:
                if (timers == null) {
                    timers = new int[2];
                }
                timers[0] = 0;
                // For kind 1, timers[0] counts time since the last jump, and timers[1] is a
                // cooldown of 2000 plus rng.nextInt(1000) that must run out before the first jump.
                timers[1] = rng.nextInt(1000) + 2000;
                break;
            case 2:
                if (timers == null) {
                    timers = new int[4];
                }
                timers[0] = 0; //cumulative delta
                timers[1] = 0;
                timers[2] = 0;
                // timers[3] is counted down in updateDrop; shadow animation 12 marks the shadow as
                // idle, which updateDrop requires before it launches.
                timers[3] = rng.nextInt(1000) + 1000;
                shadow.setAnimation(12);
                break;
            case 3:
                if (timers == null) {
                    timers = new int[1];
                }
                // Fuse length for updateBomb, which reloads it when the walker stops.
                timers[0] = 1500;
                break;
            case 4:
                if (timers == null) {
                    timers = new int[1];
                }
                // Kind 4 ignores the entry edge. It starts at x 140 or 35 by direction, moves to
                // 88 when rng.nextInt(3) returns 0, and waits in state 8 until setHeights places
                // it.
                timers[0] = 4000;
                shadow.setAnimation(8);
                if (this.direction == 0) {
                    body.setX(140);
                } else {
                    body.setX(35);
                }
                if (rng.nextInt(3) == 0) {
                    body.setX(88);
                }
                body.setY(204 + body.getFrameOffsetY(0));
                state = 8;
                break;
            case 5:
                if (timers == null) {
                    timers = new int[3];
                }
                // For kind 5, timers[0] delays the fall check and timers[1] remembers the starting
                // direction. timers[2] is the target x: 116 or 132 when entering at direction 0,
                // and 58 or 44 at direction 1.
                timers[0] = 4000;
                timers[1] = this.direction;
                if (this.direction == 0) {
                    if (rng.nextInt(2) == 0) {
                        timers[2] = 116;
                    } else {
                        timers[2] = 132;
                    }
                    shadow.setAnimation(8);
                } else {
                    if (rng.nextInt(2) == 0) {
                        timers[2] = 58;
                    } else {
                        timers[2] = 44;
                    }
                    shadow.setAnimation(9);
                }
                // The start height is baseY plus 1.5 or 2 times the frame's y offset, picked at
                // random; the integer halving drops any odd remainder.
                if (rng.nextInt(2) == 0) {
                    body.setY(baseY + body.getFrameOffsetY(0) + body.getFrameOffsetY(0) / 2);
                } else {
                    body.setY(baseY + body.getFrameOffsetY(0) + body.getFrameOffsetY(0));
                }
                break;
        }
    }

    /**
     * Stores delta, which the routines read as elapsed, and dispatches on kind; a kind outside
     * 0..5 does nothing.
     */
    public void update(int delta, int windX, int windY) {
        elapsed = delta;
        this.windX = windX;
        this.windY = windY;
        // distance covered this frame on the 176-pixel wide track
        double step = 176.0 / crossTime * delta;
        switch (kind) {
            case 0:
                updateIdle(step);
                break;
            case 1:
                updateWalk(step);
                break;
            case 2:
                updateDrop(step);
                break;
            case 3:
                updateBomb(step);
                break;
            case 4:
                updateTimed();
                break;
            case 5:
                updateFall(step);
                break;
        }
    }

    /**
     * Kind 1 walks while outside the visible window and holds its x inside it. It jumps once 800
     * units have passed since the last jump and the initial cooldown has run out. A jump runs
     * shadow animation 10 in state 5 and then 11 in state 6, and the body follows the shadow's
     * per-frame y change.
     */
    public void updateWalk(double move) {
        switch (state) {
            case 0:
                // A hurt animation (4 or 5, set by hit) plays to its end, and then the walk
                // animation resumes.
                if (body.getAnimation() == 4 || body.getAnimation() == 5) {
                    if (!body.advance(elapsed)) {
                        if (direction == 0) {
                            body.setAnimation(0);
                        } else {
                            body.setAnimation(1);
                        }
                    }
                } else {
                    body.advance(elapsed);
                }
                timers[0] += elapsed;
                if (timers[1] > 0) {
                    timers[1] -= elapsed;
                }
                
                // The window is half the frame x offset up to 176 minus that, excluding the upper
                // bound. The walker moves only outside it, so it enters the screen and then stays
                // put between jumps.
                if (body.getX() >= 0 + body.getFrameOffsetX(0) / 2 && body.getX() < 176 - body.getFrameOffsetX(0) / 2) {
                    if (timers[0] >= 800 && timers[1] <= 0) {
                        // timers[1] is not reloaded, so later jumps need only the 800-unit gap.
                        timers[0] = 0;
                        state = 5;
                        shadow.setAnimation(10);
                        if (direction == 0) {
                            body.setAnimation(6);
                        } else {
                            body.setAnimation(7);
                        }
                    }
                } else {
                    moveStep(move);
                }
                break;
            case 2:
                if (!body.advance(elapsed)) {
                    state = 3;
                }
                break;
            case 5:
            case 6:
                
                // The two state tests run in sequence, so the tick that switches to state 6 also
                // runs the state 6 step.
                if (state == 5) {
                    if (shadow.advance(elapsed)) {
                        body.advance(elapsed);
                        body.setY(body.getY() + shadow.getY() - shadow.getPrevY());
                    } else {
                        state = 6;
                        shadow.setAnimation(11);
                        if (direction == 0) {
                            body.setAnimation(8);
                        } else {
                            body.setAnimation(9);
                        }
                        
                        // At the switch to the second phase the body is raised by the shadow
                        // frame's height.
                        body.setY(body.getY() - shadow.getFrameHeight(0));
                    }
                }
                
                if (state == 6) {
                    shadow.advance(elapsed);
                    body.setY(body.getY() + shadow.getY() - shadow.getPrevY());
                    int wy = 0;
                    
                    // The ground lookup clamps x to the ends of the height map. Once the body's y
                    // passes the ground it is snapped onto it, walking resumes and the shadow's y
                    // is reset.
                    if (body.getX() < 0) {
                        wy = heights[0];
                    } else if (body.getX() >= 175) {
                        wy = heights[heights.length - 1];
                    } else {
                        wy = heights[body.getX()];
                    }
                    if (body.getY() > wy) {
                        body.setY(wy);
                        state = 0;
                        if (direction == 0) {
                            body.setAnimation(0);
                        } else {
                            body.setAnimation(1);
                        }
                        shadow.setY(0);
                    }
                }
                
                // Horizontal movement continues through both jump phases.
                moveStep(move);
                break;
        }
    }

    /**
     * Kind 0 walks on every tick and bounces at the edges through moveStep; it has no behaviour
     * beyond the hurt and death animations.
     */
    public void updateIdle(double move) {
        switch (state) {
            case 0:
                moveStep(move);
                if (body.getAnimation() == 4 || body.getAnimation() == 5) {
                    if (!body.advance(elapsed)) {
                        if (direction == 0) {
                            body.setAnimation(0);
                        } else {
                            body.setAnimation(1);
                        }
                    }
                } else {
                    body.advance(elapsed);
                }
                break;
            case 2:
                if (!body.advance(elapsed)) {
                    state = 3;
                }
                break;
        }
    }

    /**
     * Kind 2 walks until it is inside the window, then idles on animation 13 or 14. After 3000
     * units in state 0 it plays 6 or 7 in state 8, then launches the shadow from its own position
     * in state 7. It returns to state 0 when the shadow animation ends or the shadow leaves the
     * track.
     */
    public void updateDrop(double move) {
        switch (state) {
            case 0:
                timers[0] += elapsed;
                timers[3] -= elapsed;
                
                // The hurt animation is advanced only here, and the later advance calls skip
                // animations 4 and 5, so it never advances twice in one tick.
                if (body.getAnimation() == 4 || body.getAnimation() == 5) {
                    if (!body.advance(elapsed)) {
                        if (direction == 0) {
                            body.setAnimation(0);
                        } else {
                            body.setAnimation(1);
                        }
                    }
                }
                // Unlike in updateWalk, this window includes its right bound.
                if (body.getX() >= 0 + body.getFrameOffsetX(0) / 2 && body.getX() <= 176 - body.getFrameOffsetX(0) / 2) {
                    // Shadow animation 12 means nothing is in flight; only then is the launch
                    // timer checked.
                    if (shadow.getAnimation() == 12) {
                        if (timers[0] >= 3000) {
                            if (direction == 0) {
                                body.setAnimation(6);
                            } else {
                                body.setAnimation(7);
                            }
                            state = 8;
                        } else {
                            if (direction == 0) {
                                if (body.getAnimation() != 13) {
                                    body.setAnimation(13);
                                }
                            } else {
                                if (body.getAnimation() != 14) {
                                    body.setAnimation(14);
                                }
                            }
                        }
                    }
                    
                    if (body.getAnimation() != 4 && body.getAnimation() != 5) {
                        body.advance(elapsed);
                    }
                } else {
                    if (body.getAnimation() != 4 && body.getAnimation() != 5) {
                        body.advance(elapsed);
                    }
                    moveStep(move);
                }
                break;
            case 2:
                boolean over = true;

                // While dying, a shadow in flight that has left the track is switched to 12. State
                // 3 waits until both the body and the shadow animations have finished.
                if (shadow.getX() + shadow.getFrameOffsetX(0) / 2 < 0 || shadow.getX() - shadow.getFrameOffsetX(0) / 2 > 176) {
                    if (shadow.getAnimation() == 8 || shadow.getAnimation() == 9) {
                        shadow.setAnimation(12);
                    }
                }
                if (body.advance(elapsed)) {
                    over = false;
                }
                if (shadow.advance(elapsed)) {
                    over = false;
                }
                
                if (over) {
                    state = 3;
                }
                break;
            case 7:
                if (body.getAnimation() == 4 || body.getAnimation() == 5) {
                    if (!body.advance(elapsed)) {
                        if (direction == 0) {
                            if (body.getAnimation() != 13) {
                                body.setAnimation(13);
                            }
                        } else {
                            if (body.getAnimation() != 14) {
                                body.setAnimation(14);
                            }
                        }
                    }
                } else {
                    body.advance(elapsed);
                }

                // Leaving the track ends the flight early with the same reset as a finished
                // animation: the shadow returns to 12 and the launch timer restarts from 0.
                if (shadow.getX() + shadow.getFrameOffsetX(0) / 2 < 0 || shadow.getX() - shadow.getFrameOffsetX(0) / 2 > 176) {
                    shadow.setAnimation(12);
                    state = 0;
                    timers[0] = 0;
                    return;
                }

                if (!shadow.advance(elapsed)) {
                    shadow.setAnimation(12);
                    state = 0;
                    timers[0] = 0;
                }
                break;
            case 8:
                if (!body.advance(elapsed)) {
                    if (direction == 0) {
                        shadow.setAnimation(8);
                        body.setAnimation(13);
                    } else {
                        shadow.setAnimation(9);
                        body.setAnimation(14);
                    }
                    // The shadow starts where the body stands and then moves by its own animation.
                    shadow.setX(body.x);
                    shadow.setY(body.y);
                    state = 7;
                }
                break;
        }
    }

    /**
     * Kind 3 walks until its x is within 44..132, then stops, starts a 1500-unit fuse and plays 6
     * or 7 in state 8. When the fuse runs out it plays 8 or 9 in state 9, and state 3 follows when
     * that animation ends, as it does after death.
     */
    public void updateBomb(double move) {
        switch (state) {
            case 0:
                if (body.getX() >= 44 && body.getX() <= 132) {
                    timers[0] = 1500;
                    state = 8;
                    if (direction == 0) {
                        body.setAnimation(6);
                    } else {
                        body.setAnimation(7);
                    }
                } else {
                    if (body.getAnimation() == 4 || body.getAnimation() == 5) {
                        if (!body.advance(elapsed)) {
                            if (direction == 0) {
                                body.setAnimation(0);
                            } else {
                                body.setAnimation(1);
                            }
                        }
                    } else {
                        body.advance(elapsed);
                    }
                    moveStep(move);
                }
                break;
            case 2:
            case 9:
                if (!body.advance(elapsed)) {
                    state = 3;
                }
                break;
            case 8:
                body.advance(elapsed);
                timers[0] -= elapsed;
                if (timers[0] <= 0) {
                    if (direction == 0) {
                        body.setAnimation(8);
                    } else {
                        body.setAnimation(9);
                    }
                    System.out.println("BOMB!!!!!!!!!");
                    state = 9;
                }
                break;
        }
    }

    /**
     * Kind 4 never moves. In state 0 it plays 6 or 7 once every 4000 units and then returns to 0
     * or 1. In state 10 it only animates while setHeights brings it down to the ground.
     */
    public void updateTimed() {
        switch (state) {
            case 0:
                // The countdown pauses while the hurt animation plays.
                if (body.getAnimation() == 4 || body.getAnimation() == 5) {
                    if (!body.advance(elapsed)) {
                        if (direction == 0) {
                            body.setAnimation(0);
                        } else {
                            body.setAnimation(1);
                        }
                    }
                } else {
                    if (timers[0] > 0) {
                        timers[0] -= elapsed;
                    }

                    if (timers[0] <= 0) {
                        if (direction == 0) {
                            body.setAnimation(6);
                        } else {
                            body.setAnimation(7);
                        }
                        timers[0] = 4000;
                    }

                    // If the countdown ran out on this tick, the one-shot animation has just
                    // started and is advanced here in the same tick.
                    if (body.getAnimation() == 6 || body.getAnimation() == 7) {
                        if (!body.advance(elapsed)) {
                            if (direction == 0) {
                                body.setAnimation(0);
                            } else {
                                body.setAnimation(1);
                            }
                        }
                    } else {
                        body.advance(elapsed);
                    }
                }
                break;
            case 2:
                if (!body.advance(elapsed)) {
                    state = 3;
                }
                break;
            case 10:
                shadow.advance(elapsed);
                body.advance(elapsed);
                break;
        }
    }

    /**
     * Kind 5 walks, and once timers[0] has run out it starts a fall (state 6) when it still faces
     * its starting direction and is just past the target x timers[2]. During the fall the body
     * follows the shadow's x and y changes and dies when it passes below the ground.
     */
    public void updateFall(double move) {
        boolean doEndFall = false;
        if (state == 0) {
            if (body.getAnimation() == 4 || body.getAnimation() == 5) {
                if (!body.advance(elapsed)) {
                    if (direction == 0) {
                        body.setAnimation(0);
                    } else {
                        body.setAnimation(1);
                    }
                }
            } else {
                body.advance(elapsed);
            }
            moveStep(move);

            timers[0] -= elapsed;
            if (timers[0] <= 0) {
                // Example with frame x offset 10: direction 1 and target 58 trigger at x 59..67,
                // and direction 0 and target 116 trigger at 107..115. timers[1] equal to direction
                // means moveStep has not turned the walker.
                if (timers[1] == 0 && direction == timers[1] && body.getX() < timers[2] && body.getX() > timers[2] - body.getFrameOffsetX(0)) {
                    doEndFall = true;
                } else if (timers[1] == 1 && direction == timers[1] && body.getX() > timers[2] && body.getX() < timers[2] + body.getFrameOffsetX(0)) {
                    doEndFall = true;
                }
            }
            
            if (doEndFall) {
                if (direction == 0) {
                    body.setAnimation(6);
                } else {
                    body.setAnimation(7);
                }
                state = 6;
                // When the fall starts, the body is shifted by the shadow frame's width and
                // height.
                body.setY(body.getY() + shadow.getFrameHeight(0));
                body.setX(body.getX() + shadow.getFrameWidth(0));
            }
        }
        // The state tests run in sequence, so the tick that starts a fall already advances it. A
        // walker that dies here still applies this tick's shadow motion before the state 2 step
        // runs.
        if (state == 6) {
            shadow.advance(elapsed);
            body.advance(elapsed);
            // The ground test uses the position before this tick's shadow motion. x below 0 uses
            // column 0, and x above 175 uses column 175.
            if (body.getX() >= 0 && body.getX() < 176) {
                if (body.getY() > heights[body.getX()]) {
                    die();
                }
            } else if (body.getX() < 0) {
                if (body.getY() > heights[0]) {
                    die();
                }
            } else {
                if (body.getY() > heights[175]) {
                    die();
                }
            }
            body.setY(body.getY() + shadow.getY() - shadow.getPrevY());
            body.setX(body.getX() + shadow.getX() - shadow.getPrevX());
        }
        if (state == 2) {
            if (!body.advance(elapsed)) {
                state = 3;
            }
        }
    }

    /**
     * Moves at least one pixel when the step is a fraction, otherwise it truncates the new x. From
     * x 10, a step of 2.7 gives 7 going left (3 pixels) but 12 going right (2 pixels); a step of
     * 0.4 gives 9 or 11, and a step of 0 leaves x at 10.
     */
    public void moveStep(double move) {
        switch (direction) {
            case 0:
                if (move > 0 && move < 1) {
                    body.setX(body.getX() - 1);
                } else {
                    body.setX((int) (body.getX() - move));
                }
                
                // At the left edge x is clamped to 0 and the walker turns to direction 1 with
                // animation 1; the right edge clamps to 175 and turns to direction 0 in the same
                // way.
                if (body.getX() <= 0) {
                    if (body.getAnimation() != 1) {
                        body.setAnimation(1);
                    }
                    if (body.getX() != 0) {
                        body.setX(0);
                    }
                    direction = +1;
                }
                break;
            case 1:
                if (move > 0 && move < 1) {
                    body.setX(body.getX() + 1);
                } else {
                    body.setX((int) (body.getX() + move));
                }
                
                if (body.getX() >= 176) {
                    if (body.getAnimation() != 0) {
                        body.setAnimation(0);
                    }
                    if (body.getX() != 175) {
                        body.setX(175);
                    }
                    direction = 0;
                }
                break;
        }
    }

    /**
     * Only the body is drawn; the shadow is reachable through getShadow.
     */
    public void paint(Graphics g) {
        body.paint(g);
    }

    public AnimatedSprite getShadow() {
        return shadow;
    }

    /**
     * Stores the ground map and aligns the body to it by kind. Kinds 0, 2 and 3 always snap to the
     * ground at their x, and kind 1 does so only while walking, so jumps are not snapped. Kind 5
     * only stores the map. An x outside the map uses its first or last column.
     */
    public void setHeights(int[] heights) {
        this.heights = heights;
        switch (kind) {
            case 0:
            case 2:
            case 3:
                if (body.getX() < 0) {
                    body.setY(heights[0]);
                } else if (body.getX() >= 175) {
                    body.setY(heights[heights.length - 1]);
                } else {
                    body.setY(heights[body.getX()]);
                }
                break;
            case 1:
                if (state == 0) {
                    if (body.getX() < 0) {
                        body.setY(heights[0]);
                    } else if (body.getX() >= 175) {
                        body.setY(heights[heights.length - 1]);
                    } else {
                        body.setY(heights[body.getX()]);
                    }
                }
                break;
            case 4:
                if (state == 8) {
                    // place the walker at the lowest ground of the height map (largest y)
                    int highpoint = heights[0];
                    // Ties keep the first highest column, and if no column is higher than column
                    // 0, the x set by reset is kept.
                    for (int i = 0; i < heights.length; i++) {
                        if (heights[i] > highpoint) {
                            highpoint = heights[i];
                            body.setX(i);
                        }
                    }
                    // The walker then faces toward x 88 and starts at the ground plus the frame's
                    // y offset in state 10.
                    if (body.getX() < 88) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                    body.setAnimation(direction);
                    body.setY(heights[body.getX()] + body.getFrameOffsetY(0));
                    state = 10;
                } else if (state == 10) {
                    // While the body's y is greater than the ground, it follows the shadow's y
                    // change; once at or above the ground it switches to state 0 and is snapped on
                    // later calls.
                    if (body.getY() > heights[body.getX()]) {
                        body.setY(body.getY() + shadow.getY() - shadow.getPrevY());
                    } else {
                        state = 0;
                    }
                } else if (state == 0) {
                    body.setY(heights[body.getX()]);
                }
                break;
        }
    }

    public void setX(int x) {
        body.setX(x);
    }

    public int getY() {
        return body.getY();
    }

    public int getX() {
        return body.getX();
    }

    /**
     * Applies positive damage, starts hurt animation 4 or 5, and returns true only on the hit that
     * brings hp to 0 or below while the walker is not already dying. Example: hp 3 takes 2 (hp 1,
     * returns false), then 2 more (hp -1, die, returns true); later hits return false at the first
     * test. Damage of 0 or less never changes hp.
     */
    public boolean hit(int dmg) {
        if (hp <= 0) {
            return false;
        }

        if (dmg > 0) {
            // A kind 3 walker in state 9 takes no damage. Kind 3 shows the hurt animation only in
            // state 0 and kind 5 not while falling, but their hp still drops.
            if (kind == 3 && state == 9) {
                return false;
            }

            switch (kind) {
                case 3:
                    if (state == 0) {
                        if (direction == 0) {
                            if (body.getAnimation() != 4) {
                                body.setAnimation(4);
                            }
                        } else {
                            if (body.getAnimation() != 5) {
                                body.setAnimation(5);
                            }
                        }
                    }
                    break;
                case 5:
                    if (state != 6) {
                        if (direction == 0) {
                            if (body.getAnimation() != 4) {
                                body.setAnimation(4);
                            }
                        } else {
                            if (body.getAnimation() != 5) {
                                body.setAnimation(5);
                            }
                        }
                    }
                    break;
                default:
                    if (direction == 0) {
                        if (body.getAnimation() != 4) {
                            body.setAnimation(4);
                        }
                    } else {
                        if (body.getAnimation() != 5) {
                            body.setAnimation(5);
                        }
                    }
            }
            hp -= dmg;
        }

        if (hp <= 0) {
            if (state != 2 && state != 3) {
                die();
                return true;
            }
        }
        return false;
    }

    /**
     * Every kind's update turns state 2 into state 3 when this death animation ends; updateFall
     * also calls die directly when a fall reaches the ground.
     */
    public void die() {
        state = 2;
        if (direction == 0) {
            body.setAnimation(2);
        } else {
            body.setAnimation(3);
        }
    }

    /**
     * Sets shadow animation 10 or 11 by direction, without changing state.
     */
    public void startSplash() {
        if (direction == 0) {
            shadow.setAnimation(10);
        } else {
            shadow.setAnimation(11);
        }
    }
}
