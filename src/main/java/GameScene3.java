/*
 * Runs one boss stage as a state machine: update, paint and handleInput each switch on the integer
 * state. It moves from loading (0, one resource group per update) to an opening curtain (3) and
 * then play (1), and from play to 7 when the boss runs out of health or to 6 when the player dies;
 * 2 and 8 are the pause menu and the quit prompt. During play, updateEntities drives updateSpawn,
 * a second state machine on spawnPhase that picks and plays boss attacks, and checkCollisions,
 * which trades damage between shots, the boss weak point, walkers, falling sprites and the two
 * wheel parts. State 7 drops a ghost that clears the stage (state 5) when touched. States 5 and 6
 * run the curtain again, save the elapsed time and switch the host screen. Fields such as groundY,
 * columnHeights and the sprite sheets are filled during loading and must exist before any other
 * state runs.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class GameScene3 extends BaseScreen {
    protected final int STATE_INIT;
    protected final int STATE_PLAY;
    protected final int STATE_PAUSE;
    protected final int STATE_MENU;
    protected final int STATE_OVER;
    protected final int STATE_WIN;
    protected final int STATE_LOAD;
    protected final int STATE_EXIT;
    /**
     * Boss body; its first collision rect positions cursor every frame, and its animation is set
     * to 2 before some attacks, 0 after them and 21 once bossHealth reaches zero.
     */
    protected AnimatedSprite boss;
    /**
     * Two boss parts whose animations time every attack: a phase ends when advance on both returns
     * false, their bottom centres are the drop points in phases 0 and 1, and touching either costs
     * the player 20.
     */
    protected AnimatedSprite wheelLeft;
    protected AnimatedSprite wheelRight;
    /**
     * Boss weak point: shots overlapping it lower bossHealth; it switches to animation 23 when hit
     * and back to 22 once that animation ends.
     */
    protected AnimatedSprite cursor;
    /**
     * Attack phase for updateSpawn: 7 idle, 0 or 1 projectile drop, 8 then 3 falling rain, 4 then
     * 5 walker wave; init starts it at 7.
     */
    protected int spawnPhase;
    /**
     * Milliseconds accumulated in the current phase: 500 ends idle phase 7, and 300 spaces the
     * rain drops in phase 3.
     */
    protected int spawnTimer;
    /**
     * Starts at 2000, drops by shot damage and is clamped at 0; the HUD gauge hides one row per
     * 100 lost.
     */
    protected int bossHealth;
    protected SpriteSet spriteSheetA;
    /**
     * Set once the drop in phase 0 or 1 has happened, so the ten projectiles and the stomp damage
     * fire only once per attack; cleared when phase 7 picks the next attack.
     */
    protected boolean spawnReady;
    /**
     * Makes phase 3 empty the rain list only on its first frame.
     */
    protected boolean listCleared;
    /**
     * Falling rain sprites from phase 3, at most 50; animation 19 marks a finished one.
     */
    protected ObjectVector sprites;
    /**
     * Sprite that falls from the boss in state 7; touching it clears the stage.
     */
    protected AnimatedSprite ghost;
    /**
     * Selected answer in the quit prompt (state 8): true leaves for screen 7 on confirm, false
     * returns to the pause menu.
     */
    protected boolean inMenu;
    GameScreen host;
    /**
     * Current scene state: 0 loading, 3 opening curtain, 1 play, 7 boss defeated, 5 stage cleared,
     * 6 player dead, 2 pause menu, 8 quit prompt.
     */
    protected int state;
    /**
     * Loading counter: advanceInit jumps from 0 to 15 and counts down one resource group per
     * update until step 1 switches state to 3.
     */
    protected int initStep;
    /**
     * Floor line in view coordinates, set in load step 13 to seven tenths of the view height;
     * boss, wheels, ground layer and column heights are placed on it.
     */
    protected int groundY;
    /**
     * Milliseconds of the current update, stored so the helpers called from update all use the
     * same value.
     */
    protected int frameDelta;
    /**
     * State to return to when the pause menu's first entry is chosen.
     */
    protected int savedState;
    protected int level;
    /**
     * Rows of LevelData.STAGE_TABLE, one per walker type: columns 7 and 6 choose its sprite
     * resources, a 4 in column 5 leaves the row out, column 2 is its contact damage, and columns 0
     * and 1 go to the Walker constructor.
     */
    protected int[][] stageData;
    /**
     * One floor height per view column, all set to groundY, passed to the player controller and to
     * the walkers.
     */
    protected int[] columnHeights;
    /**
     * Milliseconds spent in state 5 or 6; the curtain waits until this reaches 3000.
     */
    protected int elapsedMs;
    /**
     * Play time in milliseconds, counted only in states 1 and 7 and added to the stored time when
     * saving.
     */
    protected long totalTime;
    protected boolean paused;
    protected XorShiftRandom random;
    protected PlayerController board;
    /**
     * Ten projectile slots paired by index with enemiesPool: a drop moves each projectile from the
     * pool to the active slot with the same index, and it moves back once it falls below y 204.
     */
    protected Projectile[] enemiesActive;
    protected Projectile[] enemiesPool;
    /**
     * Five walker slots on screen; phase 4 refills empty slots from laneBackup at the same index,
     * and phase 5 moves walkers that reach state 3 back there.
     */
    protected Walker[] lanes;
    protected Walker[] laneBackup;
    /**
     * Sprite sheet per stageData row, or null where column 7 is -1.
     */
    protected SpriteSet[] laneSprites;
    protected SpriteSet spriteSheet;
    protected SceneFrame backdrop;
    protected AnimatedSprite groundLayer;
    protected AnimatedSprite sunLayer;
    /**
     * Curtain sprite: in state 3 it moves until its bottom passes 204 and play begins; in states 5
     * and 6 it runs again after 3000 ms, and its top passing 204 ends the stage. Black fills cover
     * the part it hides.
     */
    protected AnimatedSprite trainSprite;
    protected SceneFrame skyTile;
    protected SceneFrame hillTile;
    protected SceneFrame cloudTile;
    protected SceneFrame trackTile;
    protected SceneFrame bridgeTile;
    protected SceneFrame leftStop;
    protected SceneFrame rightStop;
    protected SceneFrame bonusTileA;
    protected SceneFrame bonusTileB;
    protected SceneFrame gaugeTile;
    protected SceneFrame gaugeFrame;
    protected SceneFrame[] signTiles;
    protected Graphics graphics;
    protected boolean flagA;
    protected boolean flagB;
    protected boolean flagC;
    protected boolean flagD;
    protected boolean flagE;
    protected boolean flagF;
    protected SpriteSet menuBox;
    /**
     * String ids of the three pause menu entries, drawn in order at menu points 1 to 3.
     */
    protected int[] menuLabels;
    /**
     * Highlighted pause entry, 0 to 2, wrapping at both ends.
     */
    protected int menuIndex;
    /**
     * Saved record 0: byte 13 and the unhurt flag choose the first save argument, byte 14 is
     * passed through to saveProgress, byte 15 is the level, and bytes 17 to 19 are the stored
     * hours, minutes and seconds.
     */
    byte[] stageBytes;

    /**
     * Only stores the host and sets flags; init then reads the save record and leaves state at 0,
     * so resources are loaded over later update calls, not here.
     */
    public GameScene3(GameScreen host) {
        STATE_INIT = 0;
        STATE_PLAY = 1;
        STATE_PAUSE = 2;
        STATE_MENU = 3;
        STATE_OVER = 5;
        STATE_WIN = 6;
        STATE_LOAD = 7;
        STATE_EXIT = 8;
        inMenu = false;
        flagA = false;
        flagB = false;
        flagC = false;
        flagD = false;
        flagE = false;
        flagF = false;
        this.host = host;
        init();
    }
    
    /**
     * Resets the stage to its starting values without loading any resources; advanceInit loads
     * them afterwards while state is 0.
     */
    public void init() {
        // Record 0 supplies the level and the stored time used when the stage ends.
        stageBytes = host.loadRecords(0);
        random = new XorShiftRandom();
        // Seeded from the clock, so walker sides, projectile types and rain positions differ
        // between runs.
        random.setSeed(new Date().getTime());
        totalTime = 0L;
        level = stageBytes[15];
        state = 0;
        initStep = 0;
        // Sized to the view width so each pixel column has a floor height; load step 13 fills in
        // the values.
        columnHeights = new int[host.getViewW()];
        elapsedMs = 0;
        // Phase 7 is the idle phase, so the first attack is chosen 500 ms into play.
        spawnPhase = 7;
        bossHealth = 2000;
        spawnTimer = 0;
        spawnReady = false;
        stageData = LevelData.STAGE_TABLE;
    }

    /**
     * Advances the scene by delta milliseconds. Only states 0, 1, 3, 5, 6 and 7 have a case, so
     * the pause and quit states freeze the game.
     */
    @Override
    public void update(int delta) {
        this.frameDelta = delta;
        switch (state) {
            case 0:
                // One resource group per call keeps each frame short; advanceInit changes state to
                // 3 when loading ends.
                advanceInit();
                break;
            case 1:
                // Time counts only in play and in state 7, not during loading, menus or the end
                // curtain.
                totalTime += frameDelta;
                updateEntities();
                break;
            case 7:
                totalTime += frameDelta;
                updateEntities();
                // The ghost falls until it reaches the floor line, then waits for the player.
                if (ghost.y < groundY) {
                    ghost.advance(delta);
                }
                // Touching the ghost finishes the stage: the controller is told the stage is
                // cleared, and the curtain is reset to its first animation at the top before state
                // 5 runs it.
                if (ghost.collidesWith(board.player)) {
                    board.stageCleared();
                    state = 5;
                    trainSprite.setAnimation(0);
                    trainSprite.setY(0);
                }
                break;
            case 5:
            case 6:
                // The end screen holds for 3000 ms before the curtain starts.
                elapsedMs += delta;
                if (elapsedMs >= 3000) {
                    trainSprite.advance(delta);
                    // The stage ends when the curtain's top edge, in view coordinates, passes 204;
                    // until then this branch only keeps moving it.
                    if (trainSprite.getY() + trainSprite.getFrameSetOfCurrent().getOffsetY(0) - host.getViewOffsetY() > 204) {
                        // Stored time is hours, minutes and seconds in bytes 17 to 19: 1, 2 and 3
                        // give (3600 + 120 + 3) * 1000 = 3723000 ms; adding a totalTime of 60000
                        // gives 3783 s, which is split below into 1 hour, 3 minutes and 3 seconds.
                        long totalMs = (stageBytes[17] * 3600 + stageBytes[18] * 60 + stageBytes[19]) * 1000;
                        long totalSeconds = (totalTime + totalMs) / 1000L;
                        int hours = (int)(totalSeconds / 3600L);
                        // Hours are capped at 99; minutes and seconds are still taken from the
                        // full total.
                        if (hours > 99) {
                            hours = 99;
                        }
                        int minutes = (int)(totalSeconds % 3600L / 60L);
                        int seconds = (int)(totalSeconds % 60L);
                        // The first argument is 0 only when the player was never hurt and byte 13
                        // is 0; otherwise it is 1.
                        host.saveProgress((board.unhurt && stageBytes[13] == 0) ? 0 : 1, stageBytes[14], level, totalTime, 1, hours, minutes, seconds);
                        // A death (state 6) leads to screen 20; a cleared stage leads to screen 12
                        // for levels 0 to 4, and no screen is set for any other level value.
                        if (state == 6) {
                            host.setScreen(20);
                        }
                        else if (state == 5) {
                            switch (level) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4: {
                                    host.setScreen(12);
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    // Until the wait ends, the curtain is held at its first animation at the top
                    // so it starts from there.
                    trainSprite.setAnimation(0);
                    trainSprite.setY(0);
                }
                // Entities keep updating under the curtain; in states 5 and 6, updateEntities runs
                // no spawning or collisions.
                updateEntities();
                break;
            case 3: {
                // State 3 animates the boss parts and keeps the cursor on the boss, but runs no
                // spawning or collisions while the curtain opens.
                boss.advance(frameDelta);
                wheelRight.advance(frameDelta);
                wheelLeft.advance(frameDelta);
                cursor.advance(frameDelta);
                // The cursor is pinned to the boss's first collision rect, offset by the boss
                // position.
                Rect[] points = new Rect[1];
                points[0] = new Rect();
                boss.collectRects(points, 0);
                cursor.setX(points[0].x + boss.x);
                cursor.setY(points[0].y + boss.y);
                trainSprite.advance(delta);
                // Play starts once the curtain's bottom edge (y plus frame offset plus height)
                // passes 204.
                if (trainSprite.getY() + trainSprite.getFrameSetOfCurrent().getOffsetY(0) + trainSprite.getFrameSetOfCurrent().height > 204) {
                    state = 1;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Draws the scene for the current state; state 0 draws nothing.
     */
    public void paint(Graphics canvas) {
        // Stored for drawHud, drawWorld and drawMenu, which take no graphics parameter.
        this.graphics = canvas;
        switch (state) {
            case 7: {
                drawWorld();
                drawHud();
                break;
            }
            case 1: {
                drawWorld();
                drawHud();
                break;
            }
            case 5:
            case 6: {
                drawWorld();
                drawHud();
                // In the end states the curtain is drawn at the top of the view and everything
                // above its top edge is filled black, so the black area grows as the curtain moves
                // down.
                trainSprite.drawAt(canvas, 0, 0 - host.getViewOffsetY(), 0);
                canvas.setColor(0);
                canvas.fillRect(0, 0 - host.getViewOffsetY(), host.getViewW(), (trainSprite.getY() + trainSprite.getFrameSetOfCurrent().getOffsetY(0)));
                break;
            }
            case 3: {
                drawWorld();
                drawHud();
                trainSprite.paint(canvas);
                canvas.setColor(0);
                // During the opening, the area below the curtain's frame 2 is filled black.
                canvas.fillRect(0, trainSprite.getY() + trainSprite.getFrameSetOfCurrent().getOffsetY(0) + trainSprite.getFrameSetOfCurrent().getFrameHeight(2), host.getViewW(), 204 - trainSprite.getFrameSetOfCurrent().getOffsetY(0));
                break;
            }
            case 2: {
                // The pause menu is drawn over the world without the HUD.
                drawWorld();
                drawMenu();
                break;
            }
            case 8: {
                drawWorld();
                // Quit prompt: frame 15 is the panel, its first point gives the text line, and
                // frame 18 or 17 marks the answer selected by inMenu.
                menuBox.getFrame(15).drawAt(canvas, 88, 0 - host.getViewOffsetY() + 102, 0);
                Rect[] points = new Rect[1];
                points[0] = new Rect();
                menuBox.getFrame(15).collectPoints(0, points, 1);
                // The question is string 44 of the current language with a question mark appended,
                // centred vertically on the panel point.
                host.fonts[0].drawString(canvas, new StringBuffer(String.valueOf(host.strings[host.langIndex].getString(44))).append("?").toString(), 88, 0 - host.getViewOffsetY() + 102 + points[0].y - host.fonts[0].getHeight() / 2, 1);
                if (inMenu) {
                    menuBox.getFrame(18).drawAt(canvas, 88, 0 - host.getViewOffsetY() + 102, 0);
                    break;
                }
                menuBox.getFrame(17).drawAt(canvas, 88, 0 - host.getViewOffsetY() + 102, 0);
                break;
            }
        }
    }
    
    /**
     * Draws the HUD over the world: player health bar, boss gauge, held upgrade icons, current
     * item sign and a bottom tile. Each bar is drawn by clipping a full image, and the clip is
     * reset to the whole view after each one.
     */
    public void drawHud() {
        skyTile.drawAt(graphics, host.getViewW() / 2, 0 - host.getViewOffsetY(), 0);
        cloudTile.drawAt(graphics, 0, 0 - host.getViewOffsetY() + 102, 0);
        Rect[] points = new Rect[2];
        points[0] = new Rect();
        points[1] = new Rect();
        int index = 0;
        cloudTile.collectPoints(0, points, index);
        if (board.health > 0) {
            // Health 100 shows the full bar; each 5 points lost hides one trackTile-high row from
            // the top, e.g. health 60 gives (100 - 60) / 5 = 8 rows hidden.
            int offsetY = ((100 - board.health) / 5) * trackTile.height;
            int clipY = 0 - host.getViewOffsetY() + 102 + points[0].y + offsetY;
            int clipX = points[0].x;
            // The clip starts lower as health falls, so only the bottom part of the bar image is
            // visible.
            graphics.setClip(clipX, clipY, points[0].width, points[0].height);
            // Above 30 health the A image is used; at 30 or below, the B image.
            if (board.health > 30) {
                bonusTileA.drawAt(graphics, 0, 0 - host.getViewOffsetY() + 102, 0);
            }
            else {
                bonusTileB.drawAt(graphics, 0, 0 - host.getViewOffsetY() + 102, 0);
            }
            // Restores the full-view clip; without it, later draws would be cut to the bar.
            graphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), host.getViewH());
        }
        gaugeFrame.drawAt(graphics, 176, 0 - host.getViewOffsetY() + 102, 0);
        // The boss gauge is skipped at zero health.
        if (bossHealth > 0) {
            gaugeFrame.collectPoints(0, points, 0);
            // One gauge row is hidden per 100 health lost, using integer division: 1250 health
            // gives (2000 - 1250) / 100 = 7 rows; the count is capped at 19 rows.
            index = (2000 - bossHealth) / 100 * trackTile.height;
            if (index >= trackTile.height * 20) {
                index = trackTile.height * 19;
            }
            int offsetY = 0 - host.getViewOffsetY() + 102 + points[0].y + index;
            int clipX = points[0].x + 176;
            graphics.setClip(clipX, offsetY, points[0].width, points[0].height);
            gaugeTile.drawAt(graphics, 176, 0 - host.getViewOffsetY() + 102, 0);
            graphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), host.getViewH());
        }
        index = 0;
        // Upgrade icons use the cloudTile points read with second argument 1; each held upgrade
        // takes the next free slot, so with only the damage upgrade its icon goes in slot 0.
        cloudTile.collectPoints(0, points, 1);
        if (board.speedUpgrade > 0) {
            int shortY = points[index].y;
            // The icon's y is also shifted up by its slot number, 0 or 1 pixel.
            int offsetY = 0 - host.getViewOffsetY() + 102 + shortY - index;
            leftStop.drawAt(graphics, points[index].x, offsetY, 0);
            ++index;
        }
        if (board.damageUpgrade > 0) {
            int shortY = points[index].y;
            int offsetY = 0 - host.getViewOffsetY() + 102 + shortY - index;
            rightStop.drawAt(graphics, points[index].x, offsetY, 0);
            ++index;
        }
        skyTile.collectPoints(0, points, 0);
        // The item sign is chosen by board.itemIndex from the seven signTiles, so the index must
        // be 0 to 6; it is placed at the sky tile's point offset by half the view width.
        signTiles[board.itemIndex].drawAt(graphics, points[0].x + host.getViewW() / 2, points[0].y + 0 - host.getViewOffsetY(), 0);
        hillTile.drawAt(graphics, host.getViewW(), 0 - host.getViewOffsetY() + 204, 0);
    }
    
    /**
     * Draws the play field back to front: backdrop, boss parts, walkers with their shadows, rain
     * sprites, ghost, player and projectiles, then the sun and ground layers and a black fill
     * below the ground.
     */
    public void drawWorld() {
        // The backdrop is clipped to end at groundY so it does not show below the floor.
        graphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), groundY + host.getViewOffsetY());
        backdrop.paint(graphics);
        graphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), host.getViewH());
        // Cursor and wheels are hidden once the boss has no health; the boss body is always drawn.
        if (bossHealth > 0) {
            cursor.paint(graphics);
        }
        boss.paint(graphics);
        if (bossHealth > 0) {
            wheelLeft.paint(graphics);
            wheelRight.paint(graphics);
        }
        // Shadows of kind 2 walkers are collected and drawn after every walker body, so no walker
        // is drawn over a shadow.
        ObjectVector deferred = new ObjectVector();
        for (int index = 0; index < lanes.length; ++index) {
            if (lanes[index] != null) {
                lanes[index].paint(graphics);
                if (lanes[index].kind == 2) {
                    deferred.add(new Integer(index));
                }
            }
        }
        for (int index = 0; index < deferred.size(); ++index) {
            lanes[((Integer)deferred.get(index)).intValue()].getShadow().paint(graphics);
        }
        for (int index = 0; index < sprites.size(); ++index) {
            ((AnimatedSprite)sprites.get(index)).paint(graphics);
        }
        if (state == 7) {
            ghost.paint(graphics);
        }
        board.paint(graphics);
        // Projectiles are drawn from the last slot down, so lower slots appear on top.
        for (int index = enemiesActive.length - 1; index >= 0; --index) {
            if (enemiesActive[index] != null) {
                enemiesActive[index].paint(graphics);
            }
        }
        sunLayer.paint(graphics);
        groundLayer.paint(graphics);
        graphics.setColor(0);
        // Everything below the ground layer's frame is filled black.
        graphics.fillRect(groundLayer.x, groundLayer.y + groundLayer.getFrameOffsetY(0) + groundLayer.getFrameHeight(0), host.getViewW(), host.getViewH() - groundLayer.y + groundLayer.getFrameOffsetY(0));
    }
    
    /**
     * Per-frame logic shared by play and the end states; spawning, the boss-death and player-death
     * checks and collisions run only in state 1.
     */
    public void updateEntities() {
        if (state == 1) {
            updateSpawn();
        }
        // Outside play, updateSpawn does not run, so the boss, walkers and rain sprites are
        // advanced here instead; walkers chase the player's position.
        if (state == 7 || state == 5 || state == 6) {
            boss.advance(frameDelta);
            for (int i = 0; i < lanes.length; ++i) {
                if (lanes[i] != null) {
                    lanes[i].update(frameDelta, board.player.x, board.player.y);
                }
            }
            for (int i = 0; i < sprites.size(); ++i) {
                ((AnimatedSprite)sprites.get(i)).advance(frameDelta);
            }
        }
        // Every frame, a projectile below y 204 goes back to the pool at the same index.
        for (int i = 0; i < enemiesActive.length; ++i) {
            if (enemiesActive[i] != null) {
                enemiesActive[i].update(frameDelta);
                if (enemiesActive[i].y > 204) {
                    enemiesPool[i] = enemiesActive[i];
                    enemiesActive[i] = null;
                }
            }
        }
        Rect[] points;
        (points = new Rect[1])[0] = new Rect();
        boss.collectRects(points, 0);
        cursor.setX(points[0].x + boss.x);
        cursor.setY(points[0].y + boss.y);
        // Hit animation 23 plays once: when advance returns false, the cursor switches back to 22.
        if (cursor.getAnimation() == 23) {
            if (!cursor.advance(frameDelta)) {
                cursor.setAnimation(22);
            }
        }
        else {
            cursor.advance(frameDelta);
        }
        // The controller gets the floor heights before each tick.
        board.setGroundHeights(columnHeights);
        board.tick(frameDelta, host.getViewOffsetX(), host.getViewOffsetY());
        // Boss defeat is checked before player death, so if both happen in the same frame, state 7
        // wins and the death check, which needs state 1, no longer applies. Each walker is hit
        // with its own hp.
        if (bossHealth <= 0 && state == 1) {
            for (int labelX = 0; labelX < lanes.length; ++labelX) {
                if (lanes[labelX] != null) {
                    lanes[labelX].hit(lanes[labelX].hp);
                }
            }
            boss.setAnimation(21);
            state = 7;
        }
        // Player death switches to state 6 and resets the curtain to its start, as the ghost does
        // for state 5.
        if (board.dead && state == 1) {
            state = 6;
            trainSprite.setAnimation(0);
            trainSprite.setY(0);
        }
        // Collisions use the state after the checks above, so they are skipped in the frame the
        // boss or the player dies.
        if (state == 1) {
            checkCollisions();
        }
    }
    
    /**
     * Runs the boss attack cycle: phase 7 idles for 500 ms and chooses an attack, the chosen phase
     * plays it, and each attack returns to 7 when its wheel animations finish.
     */
    public void updateSpawn() {
        // Starts at 1 and is cleared when either wheel's advance returns true, so it stays 1 only
        // in a frame where both wheels report false; that ends the current phase.
        int spawnDone = 1;
        switch (spawnPhase) {
            case 3: {
                boss.advance(frameDelta);
                spawnTimer += frameDelta;
                if (!listCleared) {
                    sprites.clear();
                    listCleared = true;
                }
                // Every 300 ms, until 50 have been made, a rain sprite appears at the top at x =
                // lane * 176 / 20 with lane 1 to 19, e.g. lane 10 gives 88. A roll of 0 is moved
                // to 1, so lane 1 comes up twice as often.
                if (spawnTimer >= 300 && sprites.size() < 50) {
                    AnimatedSprite spawnSprite = new AnimatedSprite();
                    spawnSprite.setSheet(spriteSheetA);
                    spawnSprite.setAnimation(17);
                    spawnSprite.setY(0);
                    int spawnLane = random.nextInt(20);
                    if (spawnLane == 0) ++spawnLane;
                    spawnSprite.setX((spawnLane * 176) / 20);
                    sprites.add(spawnSprite);
                    spawnTimer = 0;
                }
                // noActive stays 1 only when every rain sprite has reached animation 19;
                // checkCollisions sets 19 when a sprite's animation ends or it falls below 204.
                int noActive = 1;
                for (int i = 0; i < sprites.size(); ++i) {
                    if (((AnimatedSprite)sprites.get(i)).getAnimation() != 19) {
                        noActive = 0;
                        break;
                    }
                }
                // After all 50 have spawned and finished, the wheels play 11 and 12 to the end;
                // then the boss is reset, the list is emptied and phase 7 resumes.
                if (sprites.size() >= 50 && noActive != 0) {
                    if (wheelLeft.getAnimation() != 11) {
                        wheelLeft.setAnimation(11);
                    }
                    if (wheelRight.getAnimation() != 12) {
                        wheelRight.setAnimation(12);
                    }
                    if (wheelRight.advance(frameDelta)) {
                        spawnDone = 0;
                    }
                    if (wheelLeft.advance(frameDelta)) {
                        spawnDone = 0;
                    }
                    if (spawnDone != 0) {
                        boss.setAnimation(0);
                        sprites.clear();
                        spawnPhase = 7;
                        spawnTimer = 0;
                    }
                    break;
                }
                wheelRight.advance(frameDelta);
                wheelLeft.advance(frameDelta);
                break;
            }
            case 4: {
                // Each empty lane slot is refilled from laneBackup at the same index, with a
                // random side of 0 or 1, at the top of the view.
                for (int i = 0; i < 5; ++i) {
                    if (lanes[i] == null) {
                        int spawnLane = random.nextInt(2);
                        lanes[i] = laneBackup[i];
                        lanes[i].reset(spawnLane, 0 - host.getViewOffsetY());
                        laneBackup[i] = null;
                    }
                }
                boss.advance(frameDelta);
                if (wheelRight.advance(frameDelta)) {
                    spawnDone = 0;
                }
                if (wheelLeft.advance(frameDelta)) {
                    spawnDone = 0;
                }
                // When both wheel animations finish, phase 5 releases the walkers with the wheels
                // back on 9 and 10.
                if (spawnDone != 0) {
                    spawnPhase = 5;
                    wheelLeft.setAnimation(9);
                    wheelRight.setAnimation(10);
                    break;
                }
                break;
            }
            case 5: {
                boss.advance(frameDelta);
                int emptyCount = 0;
                for (int laneIndex = 0; laneIndex < lanes.length; ++laneIndex) {
                    if (lanes[laneIndex] != null) {
                        // A walker that reaches state 3 is parked in laneBackup and its slot
                        // emptied, ready for the next phase 4.
                        if (lanes[laneIndex].state == 3) {
                            laneBackup[laneIndex] = lanes[laneIndex];
                            lanes[laneIndex] = null;
                        }
                        else {
                            lanes[laneIndex].setHeights(columnHeights);
                            // Walkers aim at the player's x and at a y lifted by half the frame's
                            // top offset.
                            lanes[laneIndex].update(frameDelta, board.player.getX(), board.player.getY() - board.player.getFrameOffsetY(0) / 2);
                        }
                    }
                    else {
                        ++emptyCount;
                    }
                }
                // Once all five slots are empty, the wave ends: wheels 11 and 12 play through,
                // then the boss returns to animation 0 and phase 7.
                if (emptyCount == 5) {
                    if (wheelLeft.getAnimation() != 11) {
                        wheelLeft.setAnimation(11);
                    }
                    if (wheelRight.getAnimation() != 12) {
                        wheelRight.setAnimation(12);
                    }
                    if (wheelRight.advance(frameDelta)) {
                        spawnDone = 0;
                    }
                    if (wheelLeft.advance(frameDelta)) {
                        spawnDone = 0;
                    }
                    if (spawnDone != 0) {
                        boss.setAnimation(0);
                        spawnPhase = 7;
                        break;
                    }
                    break;
                }
                wheelRight.advance(frameDelta);
                wheelLeft.advance(frameDelta);
                break;
            }
            case 7: {
                boss.advance(frameDelta);
                wheelRight.advance(frameDelta);
                wheelLeft.advance(frameDelta);
                spawnTimer += frameDelta;
                // The idle wheel animations 9 and 10 are forced every frame.
                if (wheelLeft.getAnimation() != 9) {
                    wheelLeft.setAnimation(9);
                }
                if (wheelRight.getAnimation() != 10) {
                    wheelRight.setAnimation(10);
                }
                if (spawnTimer >= 500) {
                    int attack = 0;
                    // After reseeding from the clock, the attack is drawn evenly from 0, 4, 1 and
                    // 3: 0 and 1 drop projectiles (phases 0 and 1), 3 starts the rain through
                    // phase 8, and 4 starts the walker wave through phase 4.
                    final int[] pool = { 0, 4, 1, 3 };
                    random.setSeed(new Date().getTime());
                    attack = random.nextInt(pool.length);
                    attack = pool[attack];
                    spawnReady = false;
                    spawnTimer = 0;
                    switch (attack) {
                        case 0: {
                            spawnPhase = 0;
                            wheelLeft.setAnimation(5);
                            wheelRight.setAnimation(6);
                            break;
                        }
                        case 1: {
                            spawnPhase = 1;
                            wheelLeft.setAnimation(15);
                            wheelRight.setAnimation(16);
                            break;
                        }
                        case 3: {
                            spawnPhase = 8;
                            boss.setAnimation(2);
                            wheelLeft.setAnimation(7);
                            wheelRight.setAnimation(8);
                            break;
                        }
                        case 4: {
                            spawnPhase = 4;
                            boss.setAnimation(2);
                            wheelLeft.setAnimation(7);
                            wheelRight.setAnimation(8);
                            break;
                        }
                    }
                    // Boss and wheels are put back on the floor line for the new attack.
                    boss.setY(groundY);
                    wheelLeft.setY(groundY);
                    wheelRight.setY(groundY);
                    break;
                }
                break;
            }
            case 0:
            case 1: {
                boss.advance(frameDelta);
                if (wheelRight.advance(frameDelta)) {
                    spawnDone = 0;
                }
                if (wheelLeft.advance(frameDelta)) {
                    spawnDone = 0;
                }
                // When both wheel animations end, the phase returns to 7, but the drop check below
                // still runs this frame.
                if (spawnDone != 0) {
                    spawnPhase = 7;
                }
                final int[] dropY = new int[2];
                final int[] dropX = new int[2];
                // The drop points are the bottom centre of each wheel's current first frame.
                dropX[0] = wheelLeft.x + wheelLeft.getFrameSetOfCurrent().getOffsetX(0) + wheelLeft.getFrameSetOfCurrent().getFrameWidth(0) / 2;
                dropY[0] = wheelLeft.y + wheelLeft.getFrameSetOfCurrent().getOffsetY(0) + wheelLeft.getFrameSetOfCurrent().getFrameHeight(0);
                dropY[1] = wheelRight.y + wheelRight.getFrameSetOfCurrent().getOffsetY(0) + wheelRight.getFrameSetOfCurrent().getFrameHeight(0);
                dropX[1] = wheelRight.x + wheelRight.getFrameSetOfCurrent().getOffsetX(0) + wheelRight.getFrameSetOfCurrent().getFrameWidth(0) / 2;
                // The drop happens once per attack, when the left wheel's bottom reaches the
                // floor. A player on the floor who can act takes 20, then all ten projectiles
                // leave the pool with a random type of 0 to 6: slots 0 to 4 at the left wheel and
                // 5 to 9 at the right.
                if (!spawnReady && dropY[0] >= groundY) {
                    if (board.canAct() && board.player.y >= groundY) {
                        board.takeDamage(20);
                    }
                    for (int slot = 0; slot < enemiesActive.length; ++slot) {
                        int enemyType = random.nextInt(7);
                        enemiesActive[slot] = enemiesPool[slot];
                        enemiesActive[slot].reset(enemyType, 0);
                        enemiesPool[slot] = null;
                        if (slot < 5) {
                            enemiesActive[slot].setPosition(dropX[0], dropY[0]);
                        }
                        else {
                            enemiesActive[slot].setPosition(dropX[1], dropY[1]);
                        }
                    }
                    spawnReady = true;
                    break;
                }
                break;
            }
            case 8: {
                boss.advance(frameDelta);
                if (wheelRight.advance(frameDelta)) {
                    spawnDone = 0;
                }
                if (wheelLeft.advance(frameDelta)) {
                    spawnDone = 0;
                }
                // Phase 8 is the wind-up of the rain attack; when both wheels finish, it moves to
                // phase 3 with the wheels back on 9 and 10.
                if (spawnDone != 0) {
                    spawnPhase = 3;
                    wheelLeft.setAnimation(9);
                    wheelRight.setAnimation(10);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Resolves all hits for one play frame in a fixed order: shots against walkers, shots against
     * the boss weak point, the player against walkers and their shadows, rain sprites, then the
     * two wheels.
     */
    public void checkCollisions() {
        AnimatedSprite[] shots = board.getShots();
        for (int i = 0; i < shots.length; ++i) {
            if (shots[i] != null) {
                Rect[] shotRect = new Rect[1];
                shotRect[0] = new Rect();
                shots[i].collectRects(shotRect, 0);
                for (int j = 0; j < lanes.length; ++j) {
                    if (lanes[j] != null) {
                        Rect[] laneRect = new Rect[1];
                        laneRect[0] = new Rect();
                        lanes[j].body.collectRects(laneRect, 0);
                        // Rects from collectRects are relative to the sprite, so each is offset by
                        // its sprite's position before the overlap test.
                        if (Renderable.overlaps(shotRect[0].x + shots[i].x, shotRect[0].y + shots[i].y, shotRect[0].width, shotRect[0].height, laneRect[0].x + lanes[j].body.x, laneRect[0].y + lanes[j].body.y, laneRect[0].width, laneRect[0].height)) {
                            // A shot damages only the first walker it overlaps; the damage depends
                            // on the shot index and the walker id, and the controller is told of
                            // the hit.
                            lanes[j].hit(board.damageFor(i, lanes[j].id));
                            board.registerHit(i, lanes[j].id);
                            break;
                        }
                    }
                }
            }
        }
        shots = board.getShots();
        for (int k = 0; k < shots.length; ++k) {
            if (shots[k] != null) {
                Rect[] shotRect = new Rect[1];
                shotRect[0] = new Rect();
                shots[k].collectRects(shotRect, 0);
                Rect[] cursorRect = new Rect[1];
                cursorRect[0] = new Rect();
                cursor.collectRects(cursorRect, 0);
                if (Renderable.overlaps(shotRect[0].x + shots[k].x, shotRect[0].y + shots[k].y, shotRect[0].width, shotRect[0].height, cursorRect[0].x + cursor.x, cursorRect[0].y + cursor.y, cursorRect[0].width, cursorRect[0].height)) {
                    if (cursor.getAnimation() != 23) {
                        cursor.setAnimation(23);
                    }
                    // Each overlapping shot subtracts its damage and is removed; health is clamped
                    // so it never goes below 0, e.g. 30 health and a 50-damage shot leave 0.
                    bossHealth -= board.getShotDamage(k);
                    if (bossHealth < 0) {
                        bossHealth = 0;
                    }
                    board.removeShot(k);
                }
            }
        }
        // Player contact counts only when the controller reports that the player can act.
        if (board.canAct()) {
            ObjectVector depthLanes = new ObjectVector();
            Rect[] playerRect = new Rect[1];
            playerRect[0] = new Rect();
            board.player.collectRects(playerRect, 0);
            for (int l = 0; l < lanes.length; ++l) {
                if (lanes[l] != null) {
                    Rect[] laneRect = new Rect[1];
                    laneRect[0] = new Rect();
                    lanes[l].body.collectRects(laneRect, 0);
                    if (Renderable.overlaps(playerRect[0].x + board.player.x, playerRect[0].y + board.player.y, playerRect[0].width, playerRect[0].height, laneRect[0].x + lanes[l].body.x, laneRect[0].y + lanes[l].body.y, laneRect[0].width, laneRect[0].height)) {
                        // Contact damage comes from column 2 of the walker's stageData row. The
                        // loop stops at the first body hit, so kind 2 walkers after it are not
                        // collected for the shadow test in this frame.
                        board.takeDamage(stageData[lanes[l].row][2]);
                        break;
                    }
                    if (lanes[l].kind == 2) {
                        depthLanes.add(new Integer(l));
                    }
                }
            }
            for (int l = 0; l < depthLanes.size(); ++l) {
                Rect[] shadowRect = new Rect[1];
                shadowRect[0] = new Rect();
                lanes[((Integer)depthLanes.get(l)).intValue()].shadow.collectRects(shadowRect, 0);
                short shadowX = lanes[((Integer)depthLanes.get(l)).intValue()].shadow.x;
                short shadowY = lanes[((Integer)depthLanes.get(l)).intValue()].shadow.y;
                // Touching a kind 2 walker's shadow starts its splash and deals the same row
                // damage, again for the first match only.
                if (Renderable.overlaps(playerRect[0].x + board.player.x, playerRect[0].y + board.player.y, playerRect[0].width, playerRect[0].height, shadowRect[0].x + shadowX, shadowRect[0].y + shadowY, shadowRect[0].width, shadowRect[0].height)) {
                    lanes[((Integer)depthLanes.get(l)).intValue()].startSplash();
                    board.takeDamage(stageData[lanes[((Integer)depthLanes.get(l)).intValue()].row][2]);
                    break;
                }
            }
        }
        for (int l = 0; l < sprites.size(); ++l) {
            // Rain sprites animate here during play: one whose animation ends, or whose y minus
            // frame offset passes 204, is marked 19, and one that touches the player deals 20 and
            // switches to 18.
            if (!((AnimatedSprite)sprites.get(l)).advance(frameDelta)) {
                ((AnimatedSprite)sprites.get(l)).setAnimation(19);
            }
            if (board.canAct() && ((AnimatedSprite)sprites.get(l)).collidesWith(board.player)) {
                board.takeDamage(20);
                ((AnimatedSprite)sprites.get(l)).setAnimation(18);
            }
            if (((AnimatedSprite)sprites.get(l)).getY() - ((AnimatedSprite)sprites.get(l)).getFrameOffsetY(0) > 204) {
                ((AnimatedSprite)sprites.get(l)).setAnimation(19);
            }
        }
        // Each wheel overlapping the player deals 20 on its own, so both can hit in one frame.
        if (board.canAct()) {
            Rect[] playerRect = new Rect[1];
            playerRect[0] = new Rect();
            board.player.collectRects(playerRect, 0);
            Rect[] wheelRect = new Rect[1];
            wheelRect[0] = new Rect();
            wheelLeft.collectRects(wheelRect, 0);
            if (Renderable.overlaps(playerRect[0].x + board.player.x, playerRect[0].y + board.player.y, playerRect[0].width, playerRect[0].height, wheelRect[0].x + wheelLeft.x, wheelRect[0].y + wheelLeft.y, wheelRect[0].width, wheelRect[0].height)) {
                board.takeDamage(20);
            }
            wheelRight.collectRects(wheelRect, 0);
            if (Renderable.overlaps(playerRect[0].x + board.player.x, playerRect[0].y + board.player.y, playerRect[0].width, playerRect[0].height, wheelRect[0].x + wheelRight.x, wheelRect[0].y + wheelRight.y, wheelRect[0].width, wheelRect[0].height)) {
                board.takeDamage(20);
            }
        }
    }
    
    /**
     * Loads resources over several calls: step 0 jumps to 15, and each later call loads one group
     * and counts down, so the order is 15, 14 and so on down to 1. Later steps rely on this order:
     * 13 needs spriteSheet from 14, 6 needs groundY from 13, 5 needs laneSprites from 7, and 4
     * needs spriteSheet.
     */
    public void advanceInit() {
        switch (initStep) {
            case 1: {
                // Last step: the state switches to the opening curtain and ResourceLoader.release
                // is called once every group is loaded.
                state = 3;
                ResourceLoader.release();
                break;
            }
            case 3: {
                menuBox = ResourceLoader.openCache(2057);
                menuBox.setFrames(ResourceLoader.loadFrameSet(2068));
                menuLabels = new int[] { 42, 43, 44 };
                menuIndex = 0;
                --initStep;
                break;
            }
            case 0: {
                initStep = 15;
                break;
            }
            case 12: {
                final SpriteSet sheet = ResourceLoader.openCache(9216);
                sheet.setFrames(ResourceLoader.loadFrameSet(9222));
                backdrop = sheet.getFrame(0);
                --initStep;
                break;
            }
            case 11: {
                final SpriteSet trainSheet = ResourceLoader.openCache(3072);
                trainSheet.setFrames(ResourceLoader.loadFrameSet(3075));
                trainSprite = new AnimatedSprite();
                trainSprite.setSheet(trainSheet);
                trainSprite.setAnimation(1);
                trainSprite.setX(0);
                trainSprite.setY(0);
                --initStep;
                break;
            }
            case 10: {
                final SpriteSet tileSet = ResourceLoader.openCache(4098);
                tileSet.setFrames(ResourceLoader.loadFrameSet(4108));
                skyTile = tileSet.getFrame(14);
                hillTile = tileSet.getFrame(1);
                cloudTile = tileSet.getFrame(2);
                trackTile = tileSet.getFrame(7);
                bridgeTile = tileSet.getFrame(8);
                rightStop = tileSet.getFrame(10);
                leftStop = tileSet.getFrame(11);
                bonusTileA = tileSet.getFrame(16);
                bonusTileB = tileSet.getFrame(17);
                gaugeTile = tileSet.getFrame(19);
                gaugeFrame = tileSet.getFrame(18);
                --initStep;
                break;
            }
            case 14: {
                spriteSheet = ResourceLoader.openCache(8196);
                spriteSheet.setFrames(ResourceLoader.loadFrameSet(8201));
                --initStep;
                break;
            }
            case 8: {
                --initStep;
                break;
            }
            case 9: {
                final SpriteSet iconSheet = ResourceLoader.openCache(4105);
                iconSheet.setFrames(ResourceLoader.loadFrameSet(4115));
                signTiles = new SceneFrame[7];
                for (int i = 0; i < 7; ++i) {
                    signTiles[i] = iconSheet.getFrame(i);
                }
                Object o = null;
                --initStep;
                break;
            }
            case 13: {
                final SpriteSet groundSheet = ResourceLoader.openCache(4097);
                groundSheet.setFrames(ResourceLoader.loadFrameSet(4107));
                groundLayer = new AnimatedSprite();
                groundLayer.setSheet(groundSheet);
                groundLayer.setAnimation(0);
                groundLayer.setX(0);
                groundLayer.setY(groundY);
                sunLayer = new AnimatedSprite();
                sunLayer.setSheet(spriteSheet);
                sunLayer.setAnimation(21);
                sunLayer.setX(host.getViewW() / 2);
                groundY -= groundLayer.getFrameOffsetY(0);
                // groundY becomes seven tenths of the view height in integer steps, e.g. a height
                // of 208 gives 208 / 10 * 7 = 140.
                groundY = host.getViewH() / 10 * 7;
                groundLayer.setY(groundY);
                sunLayer.setY(groundY);
                // Every column starts at the same floor height.
                for (int j = 0; j < columnHeights.length; ++j) {
                    columnHeights[j] = groundY;
                }
                --initStep;
                break;
            }
            case 6: {
                spriteSheetA = ResourceLoader.openCache(11268);
                spriteSheetA.setFrames(ResourceLoader.loadFrameSet(11273));
                boss = new AnimatedSprite();
                boss.setSheet(spriteSheetA);
                boss.setAnimation(0);
                boss.setX(88);
                boss.setY(groundY);
                wheelLeft = new AnimatedSprite();
                wheelLeft.setSheet(spriteSheetA);
                wheelLeft.setAnimation(9);
                wheelLeft.setX(88);
                wheelLeft.setY(groundY);
                wheelRight = new AnimatedSprite();
                wheelRight.setSheet(spriteSheetA);
                wheelRight.setAnimation(10);
                wheelRight.setX(88);
                wheelRight.setY(groundY);
                sprites = new ObjectVector();
                cursor = new AnimatedSprite();
                cursor.setSheet(spriteSheetA);
                cursor.setAnimation(22);
                // Cursor and ghost are placed from the boss: the cursor on its first collision
                // rect, the ghost at the boss's x and above its frame offset.
                final Rect[] rects = new Rect[1];
                rects[0] = new Rect();
                boss.collectRects(rects, 0);
                cursor.setX(rects[0].x + boss.x);
                cursor.setY(rects[0].y + boss.y);
                ghost = new AnimatedSprite();
                ghost.setSheet(spriteSheetA);
                ghost.setAnimation(24);
                ghost.setX(boss.x);
                ghost.setY(boss.y - boss.getFrameOffsetY(0));
                --initStep;
                break;
            }
            case 2: {
                --initStep;
                break;
            }
            case 7: {
                laneSprites = new SpriteSet[stageData.length];
                for (int i = 0; i < stageData.length; ++i) {
                    // Rows with -1 in column 7 get no sprite sheet.
                    if (stageData[i][7] != -1) {
                        final SpriteSet laneSheet = ResourceLoader.openCache(stageData[i][7]);
                        laneSheet.setFrames(ResourceLoader.loadFrameSet(stageData[i][6]));
                        laneSprites[i] = laneSheet;
                    }
                    else {
                        laneSprites[i] = null;
                    }
                }
                --initStep;
                break;
            }
            case 5: {
                int totalWeight = 0;
                for (int i = 0; i < stageData.length; ++i) {
                    totalWeight += stageData[i][3];
                }
                lanes = new Walker[5];
                laneBackup = new Walker[5];
                int slotCount = 0;
                for (int j = 0; j < stageData.length; ++j) {
                    // Each row whose column 5 is not 4 gets a walker in the next laneBackup slot;
                    // lanes stays empty until phase 4 moves walkers in.
                    if (stageData[j][5] != 4) {
                        laneBackup[slotCount] = new Walker(stageData[j][0], slotCount, random.nextInt(2) == 0 ? 0 : 1, laneSprites[j], stageData[j][1], stageData[j][5], j, 0 - host.getViewOffsetY());
                        ++slotCount;
                    }
                }
                --initStep;
                break;
            }
            case 4: {
                enemiesActive = new Projectile[10];
                enemiesPool = new Projectile[10];
                // All ten projectiles are created up front in the pool with a random type of 0 to
                // 6; each drop resets the type again.
                for (int i = 0; i < enemiesPool.length; ++i) {
                    final int randomItem = random.nextInt(7);
                    final Projectile projectile = new Projectile(spriteSheet, randomItem, 0);
                    enemiesPool[i] = projectile;
                }
                --initStep;
                break;
            }
            case 15: {
                board = new PlayerController(host.loadRecords(0), 4);
                --initStep;
                break;
            }
        }
    }
    
    /**
     * Maps actions to the controller in play and state 7, to menu moves in state 2 and to the
     * yes/no choice in state 8; other states ignore input.
     */
    public void handleInput() {
        switch (state) {
            case 1:
            case 7: {
                if (host.hasKeyAction(12)) {
                    // While action 1 or 3 is also active, left and right go through applyMove
                    // instead of steering; 1 or 3 alone calls applyMove(false, false).
                    if (!host.hasKeyAction(1) && !host.hasKeyAction(3)) {
                        board.steerLeft();
                    }
                    else {
                        board.applyMove(true, true);
                    }
                }
                else if (host.hasKeyAction(13)) {
                    if (!host.hasKeyAction(1) && !host.hasKeyAction(3)) {
                        board.steerRight();
                    }
                    else {
                        board.applyMove(true, false);
                    }
                }
                else if (host.hasKeyAction(1) || host.hasKeyAction(3)) {
                    board.applyMove(false, false);
                }
                if (host.hasKeyAction(10)) {
                    board.startJump();
                }
                else {
                    host.hasKeyAction(11);
                }
                // With no steering, jump, or action 11, 1 or 3 active, board.reset() runs every
                // frame.
                if (!host.hasKeyAction(13) && !host.hasKeyAction(12) && !host.hasKeyAction(10) && !host.hasKeyAction(11) && !host.hasKeyAction(1) && !host.hasKeyAction(3)) {
                    board.reset();
                }
                // Firing is blocked while action 11, 1 or 3 is active.
                if (host.hasKeyAction(14) && !host.hasKeyAction(11) && !host.hasKeyAction(1) && !host.hasKeyAction(3)) {
                    board.fireShot();
                }
                if (host.hasKeyActionHeld(7)) {
                    board.selectItem(true);
                }
                else if (host.hasKeyActionHeld(9)) {
                    board.selectItem(false);
                }
                else if (!host.hasKeyActionHeld(0)) {
                    host.hasKeyActionHeld(8);
                }
                // Pausing goes through pauseGame, which remembers the state to resume.
                if (host.hasKeyActionHeld(20)) {
                    pauseGame();
                    break;
                }
                break;
            }
            case 2: {
                // Menu selection wraps: up from 0 goes to 2, and down from 2 goes to 0.
                if (host.hasKeyActionHeld(10)) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 2;
                    }
                    break;
                }
                if (host.hasKeyActionHeld(11)) {
                    ++menuIndex;
                    if (menuIndex > 2) {
                        menuIndex = 0;
                        break;
                    }
                    break;
                }
                else if (host.hasKeyActionHeld(14)) {
                    switch (menuIndex) {
                        case 0: {
                            // Entry 0 resumes the state saved by pauseGame.
                            state = savedState;
                            break;
                            
                        }
                        case 1: {
                            // Entry 1 saves with zero time and leaves for screen 2.
                            host.saveProgress(0, 0, level, 0L, 1, 0, 0, 0);
                            host.setScreen(2);
                            break;
                        }
                        case 2: {
                            // Entry 2 opens the quit prompt.
                            state = 8;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 8: {
                if (host.hasKeyActionHeld(12) || host.hasKeyActionHeld(19)) {
                    inMenu = true;
                    break;
                }
                if (host.hasKeyActionHeld(13) || host.hasKeyActionHeld(20)) {
                    inMenu = false;
                    break;
                }
                // Confirming with inMenu true leaves for screen 7; otherwise it returns to the
                // pause menu.
                if (host.hasKeyActionHeld(14)) {
                    if (inMenu) {
                        host.setScreen(7);
                        break;
                    }
                    state = 2;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Opens the pause menu from any state except loading and the two menu states; it stores the
     * current state so entry 0 can resume it, and resets menuIndex to the first entry.
     */
    public void pauseGame() {
        if (state != 0 && state != 2 && state != 8) {
            menuIndex = 0;
            paused = true;
            savedState = state;
            state = 2;
        }
    }
    
    /**
     * True in the pause menu and the quit prompt, the two states in which update does nothing.
     */
    @Override
    public boolean isMenuOpen() {
        return state == 2 || state == 8;
    }
    
    /**
     * Draws the pause panel from frame 9: its point 0 holds the title (string 41), points 1 to 3
     * hold the three entries, and frame 10 plus menuIndex draws the highlight over the chosen
     * entry.
     */
    public void drawMenu() {
        Rect[] array;
        (array = new Rect[4])[0] = new Rect();
        array[1] = new Rect();
        array[2] = new Rect();
        array[3] = new Rect();
        menuBox.getFrame(9).collectPoints(0, array, 0);
        menuBox.getFrame(9).drawAt(graphics, 88, 0 - host.getViewOffsetY() + 102, 0);
        host.fonts[0].drawString(graphics, host.strings[host.langIndex].getString(41), 88, 0 - host.getViewOffsetY() + 102 + array[0].y - host.fonts[0].getHeight() / 2, 1);
        for (int i = 0; i < 3; ++i) {
            host.fonts[1].drawString(graphics, host.strings[host.langIndex].getString(menuLabels[i]), 88, 0 - host.getViewOffsetY() + 102 + array[1 + i].y - host.fonts[1].getHeight() / 2, 1);
        }
        menuBox.getFrame(10 + menuIndex).drawAt(graphics, 88, 0 - host.getViewOffsetY() + 102, 0);
    }
    
    public void onShow() {
    }
    
    /**
     * Returns true only while state is 0, that is, from construction until loading has finished.
     */
    @Override
    public boolean isFinished() {
        return state == 0;
    }
}
