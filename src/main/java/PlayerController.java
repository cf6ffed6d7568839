/*
 * Drives the player sprite for one stage. tick advances timers and shots, then runs a movement
 * state machine: state 0 is grounded, state 1 follows jumpEffect animation 16, and state 2 follows
 * animation 17 until the ground table is reached. The input methods move, jump and fire only when
 * canAct allows. Shots live in ten parallel slot arrays that spawnShot fills, updateShots moves,
 * and registerHit and removeShot empty. Per-item stats come from the ItemTable row chosen by
 * itemIndex, and that item's tiles are copied into entries 37 to 39 of the player's frame table,
 * which also fix where shots start.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerController {
    /**
     * Kept within 0 to 100: takeDamage clamps at 0 and heal caps at 100.
     */
    public int health;
    protected double scrollStep; // Horizontal movement per tick
    protected SpriteSet mainLayer; // Player sprite sheet
    protected SpriteSet shotLayer; // Shot sprite sheet
    /**
     * Entries 37 and 38 give the horizontal start of right and left shots, and entry 39 gives the
     * vertical start of upward shots; selectItem and previewItem overwrite them with the chosen
     * item's tiles.
     */
    protected SpriteFrame[] tileTable; // Tiles of the player sprite sheet
    public AnimatedSprite player; // Player sprite
    public AnimatedSprite flame;
    /**
     * Not painted here; during states 1 and 2 the change in its Y per tick is copied onto the
     * player.
     */
    protected AnimatedSprite jumpEffect;
    /**
     * Source tiles for the item overlay; an item's column 6 picks the index, and the upward tile
     * sits two entries later.
     */
    protected SpriteFrame[] tiles;
    /**
     * Milliseconds before another jump is allowed; it only counts down while state is 0.
     */
    protected int actionCooldown;
    protected boolean facingLeft;
    /**
     * 0 grounded, 1 following jumpEffect animation 16, 2 following animation 17 until landing.
     */
    protected int state;
    protected int fireCooldown; // Timer to wait between shot action
    protected int stageIndex;
    public AnimatedSprite[] shots; // Active shots
    /**
     * 0 for a free slot, otherwise the direction 1, 3 or 4 given to spawnShot, which updateShots
     * uses to move the shot.
     */
    public int[] shotKind;
    protected int[] shotDamage;
    /**
     * Hits left before the shot is freed; -1 means registerHit never counts it down.
     */
    protected int[] shotHits;
    /**
     * Each row holds enemy ids padded with -1, and its length is column 1 of the stage's
     * LevelTable row doubled.
     */
    protected int[][] hitList; // Enemies already hit by each shot
    protected int frameDelta;
    /**
     * Player Y for each X while grounded; null until setGroundHeights is called, and tick reads it
     * in state 2.
     */
    protected int[] groundHeights;
    /**
     * Row of ItemTable in use, 0 to 6.
     */
    public int itemIndex;
    /**
     * Milliseconds to cross the 176-pixel width; selectItem sets it from item column 4.
     */
    public int crossTime;
    public boolean stunned;
    public boolean dead;
    public boolean hurt;
    /**
     * Milliseconds left; like the two upgrade timers it can drop below zero for one tick before
     * tick clamps it to 0.
     */
    public int invulnTimer;
    public int speedUpgrade;
    public int damageUpgrade;
    protected int cameraX;
    protected int cameraY;
    /**
     * Copy of record bytes 2 to 8; selectItem only stops on items whose byte is 0.
     */
    protected byte[] unlockFlags;
    /**
     * Stays true until takeDamage first lands a hit.
     */
    public boolean unhurt;

    /**
     * unlockRecords must hold at least nine bytes. The player starts grounded at (88, 204) with
     * item 0, and its overlay tiles are set up as selectItem would for a column 6 value of 0.
     */
    public PlayerController(byte[] unlockRecords, int stageIndex) {
        this.unhurt = true;
        this.stageIndex = stageIndex;
        // Load all unlocks
        this.unlockFlags = new byte[7];
        for (int i = 0; i < 7; i++) {
            this.unlockFlags[i] = unlockRecords[i + 2];
        }

        this.tiles = ResourceLoader.loadFrameSet(4115);
        this.mainLayer = ResourceLoader.openCache(6144);
        this.tileTable = ResourceLoader.loadFrameSet(6145);
        this.tileTable[37] = this.tiles[0];
        this.tileTable[38] = this.tiles[0];
        this.tileTable[39] = this.tiles[2];
        this.mainLayer.setFrames(this.tileTable);
        this.player = new AnimatedSprite();
        this.player.setSheet(this.mainLayer);
        this.player.setAnimation(0);
        this.player.setX(88);
        this.player.setY(204);
        this.jumpEffect = new AnimatedSprite();

        SpriteSet flameSheet = ResourceLoader.openCache(4101);
        flameSheet.setFrames(ResourceLoader.loadFrameSet(4111));
        this.flame = new AnimatedSprite();
        this.flame.setSheet(flameSheet);
        this.flame.setAnimation(2);

        this.jumpEffect.setSheet(this.mainLayer);

        // Shot animation for shot layer
        this.shotLayer = ResourceLoader.openCache(4104);
        this.shotLayer.setFrames(ResourceLoader.loadFrameSet(4114));

        this.actionCooldown = 0;
        this.shots = new AnimatedSprite[10]; // Up to 10 shots at a time
        this.shotKind = new int[10];
        this.shotDamage = new int[10];
        this.shotHits = new int[10];
        // One hit list per slot; spawnShot fills a row with -1 before the slot is used.
        this.hitList = new int[10][LevelTable.levels[stageIndex][1] * 2];
        this.state = 0;
        this.crossTime = 3000;
        this.itemIndex = 0;
        this.scrollStep = 0.0;
        this.facingLeft = false;
        this.hurt = false;
        this.stunned = false;
        this.dead = false;
        this.fireCooldown = 0;
        this.invulnTimer = 0;

        // Upgrade timers
        this.speedUpgrade = 0;
        this.damageUpgrade = 0;

        // Player starts with full health
        this.health = 100;
    }

    /**
     * Example: with crossTime 3000 and deltaMs 50, scrollStep is 176 / 3000 * 50, about 2.93,
     * which moves 2 pixels. During a speed upgrade the divisor is 2000, giving 4.4, which moves 4
     * pixels.
     */
    public void tick(int deltaMs, int cameraX, int cameraY) {
        // updateShots reads frameDelta and cameraY, so both are stored before it runs below.
        this.frameDelta = deltaMs;
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.invulnTimer = this.invulnTimer > 0 ? this.invulnTimer - deltaMs : 0;
        this.speedUpgrade = this.speedUpgrade > 0 ? this.speedUpgrade - deltaMs : 0;
        this.damageUpgrade = this.damageUpgrade > 0 ? this.damageUpgrade - deltaMs : 0;

        // The speed upgrade shortens the time needed to cross the screen
        if (this.speedUpgrade == 0)
            this.scrollStep = 176.0 / this.crossTime * deltaMs;
        else
            this.scrollStep = 176.0 / (this.crossTime - 1000) * deltaMs;

        // Move active shots
        this.updateShots();
        // On the ground
        if (this.state == 0) {
            if (this.hurt) {
                // advance returning false means the hurt animation has ended, which ends the hurt
                // state.
                if (!this.player.advance(deltaMs)) {
                    this.hurt = false;
                }
            } else if (this.dead) {
                this.player.advance(deltaMs);
            } else if (this.stunned) {
                // Animations 31 and 29 play once and then hand over to 32 and 30; any other
                // stunned animation just keeps advancing.
                if (this.player.getAnimation() == 31 || this.player.getAnimation() == 29) {
                    if (!this.player.advance(deltaMs)) {
                        if (this.player.getAnimation() == 31) {
                            this.player.setAnimation(32);
                        } else {
                            this.player.setAnimation(30);
                        }
                    }
                } else {
                    this.player.advance(deltaMs);
                }
            } else {
                this.player.advance(deltaMs);
            }
            // Because it only counts down here, the 250 ms set by startJump is held until the
            // player is back on the ground.
            this.actionCooldown = this.actionCooldown > 0 ? this.actionCooldown - deltaMs : 0;
        }

        this.fireCooldown = this.fireCooldown > 0 ? this.fireCooldown - deltaMs : 0;

        if (this.state == 1) {
            // Being hurt or dead cuts the first phase short and goes straight to state 2.
            if (this.hurt) {
                this.state = 2;
                this.jumpEffect.setAnimation(17);
                this.player.setY(this.player.getY() - this.jumpEffect.getFrameHeight(0));
            } else if (this.dead) {
                this.state = 2;
                this.jumpEffect.setAnimation(17);
                this.player.setY(this.player.getY() - this.jumpEffect.getFrameHeight(0));
            } else if (this.jumpEffect.advance(deltaMs)) {
                this.player.advance(deltaMs);
                this.player.setY(this.player.getY() + this.jumpEffect.getY() - this.jumpEffect.getPrevY());
            } else {
                this.state = 2;
                this.jumpEffect.setAnimation(17);
                // Animations 12 and 13, set by applyMove while airborne, carry over into the
                // second phase; otherwise the airborne pose 8 or 9 is chosen by facing.
                if (this.player.getAnimation() != 12 && this.player.getAnimation() != 13) {
                    if (this.facingLeft) {
                        this.player.setAnimation(9);
                    } else {
                        this.player.setAnimation(8);
                    }
                }
                this.player.setY(this.player.getY() - this.jumpEffect.getFrameHeight(0));
            }
        }

        if (this.state == 2) {
            this.jumpEffect.advance(deltaMs);
            this.player.setY(this.player.getY() + this.jumpEffect.getY() - this.jumpEffect.getPrevY());
            // Screen Y grows downward, so passing the ground height for the current X counts as
            // landing, and the player is snapped onto it.
            if (this.player.getY() > this.groundHeights[this.player.getX()]) {
                this.player.setY(this.groundHeights[this.player.getX()]);
                // Only the flag is cleared and state stays 2, so the next tick that reaches the
                // ground takes one of the other branches.
                if (this.hurt) {
                    this.hurt = false;
                } else if (this.dead) {
                    this.state = 0;
                    this.jumpEffect.setY(0);
                } else if (this.stunned) {
                    this.state = 0;
                    if (this.facingLeft) {
                        this.player.setAnimation(31);
                    } else {
                        this.player.setAnimation(29);
                    }
                } else {
                    this.state = 0;
                    this.jumpEffect.setY(0);
                    this.player.setFlags(0);
                    if (this.facingLeft) {
                        this.player.setAnimation(1);
                    } else {
                        this.player.setAnimation(0);
                    }
                }
            }
        }

        // Invulnerability overlay animation
        if (this.invulnTimer <= 2000 && this.invulnTimer > 0) {
            if (this.flame.getAnimation() != 1)
                this.flame.setAnimation(1);
            this.flame.advance(deltaMs);
        } else if (this.invulnTimer > 2000) {
            if (this.flame.getAnimation() != 0)
                this.flame.setAnimation(0);
            this.flame.advance(deltaMs);
        }
    }

    public void paint(Graphics g) {
        this.player.paint(g);
        // The flame is not drawn during the last 100 ms, although tick still advances it.
        if (this.invulnTimer > 100) {
            this.flame.setX(this.player.getX());
            this.flame.setY(this.player.getY());
            this.flame.paint(g);
        }
        g.setColor(0xFF0000);
        for (int i = 0; i < this.shots.length; i++) {
            if (this.shots[i] != null) {
                this.shots[i].paint(g);
            }
        }
    }

    /**
     * Returns true only when a jump starts. That needs canAct, jumpEffect not on animation 14,
     * state 0 and actionCooldown at 0.
     */
    public boolean startJump() {
        if (!this.canAct() || this.jumpEffect.getAnimation() == 14) {
            return false;
        } else if (this.state != 1 && this.state != 2) {
            if (this.actionCooldown == 0) {
                if (this.facingLeft) {
                    this.player.setAnimation(7);
                } else {
                    this.player.setAnimation(6);
                }
                this.jumpEffect.setAnimation(16);
                this.state = 1;
                this.actionCooldown = 250;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Move Player
    public void steerLeft() {
        if (this.canAct() && this.tryMoveLeft()) {
            this.setLeftPose();
        }
    }

    // Move Player
    public void steerRight() {
        if (this.canAct() && this.tryMoveRight()) {
            this.setRightPose();
        }
    }

    /**
     * Uses the first collision rectangle of the current frame and the int part of scrollStep.
     * Example: rect x -8, width 16, player X 158 and step 2 give -8 + 158 + 2 + 16 = 168, which is
     * within 176, so X becomes 160. facingLeft is set even when the move is refused.
     */
    public boolean tryMoveRight() {
        this.facingLeft = false;
        Rect[] bounds = new Rect[1];
        bounds[0] = new Rect();
        this.player.collectRects(bounds, 0);
        if (bounds[0].x + this.player.getX() + (int) this.scrollStep + bounds[0].width <= 176) {
            this.player.setX(this.player.getX() + (int) this.scrollStep);
            return true;
        }
        return false;
    }

    /**
     * Only the left edge is checked: the rect x plus X minus the step must stay at 0 or more.
     */
    public boolean tryMoveLeft() {
        this.facingLeft = true;
        Rect[] bounds = new Rect[1];
        bounds[0] = new Rect();
        this.player.collectRects(bounds, 0);
        if (bounds[0].x + this.player.getX() - (int) this.scrollStep >= 0) {
            this.player.setX(this.player.getX() - (int) this.scrollStep);
            return true;
        }
        return false;
    }

    /**
     * On the ground, animation 3 is set only if it is not already playing; in states 1 and 2 the
     * airborne pose is set on every call.
     */
    public void setLeftPose() {
        if (this.player.getAnimation() != 3 && this.state == 0) {
            this.player.setAnimation(3);
        }
        if (this.state == 1) {
            this.player.setAnimation(11);
        }
        if (this.state == 2) {
            this.player.setAnimation(9);
        }
    }

    public void setRightPose() {
        if (this.player.getAnimation() != 2 && this.state == 0) {
            this.player.setAnimation(2);
        }
        if (this.state == 1) {
            this.player.setAnimation(10);
        }
        if (this.state == 2) {
            this.player.setAnimation(8);
        }
    }

    /**
     * Moves without the steer methods' poses, then sets a firing pose and fires upward. The pose
     * is 12 or 13 in the air and 4 or 5 on the ground, keyed by left when moving and by facingLeft
     * otherwise. spawnShot still enforces fireCooldown and free slots.
     */
    public void applyMove(boolean moving, boolean left) {
        if (!this.canAct())
            return;
        if (moving) {
            if (left) {
                this.tryMoveLeft();
            } else {
                this.tryMoveRight();
            }
        }
        if (this.state == 1 || this.state == 2) {
            if (this.facingLeft) {
                if (this.player.getAnimation() != 13) {
                    this.player.setAnimation(13);
                }
            } else if (this.player.getAnimation() != 12) {
                this.player.setAnimation(12);
            }
        } else if (this.state == 0) {
            if (moving) {
                if (left) {
                    if (this.player.getAnimation() != 5) {
                        this.player.setAnimation(5);
                    }
                } else if (this.player.getAnimation() != 4) {
                    this.player.setAnimation(4);
                }
            } else if (this.facingLeft) {
                if (this.player.getAnimation() != 5) {
                    this.player.setAnimation(5);
                }
            } else if (this.player.getAnimation() != 4) {
                this.player.setAnimation(4);
            }
        }
        this.spawnShot(1);
    }

    /**
     * Fires horizontally in the facing direction: 3 for left, 4 for right.
     */
    public void fireShot() {
        if (!this.canAct())
            return;
        if (this.facingLeft) {
            this.spawnShot(3);
        } else {
            this.spawnShot(4);
        }
    }

    // Direction: 1 up, 3 left, 4 right
    public void spawnShot(int direction) {
        // The free slot is found before the cooldown check, but nothing changes unless a slot is
        // free and fireCooldown is 0.
        int slot = -1;
        for (int i = 0; i < this.shots.length; i++) {
            if (this.shots[i] == null) {
                slot = i;
                break;
            }
        }
        if (this.fireCooldown > 0 || slot == -1) return;

        // Cooldown fire time and shotDamage
        if (this.speedUpgrade == 0) {
            // Item column 1 is the cooldown in ms, cut by 50 during a speed upgrade; column 0 is
            // damage, doubled during a damage upgrade; column 3 is the hit count.
            this.fireCooldown = ItemTable.items[this.itemIndex][1];
        } else {
            this.fireCooldown = ItemTable.items[this.itemIndex][1] - 50;
        }
        if (this.damageUpgrade == 0) {
            this.shotDamage[slot] = ItemTable.items[this.itemIndex][0];
        } else {
            this.shotDamage[slot] = ItemTable.items[this.itemIndex][0] * 2;
        }
        this.shotHits[slot] = ItemTable.items[this.itemIndex][3];

        // Clears this slot's hit list, so enemies hit by an earlier shot in the same slot can be
        // hit again.
        for (int k = 0; k < LevelTable.levels[this.stageIndex][1] * 2; k++) {
            this.hitList[slot][k] = -1;
        }

        // Animate shot and position
        AnimatedSprite shot = new AnimatedSprite();
        shot.setSheet(this.shotLayer);

        Rect[] bounds = new Rect[1];
        bounds[0] = new Rect();
        this.player.collectRects(bounds, 0);

        // Column 7, or column 8 during a damage upgrade, gives a base animation: plus 0 for left,
        // 1 for right, 2 for up. Horizontal shots start at the matching edge tile's srcX. The
        // upward shot starts at the player's X with tile 39's srcY added.
        switch (direction) {
            case 1:
                if (this.damageUpgrade == 0) {
                    shot.setAnimation(ItemTable.items[this.itemIndex][7] + 2);
                } else {
                    shot.setAnimation(ItemTable.items[this.itemIndex][8] + 2);
                }
                this.shotKind[slot] = 1;
                shot.setX(this.player.x);
                shot.setY(this.player.y - this.player.getFrameOffsetY(0) / 2 + this.tileTable[39].srcY);
                break;
            case 3:
                if (this.damageUpgrade == 0) {
                    shot.setAnimation(ItemTable.items[this.itemIndex][7]);
                } else {
                    shot.setAnimation(ItemTable.items[this.itemIndex][8]);
                }
                shot.setX(this.player.x + this.tileTable[38].srcX);
                shot.setY(this.player.y - this.player.getFrameOffsetY(0) / 2);
                this.shotKind[slot] = 3;
                break;
            case 4:
                if (this.damageUpgrade == 0) {
                    shot.setAnimation(ItemTable.items[this.itemIndex][7] + 1);
                } else {
                    shot.setAnimation(ItemTable.items[this.itemIndex][8] + 1);
                }
                shot.setX(this.player.x + this.tileTable[37].srcX + this.tileTable[37].frameWidth);
                shot.setY(this.player.y - this.player.getFrameOffsetY(0) / 2);
                this.shotKind[slot] = 4;
                break;
            default:
                break;
        }
        this.shots[slot] = shot;
    }

    public void updateShots() {
        // Shots move 0.088 pixels per ms, truncated each tick: 50 ms gives 4.4, so 4 pixels.
        int shotstep = (int) (0.088 * this.frameDelta);
        for (int i = 0; i < this.shots.length; i++) {
            if (this.shots[i] != null) {
                this.shots[i].advance(this.frameDelta);
                if (this.shotKind[i] == 1) {
                    this.shots[i].setY(this.shots[i].getY() - shotstep);
                } else if (this.shotKind[i] == 3) {
                    this.shots[i].setX(this.shots[i].getX() - shotstep);
                } else if (this.shotKind[i] == 4) {
                    this.shots[i].setX(this.shots[i].getX() + shotstep);
                }
                // A shot is freed once it leaves either side of the 176-pixel width or passes
                // above the top of the view set by cameraY.
                if (this.shots[i].x < 0 || this.shots[i].x > 176 || this.shots[i].y < 0 - this.cameraY) {
                    this.removeShot(i);
                }
            }
        }
    }

    /**
     * The array is kept by reference and indexed by the player's X, so it must cover every X the
     * player can reach.
     */
    public void setGroundHeights(int[] heights) {
        this.groundHeights = heights; // Keep table in the memory
        if (this.state == 0) {
            this.player.setY(heights[this.player.getX()]);
        }
    }

    /**
     * Sets the idle pose for the current state, and does nothing while the player cannot act.
     */
    public void reset() {
        if (!this.canAct()) {
            return;
        }
        switch (this.state) {
            case 0:
                if (this.facingLeft) {
                    if (this.player.getAnimation() != 1) {
                        this.player.setAnimation(1);
                    }
                } else if (this.player.getAnimation() != 0) {
                    this.player.setAnimation(0);
                }
                break;
            case 1:
                if (this.facingLeft) {
                    if (this.player.getAnimation() != 11) {
                        this.player.setAnimation(11);
                    }
                } else if (this.player.getAnimation() != 10) {
                    this.player.setAnimation(10);
                }
                break;
            case 2:
                if (this.facingLeft) {
                    if (this.player.getAnimation() != 9) {
                        this.player.setAnimation(9);
                    }
                } else if (this.player.getAnimation() != 8) {
                    this.player.setAnimation(8);
                }
                break;
        }
    }

    /**
     * Steps itemIndex forward or back, wrapping over 0 to 6 and skipping items whose unlock byte
     * is nonzero. It then swaps in the item's overlay tiles, restarts fireCooldown at the item's
     * value and sets crossTime from column 4; other column 4 values keep the previous crossTime.
     * Example: column 4 of 2 gives 4000 ms, so a 50 ms tick moves 2.2, truncated to 2 pixels.
     */
    public void selectItem(boolean backwards) {
        if (!backwards) {
            do {
                this.itemIndex++;
                if (this.itemIndex >= 7) {
                    this.itemIndex = 0;
                }
            } while (this.unlockFlags[this.itemIndex] != 0);
        } else {
            do {
                this.itemIndex--;
                if (this.itemIndex < 0) {
                    this.itemIndex = 6;
                }
            } while (this.unlockFlags[this.itemIndex] != 0);
        }
        this.tileTable[37] = this.tiles[ItemTable.items[this.itemIndex][6]];
        this.tileTable[38] = this.tiles[ItemTable.items[this.itemIndex][6]];
        this.tileTable[39] = this.tiles[ItemTable.items[this.itemIndex][6] + 2];

        if (this.speedUpgrade == 0) {
            this.fireCooldown = ItemTable.items[this.itemIndex][1];
        } else {
            this.fireCooldown = ItemTable.items[this.itemIndex][1] - 50;
        }

        switch (ItemTable.items[this.itemIndex][4]) {
            case 0:
                this.crossTime = 3000;
                break;
            case 1:
                this.crossTime = 3500;
                break;
            case 2:
                this.crossTime = 4000;
                break;
        }
    }

    /**
     * Uses the same wraparound and tile swap as selectItem, but ignores unlock bytes and leaves
     * cooldown and crossTime alone, so any item can be shown on the player.
     */
    public void previewItem(boolean backwards) {
        if (!backwards) {
            this.itemIndex++;
            if (this.itemIndex >= 7) {
                this.itemIndex = 0;
            }
        } else {
            this.itemIndex--;
            if (this.itemIndex < 0) {
                this.itemIndex = 6;
            }
        }
        this.tileTable[37] = this.tiles[ItemTable.items[this.itemIndex][6]];
        this.tileTable[38] = this.tiles[ItemTable.items[this.itemIndex][6]];
        this.tileTable[39] = this.tiles[ItemTable.items[this.itemIndex][6] + 2];
    }

    /**
     * Returns the live array; free slots hold null.
     */
    public AnimatedSprite[] getShots() {
        return this.shots;
    }

    /**
     * Returns the slot's damage, or 0 if enemyId is already in its hit list, so one shot damages
     * each enemy only once. It does not record the hit; registerHit does.
     */
    public int damageFor(int shotIndex, int enemyId) {
        boolean duplicate = false;
        for (int index = 0; index < LevelTable.levels[this.stageIndex][1] * 2; index++) {
            if ((this.hitList[shotIndex][index] == enemyId)) {
                duplicate = true;
                break;
            }
        }
        if (!duplicate) {
            return this.shotDamage[shotIndex];
        }
        return 0;
    }

    public int getShotDamage(int shotIndex) {
        return this.shotDamage[shotIndex];
    }

    /**
     * A new enemy lowers the hit count unless it is -1, and is written to the first -1 entry; when
     * the list is full it goes unrecorded. A repeat enemy changes nothing. Example: count 2, then
     * enemies 5 and 8, gives 1 and then 0, and the second hit frees the slot. A count of -1 never
     * reaches 0 here.
     */
    public void registerHit(int shotIndex, int enemyId) {
        int strength = this.shotHits[shotIndex]; // Register strength
        boolean known = false;
        for (int i = 0; i < LevelTable.levels[this.stageIndex][1] * 2; i++) {
            if (this.hitList[shotIndex][i] == enemyId) {
                known = true;
                break;
            }
        }
        if (!known) {
            if (this.shotHits[shotIndex] != -1) {
                strength = strength - 1;
                this.shotHits[shotIndex] = strength;
            }
            for (int i = 0; i < LevelTable.levels[this.stageIndex][1] * 2; i++) {
                if (this.hitList[shotIndex][i] == -1) {
                    this.hitList[shotIndex][i] = enemyId;
                    break;
                }
            }
        }
        if (strength == 0) {
            this.removeShot(shotIndex);
        }
    }

    // Frees a shot slot
    public void removeShot(int shotIndex) {
        this.shots[shotIndex] = null;
        this.shotKind[shotIndex] = 0;
        this.shotDamage[shotIndex] = 0;
        this.shotHits[shotIndex] = 0;
        for (int i = 0; i < LevelTable.levels[this.stageIndex][1] * 2; i++) {
            this.hitList[shotIndex][i] = -1;
        }
    }

    /**
     * In the air only the flag is set, and the landing code in tick starts the stun animation.
     */
    public void stun() {
        if (this.state == 0 && !this.stunned) {
            if (this.facingLeft) {
                this.player.setAnimation(31);
            } else {
                this.player.setAnimation(29);
            }
        }
        this.stunned = true;
    }

    /**
     * Ignored while invulnTimer is positive or health is 0, and returns true only on the hit that
     * kills. Example: health 30 and damage 40 set health to 0 and dead to true and return true.
     * Damage 10 would leave 20, play hurt animation 33 or 34 and grant 2000 ms of invulnerability.
     */
    public boolean takeDamage(int damage) {
        if (this.invulnTimer <= 0 && this.health > 0) {
            this.unhurt = false;
            this.health -= damage;
            if (this.health <= 0) {
                this.health = 0;
                this.dead = true;
                if (this.facingLeft) {
                    this.player.setAnimation(27);
                } else {
                    this.player.setAnimation(26);
                }
                return true;
            }
            if (this.facingLeft) {
                this.player.setAnimation(34);
            } else {
                this.player.setAnimation(33);
            }
            this.invulnTimer = 2000;
            this.hurt = true;
        }
        return false;
    }

    // The stage is won: the shots go and the player stands still
    public void stageCleared() {
        for (int i = 0; i < this.shots.length; i++) {
            if (this.shots[i] != null) {
                this.removeShot(i);
            }
        }
        // reset returns early while stunned, so it has to run before stunned is set.
        this.reset();
        this.stunned = true;
    }

    /**
     * Checked by every input method; being stunned, dead or hurt each blocks actions.
     */
    public boolean canAct() {
        if (!this.stunned && !this.dead && !this.hurt) {
            return true;
        }
        return false;
    }

    /**
     * Returns true regardless; duration is in ms and tick counts it down.
     */
    public boolean setSpeedUpgrade(int duration) {
        this.speedUpgrade = duration;
        return true;
    }

    public boolean setDamageUpgrade(int duration) {
        this.damageUpgrade = duration;
        return true;
    }

    public boolean setInvulnTimer(int duration) {
        this.invulnTimer = duration;
        return true;
    }

    /**
     * Returns false whenever the result is capped, even when the whole amount fit: 95 + 5 gives
     * 100 and false, while 50 + 20 gives 70 and true.
     */
    public boolean heal(int amount) {
        if (this.health + amount >= 100) {
            this.health = 100;
            return false;
        }
        this.health += amount;
        return true;
    }
}
