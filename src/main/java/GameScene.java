/*
 * Runs one play level as a state machine. update loads resources one step per frame, then drives
 * play, the win or loss wipe and the pause menu, and paint and handleInput branch on the same
 * state value. During play, walkers drawn from the per-level table are shot by the player. Each
 * defeated walker launches falling projectiles and may drop a pickup. Falling projectiles merge
 * with or settle on resting ones, which raises per-column stack tops, lifts floorY and reshapes
 * the per-pixel ground line that the player and walkers walk on. Walkers, projectiles and pickups
 * move between active arrays and preallocated pools instead of being built during play.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class GameScene extends BaseScreen {
    protected PlayerController player;
    /**
     * Active walkers, with null marking a free slot. Its length is set during loading from
     * LevelTable.levels[level][1], so it also caps how many walkers can be on the field at once.
     */
    protected Walker[] items;
    protected SpriteSet ballSprites, effectSprites;
    protected SpriteSet[] itemSprites;
    /**
     * coinCount counts collected type-0 pickups. spawnedCount counts walkers taken from the pool.
     * clearedCount counts walkers that finished and went back to it; the level is won when it
     * reaches LevelTable.levels[level][0].
     */
    protected int coinCount, level, spawnedCount, clearedCount;
    /**
     * One row per walker kind. Column 0 and columns 1 and 5 go to the Walker constructor, 2 is
     * contact damage, 3 is the per-kind count, 4 is the spawn delay in ms, 6 is the frame-set id
     * and 7 is the cache id, or -1 for a kind that is never spawned.
     */
    protected int[][] levelTable;
    /**
     * Three background sprites stacked vertically; updateGame moves any that scroll below the view
     * back above the topmost one.
     */
    protected AnimatedSprite[] rows;
    /**
     * floorY is the y of the playfield floor. It starts at seven tenths of the view height and
     * only moves up as stacks fill every column. delta is the last frame time in ms.
     */
    protected int floorY, delta;
    /**
     * ceilingBar keeps advancing while its y is below floorY, and the view offset follows it, so a
     * raised floor scrolls the whole field.
     */
    protected AnimatedSprite ceilingBar, cursorBar;
    protected boolean spareFlag1 = false;
    protected boolean spareFlag2 = false;
    protected boolean spareFlag3 = false;
    protected byte[] config;
    /**
     * ceilingLowered is set when updateColumnTops raises floorY, and menuOpened is set by
     * openMenu.
     */
    protected boolean ceilingLowered, menuOpened, spareFlag4 = false, spareFlag5 = false, spareFlag6 = false;
    /**
     * Play time in ms, added only in state 1, so menus and wipes do not count.
     */
    protected long elapsedMs;
    /**
     * columnHeights holds the top y of the resting projectiles in each of 20 equal-width columns,
     * where the view height means empty. surfaceHeights holds one ground y per pixel column and is
     * shared with the player and walkers.
     */
    protected int[] columnHeights, surfaceHeights;
    protected XorShiftRandom rng;
    /**
     * state: 0 loading, 1 play, 2 cleared wipe, 3 lost wipe, 4 intro wipe, 5 pause menu, 6 quit
     * confirmation. step is the loading countdown read by loadStep.
     */
    protected int state, step;
    /**
     * A pickup in slot i only ever moves between effects[i] and effectPool[i], so the two arrays
     * must keep the same length and indexing.
     */
    protected FallingItem[] effects;
    protected FallingItem[] effectPool;
    /**
     * Idle walkers. Each walker is held by exactly one of itemPool or items, and the handoff
     * always nulls the source slot.
     */
    protected Walker[] itemPool;
    protected Projectile[] ballPool;
    /**
     * Per-kind ms left before that kind may spawn again, indexed like levelTable rows.
     */
    protected int[] spawnCooldown;
    protected int stateTimer;
    /**
     * Active projectiles, with null marking a free slot. A state of 0 means resting in a stack,
     * and any other value means still moving.
     */
    protected Projectile[] balls;
    GameScreen host;
    protected Graphics graphics;
    protected SceneFrame topBanner, sideBadge, scoreFrame, starSprite, gemSprite, leftIcon, rightIcon, healthFill, healthFillLow;
    protected SceneFrame[] itemIcons;
    protected boolean confirmHeld = false;
    /**
     * resumeState is the state that the menu's first entry returns to.
     */
    protected int selectedA, selectedB, resumeState;
    protected boolean active = true;
    protected SpriteSet menuSprites;
    /**
     * String ids of the three pause-menu entries, in cursor order.
     */
    protected int[] menuItemIds;
    protected int menuCursor;
    protected AnimatedSprite finishBar;

    public GameScene(GameScreen screen) {
        this.host = screen;
        init();
    }

    public void init() {
        // Record 0 supplies the saved configuration. Index 15 is the level, and indexes 17 to 19
        // are added to the hours, minutes and seconds when a result is saved.
        this.config = host.loadRecords(0);
        this.state = 0;
        this.resumeState = state;
        this.step = 0;
        this.rows = new AnimatedSprite[3];
        this.ceilingLowered = false;
        this.menuOpened = false;
        this.columnHeights = new int[20];
        this.surfaceHeights = new int[host.getViewW()];
        this.rng = new XorShiftRandom();
        rng.setSeed(new Date().getTime());
        this.elapsedMs = 0;
        this.floorY = host.getViewH();
        this.delta = 0;
        this.stateTimer = 0;
        this.coinCount = 0;
        // Levels 0 to 4 each select one of five tables. The switch has no case for any other
        // value, so levelTable is only set for those five.
        this.level = config[15];
        System.out.println(level);
        this.spawnedCount = 0;
        this.selectedA = -1;
        this.selectedB = -1;
        switch (level) {
        case 0:
            levelTable = LevelData.level0;
            break;
        case 1:
            levelTable = LevelData.level1;
            break;
        case 2:
            levelTable = LevelData.level2;
            break;
        case 3:
            levelTable = LevelData.level3;
            break;
        case 4:
            levelTable = LevelData.level4;
            break;
        default:
            break;
        }
        // Cooldowns start at column 4, so each kind waits its full delay before it can first
        // appear.
        this.spawnCooldown = new int[levelTable.length];
        for (int i = 0; i < levelTable.length; i++) {
            spawnCooldown[i] = levelTable[i][4];
        }
        this.clearedCount = 0;
    }

    @Override
    public void update(int delta) {
        this.delta = delta;
        // States 5 and 6 fall to the default branch, so the menu freezes all movement while paint
        // and handleInput still serve it.
        switch (state) {
        case 0:
            loadStep();
            break;
        case 1:
            this.elapsedMs += this.delta;
            updateGame();
            break;
        case 2:
        case 3:
            // For the first 3000 ms after a win or loss the field keeps running while finishBar is
            // pinned at animation 0 and y 0. After that the bar advances every frame.
            stateTimer += delta;
            if (stateTimer >= 3000) {
                finishBar.advance(delta);
                // Once the bar's bottom edge, measured from the top of the view, passes 204, the
                // result is saved and the screen changes.
                if (finishBar.getY() + finishBar.getFrameSetOfCurrent().getFrameHeight(0) - host.getViewOffsetY() > 204) {
                    // Worked example: 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s.
                    // Hours are capped at 99 before the saved offsets are added.
                    long totalSeconds = this.elapsedMs / 1000;
                    int hours = (int) (totalSeconds / 3600);
                    if (hours > 99) hours = 99;
                    int minutes = (int) ((totalSeconds % 3600) / 60);
                    int seconds = (int) (totalSeconds % 60);
                    int h = hours + config[17];
                    int m = minutes + config[18];
                    int s = seconds + config[19];
                    if (state == 3) {
                        // A loss saves outcome flag 0 and always goes to screen 20. The first
                        // argument is 0 when the player was never hurt.
                        host.saveProgress(player.unhurt ? 0 : 1, coinCount, level, elapsedMs, 0, h, m, s);
                        host.setScreen(20);
                    } else if (state == 2) {
                        host.saveProgress(player.unhurt ? 0 : 1, coinCount, level, elapsedMs, 1, h, m, s);
                        // A win saves flag 1. Levels 0 to 3 go to screens 15 to 18, and level 4
                        // queues screen 3 before showing screen 11.
                        switch (level) {
                        case 0:
                            host.setScreen(15);
                            break;
                        case 1:
                            host.setScreen(16);
                            break;
                        case 2:
                            host.setScreen(17);
                            break;
                        case 3:
                            host.setScreen(18);
                            break;
                        case 4:
                            host.nextScreen = 3;
                            host.setScreen(11);
                            break;
                        default:
                            break;
                        }
                    }
                }
            } else {
                finishBar.setAnimation(0);
                finishBar.setY(0);
            }
            // The field keeps updating during the wipe so that falling projectiles and the ceiling
            // settle. The end checks in updateGame only fire in state 1, so they cannot trigger
            // again here.
            updateGame();
            break;
        case 4:
            finishBar.advance(delta);
            // The intro wipe runs no game update and switches to play once the bar has moved past
            // 204.
            if (finishBar.getY() + finishBar.getFrameSetOfCurrent().getFrameHeight(0) + finishBar.getFrameSetOfCurrent().height > 204) {
                state = 1;
            }
            break;
        default:
            break;
        }
    }

    public void loadStep() {
        // step counts down. Case 0 jumps to 15, and every later case does one piece of loading and
        // decrements, one per update call, so work runs from 15 down to 1. Later steps depend on
        // earlier ones: step 12 uses ballSprites from step 14, step 5 uses itemSprites from step
        // 13, and step 4 uses ballSprites again.
        switch (step) {
        case 0:
            step = 15;
            break;
        case 1:
            // Last step: hands the player the flat ground line, starts the intro wipe and releases
            // the loader.
            player.setGroundHeights(surfaceHeights);
            state = 4;
            ResourceLoader.release();
            break;
        case 2:
            // A step with no work still costs one frame.
            step--;
            break;
        case 3:
            menuSprites = ResourceLoader.openCache(2057);
            menuSprites.setFrames(ResourceLoader.loadFrameSet(2068));
            menuItemIds = new int[] { 42, 43, 44 };
            menuCursor = 0;
            step--;
            break;
        case 4:
            // Fifty projectiles are built with random kinds. launchBall resets the kind and image
            // anyway when one is taken.
            ballPool = new Projectile[50];
            for (int i = 0; i < ballPool.length; i++) {
                int kind = rng.nextInt(7);
                Projectile ball = new Projectile(ballSprites, kind, 0);
                ballPool[i] = ball;
            }
            step--;
            break;
        case 5:
            // The pool holds the sum of column 3 over all kinds. For example, rows with counts 3
            // and 5 give 8 walkers, indexes 0 to 2 for row 0 and 3 to 7 for row 1. Each walker
            // stores its row b, which spawnItem matches on.
            int total = 0;
            for (int a = 0; a < levelTable.length; a++) {
                total += levelTable[a][3];
            }
            this.itemPool = new Walker[total];
            int n = 0;
            for (int b = 0; b < levelTable.length; b++) {
                for (int c = 0; c < levelTable[b][3]; c++) {
                    // Walkers start at the top edge of the current view, with a random direction
                    // of 0 or 1.
                    itemPool[n] = new Walker(levelTable[b][0], n, rng.nextInt(2) == 0 ? 0 : 1, itemSprites[b], levelTable[b][1], levelTable[b][5], b, 0 - host.getViewOffsetY());
                    n++;
                }
            }
            step--;
            break;
        case 6:
            step--;
            break;
        case 7:
            SpriteSet set = ResourceLoader.openCache(0x1009);
            set.setFrames(ResourceLoader.loadFrameSet(0x1013));
            // Seven icons, picked at draw time by player.itemIndex.
            itemIcons = new SceneFrame[7];
            for (int i = 0; i < 7; i++) {
                itemIcons[i] = set.getFrame(i);
            }
            set = null;
            step--;
            break;
        case 8:
            effects = new FallingItem[5];
            effectPool = new FallingItem[5];
            effectSprites = ResourceLoader.openCache(0x1003);
            effectSprites.setFrames(ResourceLoader.loadFrameSet(0x100d));
            // The pickup layout is fixed per slot, and tryEffect picks a slot at random, so this
            // order sets which pickups can appear.
            effectPool[0] = new FallingItem(effectSprites, 0, 0, 0, 0);
            effectPool[1] = new FallingItem(effectSprites, 1, 0, 0, 0);
            effectPool[2] = new FallingItem(effectSprites, 2, 0, 0, 0);
            effectPool[3] = new FallingItem(effectSprites, 2, 1, 0, 0);
            effectPool[4] = new FallingItem(effectSprites, 2, 2, 0, 0);
            step--;
            break;
        case 9:
            set = ResourceLoader.openCache(0x1002);
            set.setFrames(ResourceLoader.loadFrameSet(0x100c));
            topBanner = set.getFrame(0);
            sideBadge = set.getFrame(1);
            scoreFrame = set.getFrame(2);
            starSprite = set.getFrame(7);
            gemSprite = set.getFrame(8);
            rightIcon = set.getFrame(10);
            leftIcon = set.getFrame(11);
            healthFill = set.getFrame(16);
            healthFillLow = set.getFrame(17);
            step--;
            break;
        case 10:
            set = ResourceLoader.openCache(0x0c00);
            set.setFrames(ResourceLoader.loadFrameSet(0x0c03));
            finishBar = new AnimatedSprite();
            finishBar.setSheet(set);
            finishBar.setAnimation(1);
            finishBar.setX(0);
            finishBar.setY(0);
            step--;
            break;
        case 11:
            switch (level) {
            case 0:
                set = ResourceLoader.openCache(0x2401);
                set.setFrames(ResourceLoader.loadFrameSet(0x2407));
                break;
            case 1:
                set = ResourceLoader.openCache(0x2402);
                set.setFrames(ResourceLoader.loadFrameSet(0x2408));
                break;
            case 2:
                set = ResourceLoader.openCache(0x2403);
                set.setFrames(ResourceLoader.loadFrameSet(0x2409));
                break;
            case 3:
                set = ResourceLoader.openCache(0x2404);
                set.setFrames(ResourceLoader.loadFrameSet(0x240a));
                break;
            case 4:
                set = ResourceLoader.openCache(0x2405);
                set.setFrames(ResourceLoader.loadFrameSet(0x240b));
                break;
            default:
                set = ResourceLoader.openCache(0x2401);
                set.setFrames(ResourceLoader.loadFrameSet(0x2407));
                break;
            }
            // Rows are stacked upward from y 0. With a frame height of 100, row 0 sits at -100,
            // row 1 at 0 and row 2 at 100.
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new AnimatedSprite();
                rows[i].setSheet(set);
                rows[i].setAnimation(0);
                if (i == 0) {
                    rows[i].setY(0 - rows[i].getFrameSetOfCurrent().height);
                } else {
                    rows[i].setY(rows[i - 1].getY() + rows[i].getFrameSetOfCurrent().height);
                }
            }
            step--;
            break;
        case 12:
            set = ResourceLoader.openCache(0x1001);
            set.setFrames(ResourceLoader.loadFrameSet(0x100b));
            ceilingBar = new AnimatedSprite();
            ceilingBar.setSheet(set);
            ceilingBar.setAnimation(0);
            ceilingBar.setX(0);
            ceilingBar.setY(floorY);
            cursorBar = new AnimatedSprite();
            cursorBar.setSheet(ballSprites);
            cursorBar.setAnimation(21);
            // The cursor uses frame set 21 of the projectile sprites and is centred horizontally.
            cursorBar.setX(host.getViewW() / 2);
            floorY -= ceilingBar.getFrameOffsetY(0);
            // Integer division happens first, so a view height of 208 gives 20 times 7, which is
            // 140. This replaces the value computed on the line above.
            floorY = host.getViewH() / 10 * 7;
            ceilingBar.setY(floorY);
            cursorBar.setY(floorY);
            // The ground starts flat at floorY. Empty columns use the view height, which lies
            // below the floor, so any resting projectile's top is smaller and replaces it.
            for (int i = 0; i < surfaceHeights.length; i++) {
                surfaceHeights[i] = floorY;
            }
            for (int i = 0; i < columnHeights.length; i++) {
                columnHeights[i] = host.getViewH();
            }
            step--;
            break;
        case 13:
            this.itemSprites = new SpriteSet[levelTable.length];
            // The active array's length is the level's cap on simultaneous walkers.
            this.items = new Walker[LevelTable.levels[this.level][1]];
            for (int i = 0; i < this.levelTable.length; i++) {
                // A cache id of -1 marks a kind with no sprites. spawnItem skips such kinds.
                if (levelTable[i][7] != -1) {
                    set = ResourceLoader.openCache(levelTable[i][7]);
                    set.setFrames(ResourceLoader.loadFrameSet(levelTable[i][6]));
                    itemSprites[i] = set;
                } else {
                    itemSprites[i] = null;
                }
            }

            step--;
            break;
        case 14:
            this.balls = new Projectile[50];
            // Each level 0 to 4 has its own projectile sheet. The switch has no default case.
            switch (level) {
            case 0:
                ballSprites = ResourceLoader.openCache(0x2000);
                ballSprites.setFrames(ResourceLoader.loadFrameSet(0x2005));
                break;
            case 1:
                ballSprites = ResourceLoader.openCache(0x2001);
                ballSprites.setFrames(ResourceLoader.loadFrameSet(0x2006));
                break;
            case 2:
                ballSprites = ResourceLoader.openCache(0x2002);
                ballSprites.setFrames(ResourceLoader.loadFrameSet(0x2007));
                break;
            case 3:
                ballSprites = ResourceLoader.openCache(0x2003);
                ballSprites.setFrames(ResourceLoader.loadFrameSet(0x2008));
                break;
            case 4:
                ballSprites = ResourceLoader.openCache(0x2004);
                ballSprites.setFrames(ResourceLoader.loadFrameSet(0x2009));
                break;
            }
            step--;
            break;
        case 15:
            // The player reads record 0 again rather than reusing config.
            this.player = new PlayerController(host.loadRecords(0), level);
            step--;
            break;
        }
    }

    public void spawnItem() {
        for (int i = 0; i < this.levelTable.length; i++) {
            // Cooldowns tick down by the frame time and are clamped at 0, so the equality test
            // against 0 below works.
            spawnCooldown[i] -= delta;
            if (spawnCooldown[i] < 0) spawnCooldown[i] = 0;
        }
        int active = 0;
        for (int a = 0; a < items.length; a++) {
            if (items[a] != null) {
                active++;
            }
        }
        // Stops once the level's total number of spawns is reached, or once the active array is
        // full.
        if (spawnedCount >= LevelTable.levels[level][0]
                || active >= (LevelTable.levels[level][1])) {
            return;
        }
        // One random kind per frame. If that kind is unusable or still cooling down, this frame
        // spawns nothing.
        int kind = rng.nextInt(levelTable.length);
        if (levelTable[kind][7] == -1 || spawnCooldown[kind] != 0) {
            return;
        }
        // Nothing spawns while any projectile is still moving.
        for (int a = 0; a < balls.length; a++) {
            if (balls[a] != null && balls[a].state != 0) {
                return;
            }
        }
        int count = 0;
        for (int b = 0; b < items.length; b++) {
            if (items[b] != null && items[b].row == kind) {
                count++;
            }
        }
        // Column 3 is both the per-kind cap and the number of pooled walkers of that kind.
        if (count < levelTable[kind][3]) {
            // Takes the first free active slot and the first pooled walker of the kind. Both loops
            // break, so at most one walker spawns per call.
            for (int b = 0; b < items.length; b++) {
                if (items[b] == null) {
                    for (int c = 0; c < itemPool.length; c++) {
                        if (itemPool[c] != null && itemPool[c].row == kind) {
                            int dir = rng.nextInt(2);
                            items[b] = itemPool[c];
                            items[b].reset(dir, 0 - host.getViewOffsetY());
                            itemPool[c] = null;
                            spawnedCount++;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // The cooldown restarts whenever the kind was usable, including when it was already at its
        // cap and nothing spawned.
        spawnCooldown[kind] = levelTable[kind][4];
    }

    public void tryEffect(int x, int y) {
        // Only drops inside x 0 to 175 are considered.
        if (x < 0 || x >= 0 + 176) {
            return;
        }
        // roll falls in 0 to 99 and gives a 10% chance. slot chooses one of the five fixed
        // pickups, and the drop only happens if that slot is idle.
        int roll = rng.nextInt(100);
        int slot = rng.nextInt(5);
        boolean ok = false;
        if (effects[slot] == null && effectPool[slot] != null) {
            switch (effectPool[slot].category) {
            case 0:
                // Category 0 also drops exactly at the halfway point. With 20 walkers in the level
                // and 10 cleared, 20 minus 10 equals 20 divided by 2.
                if (roll < 10 || ((LevelTable.levels[level][0] - clearedCount) == (LevelTable.levels[level][0] / 2))) {
                    ok = true;
                }
                break;
            case 1:
                if (roll < 10) {
                    ok = true;
                }
                break;
            case 2:
                if (roll < 10) {
                    ok = true;
                }
                break;
            default:
                break;
            }
        }
        if (ok) {
            // Moves the pooled pickup into the same slot on the field at the walker's position.
            effects[slot] = effectPool[slot];
            effects[slot].configure(x, y);
            effectPool[slot] = null;
        }
    }

    public void launchBall(int x, int y) {
        // Each projectile takes a random kind and the first pooled instance. If the active array
        // has no free slot, that projectile is skipped.
        int count = rng.nextInt(1) + 2;
        for (int a = 0; a < count; a++) {
            int kind = rng.nextInt(7);
            for (int b = 0; b < balls.length; b++) {
                if (balls[b] == null) {
                    for (int c = 0; c < ballPool.length; c++) {
                        if (ballPool[c] != null) {
                            balls[b] = ballPool[c];
                            balls[b].reset(kind, 0);
                            // The image is reset to the smallest frame for the kind.
                            // resolveBubbles moves it 7 frames on per merge.
                            balls[b].image = ballSprites.getFrame(kind);
                            balls[b].setPosition(x, y);
                            ballPool[c] = null;
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public void recycleBall(int idx) {
        // The projectile moves to the first empty pool slot. If the pool is full, it stays in
        // balls.
        for (int a = 0; a < ballPool.length; a++) {
            if (ballPool[a] == null) {
                ballPool[a] = balls[idx];
                balls[idx] = null;
                break;
            }
        }
    }

    public void updateGame() {
        // Spawns and hit tests use last frame's positions, before the player and other objects
        // move.
        spawnItem();
        checkHits();
        player.setGroundHeights(surfaceHeights);
        player.tick(delta, host.getViewOffsetX(), host.getViewOffsetY());
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].update(delta, surfaceHeights);
                // Finished pickups (state 3) return to the same pool slot.
                if (effects[i].state == 3) {
                    effectPool[i] = effects[i];
                    effects[i] = null;
                }
            }
        }
        // While the ceiling bar is below floorY it keeps moving. When advance reports movement,
        // the view offset shifts by the distance moved, so the camera follows the rising floor.
        if (ceilingBar.getY() > floorY) {
            if (ceilingBar.advance(delta)) {
                cursorBar.advance(delta);
                host.setOffsetYValue(host.getViewOffsetY() + (ceilingBar.prevY - ceilingBar.getY()));
                // Finds the topmost background row, which becomes the anchor for recycling rows.
                int minY = rows[0].getY();
                int minIdx = 0;
                for (int a = 0; a < rows.length; a++) {
                    rows[a].advance(delta);
                    if (rows[a].getY() < minY) {
                        minY = rows[a].getY();
                        minIdx = a;
                    }
                }
                // When the offset nears the bottom of the canvas, the canvas grows by 204. The
                // offset is saved and restored because resizing may reset it.
                if (host.getViewOffsetY() > host.getViewH() - 204) {
                    int savedOffset = host.getViewOffsetY();
                    host.resize(host.getViewW(), host.getViewH() + 204);
                    System.out.println("reset game height:" + host.getViewH());
                    host.setOffsetYValue(savedOffset);
                }
                for (int a = 0; a < rows.length; a++) {
                    // A row that scrolled below the view is placed directly above the topmost row.
                    // The top row's last movement is subtracted so the seam stays closed while the
                    // rows keep moving.
                    if (rows[a].getY() > 0 - host.getViewOffsetY() + host.getViewH()) {
                        rows[a].setAnimation(rows[a].getFrameIndex());
                        rows[a].setY(rows[minIdx].getY() - rows[a].getFrameSetOfCurrent().height - (rows[minIdx].getY() - rows[minIdx].prevY));
                        System.out.println(a + " " + (rows[a].getY() - rows[minIdx].getY()) + " " + "done!" + (rows[minIdx].getY() - rows[minIdx].prevY));
                    }
                }
            }
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                if (items[i].state == 3) {
                    // A walker in state 3 restarts its kind's cooldown and goes back to the pool.
                    // clearedCount only grows when a free pool slot was found.
                    spawnCooldown[items[i].row] = levelTable[items[i].row][4];
                    for (int a = 0; a < itemPool.length; a++) {
                        if (itemPool[a] == null) {
                            itemPool[a] = items[i];
                            items[i] = null;
                            clearedCount++;
                            break;
                        }
                    }
                } else {
                    items[i].setHeights(surfaceHeights);
                    // Walkers are steered toward the player's x and a point half a frame height
                    // above the player's y.
                    items[i].update(delta, player.player.getX(), player.player.getY() - player.player.getFrameOffsetY(0) / 2);
                }
            }
        }
        resolveBubbles(delta);
        // On a win, stageCleared is called every frame until the wipe starts. The wipe waits until
        // no projectile is moving and the ceiling has caught up with the floor.
        if (clearedCount == LevelTable.levels[level][0] && state == 1) {
            player.stageCleared();
            boolean all = true;
            for (int a = 0; a < balls.length; a++) {
                if (balls[a] != null && balls[a].state != 0) {
                    all = false;
                    break;
                }
            }
            if (ceilingBar.getY() > floorY) all = false;
            if (all) {
                state = 2;
                finishBar.setAnimation(0);
                finishBar.setY(0);
            }
        }
        // Loss follows the same wait before state 3 begins.
        if (player.dead && state == 1) {
            boolean all = true;
            for (int a = 0; a < balls.length; a++) {
                if (balls[a] != null && balls[a].state != 0) {
                    all = false;
                    break;
                }
            }
            if (ceilingBar.getY() > floorY) all = false;
            if (all) {
                state = 3;
                finishBar.setAnimation(0);
                finishBar.setY(0);
            }
        }
    }

    public void resolveBubbles(int delta) {
        boolean changed = false;
        for (int a = 0; a < balls.length; a++) {
            // Only moving projectiles are resolved here; resting ones are the stacks they land on.
            if (balls[a] != null && balls[a].state != 0) {
                Rect[] boxes = new Rect[1];
                boxes[0] = new Rect();
                balls[a].image.collectPoints(balls[a].flip, boxes, 0);
                boolean free = true;
                int col = 0;
                // Columns are view width divided by 20 wide. The bounds are inclusive, so an x on
                // a boundary picks the lower column, and an x matching none stays in column 0.
                for (int c = 0; c < columnHeights.length; c++) {
                    if (balls[a].x >= c * host.getViewW() / columnHeights.length
                            && balls[a].x <= c * host.getViewW() / columnHeights.length + host.getViewW() / columnHeights.length) {
                        col = c;
                        break;
                    }
                }
                // Resting projectiles are scanned from the last index down, and the first overlap
                // decides the outcome.
                for (int c = balls.length - 1; c >= 0; c--) {
                    if (balls[c] == null || a == c) continue;
                    if (balls[c].state == 0) {
                        Rect[] other = new Rect[1];
                        other[0] = new Rect();
                        balls[c].image.collectPoints(balls[c].flip, other, 0);
                        if (Renderable.overlaps(
                                boxes[0].x + balls[a].x, boxes[0].y + balls[a].y, boxes[0].width, boxes[0].height,
                                other[0].x + balls[c].x, other[0].y + balls[c].y, other[0].width, other[0].height
                        )) {
                            // Contact only counts when this column's top is less than 10 pixels
                            // above floorY, and an empty column always qualifies. Otherwise free
                            // stays true and the projectile keeps falling.
                            if (floorY - columnHeights[col] < 10) {
                                free = false;
                                changed = true;
                                // Small on small makes the resting one medium, and small on medium
                                // makes it large. Each step moves its frame 7 ahead and returns
                                // the moving one to the pool. Any other pair just stops the moving
                                // projectile where it is.
                                if (balls[a].size == 0 && balls[c].size == 0) {
                                    balls[c].image = ballSprites.getFrame(balls[c].image.getIndex() + 7);
                                    balls[c].size = 1;
                                    balls[c].state = 0;
                                    recycleBall(a);
                                } else if (balls[a].size == 0 && balls[c].size == 1) {
                                    balls[c].image = ballSprites.getFrame(balls[c].image.getIndex() + 7);
                                    balls[c].size = 2;
                                    balls[c].state = 0;
                                    recycleBall(a);
                                } else {
                                    balls[a].state = 0;
                                }
                                break;
                            }
                        }
                    }
                }
                // The null check is needed because a merge above may already have pooled this
                // projectile.
                if (balls[a] != null && balls[a].state != 0) {
                    if (free) {
                        balls[a].update(delta);
                        // A projectile reaching the floor over a low column rests one pixel above
                        // it. Elsewhere, reaching the floor returns it to the pool.
                        if (balls[a].y >= floorY && floorY - columnHeights[col] < 10) {
                            balls[a].y = floorY - 1;
                            balls[a].state = 0;
                            changed = true;
                            continue;
                        }
                        if (balls[a].y >= floorY) recycleBall(a);
                    }
                }
            }
        }
        // Column tops are recomputed once per frame, and only if something came to rest or merged.
        if (changed) {
            updateColumnTops();
        }
    }

    public void paintField() {
        // Background rows are clipped to the band from the top of the view down to floorY.
        graphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), floorY + host.getViewOffsetY());
        for (int i = 0; i < rows.length; i++) {
            rows[i].paint(graphics);
        }
        graphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), host.getViewH());
        graphics.setColor(0);
        // Walkers of kind 2 are noted so that their shadows can be drawn after every walker, on
        // top of them.
        ObjectVector hits = new ObjectVector();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].paint(graphics);
                if (items[i].kind == 2) {
                    hits.add(new Integer(i));
                }
            }
        }
        for (int i = 0; i < hits.size(); i++) {
            items[((Integer) hits.get(i)).intValue()].getShadow().paint(graphics);
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].paint(graphics);
            }
        }
        player.paint(graphics);
        // Projectiles are drawn in reverse index order.
        for (int i = balls.length - 1; i >= 0; i--) {
            if (balls[i] != null) {
                balls[i].paint(graphics);
            }
        }
        cursorBar.paint(graphics);
        ceilingBar.paint(graphics);
        graphics.setColor(0);
        // Everything below the ceiling bar's frame is filled black.
        graphics.fillRect(ceilingBar.x, ceilingBar.y + ceilingBar.getFrameOffsetY(0) + ceilingBar.getFrameHeight(0), host.getViewW(), host.getViewH() - ceilingBar.y + ceilingBar.getFrameOffsetY(0));
    }

    public void paintHud() {
        topBanner.drawAt(graphics, host.getViewW() / 2, 0 - host.getViewOffsetY(), 0);
        // The score frame and its health meter sit 102 pixels below the top of the view.
        scoreFrame.drawAt(graphics, 0, 0 - host.getViewOffsetY() + 102, 0);
        Rect[] boxes = new Rect[2];
        boxes[0] = new Rect();
        boxes[1] = new Rect();
        scoreFrame.collectPoints(0, boxes, 0);
        if (player.health > 0) {
            // The clip top moves down one star height per 5 missing health points. For example,
            // health 60 gives 40 divided by 5, which is 8 star heights hidden.
            int fill = ((100 - player.health) / 5) * starSprite.height;
            int clipY = 0 - host.getViewOffsetY() + 102 + boxes[0].y + fill;
            int clipX = boxes[0].x;
            graphics.setClip(clipX, clipY, boxes[0].width, boxes[0].height);
            // Above 30 health the normal fill is used, and at 30 or below the low fill is used.
            if (player.health > 30) {
                healthFill.drawAt(graphics, 0, 0 - host.getViewOffsetY() + 102, 0);
            } else {
                healthFillLow.drawAt(graphics, 0, 0 - host.getViewOffsetY() + 102, 0);
            }
            graphics.setClip(0, 0 - host.getViewOffsetY(), host.getViewW(), host.getViewH());
        }
        int y = 0;
        int i = 0;
        scoreFrame.collectPoints(0, boxes, 1);
        if (player.speedUpgrade > 0) {
            // Each upgrade icon takes the next point box of the score frame and sits one pixel
            // higher for every icon already drawn.
            y = 0 - host.getViewOffsetY() + 102 + boxes[i].y - i;
            leftIcon.drawAt(graphics, boxes[i].x, y, 0);
            i++;
        }
        if (player.damageUpgrade > 0) {
            y = 0 - host.getViewOffsetY() + 102 + boxes[i].y - i;
            rightIcon.drawAt(graphics, boxes[i].x, y, 0);
            i++;
        }
        // In the banner's points, box 1 places the current item icon and box 0 centres the
        // remaining-walker count.
        topBanner.collectPoints(0, boxes, 0);
        itemIcons[player.itemIndex].drawAt(graphics, boxes[1].x + host.getViewW() / 2, boxes[1].y + 0 - host.getViewOffsetY(), 0);
        String label = "" + (LevelTable.levels[level][0] - clearedCount);
        host.fonts[0].drawString(graphics, label, boxes[0].x + host.getViewW() / 2 + boxes[0].getWidth(0) / 2, boxes[0].y + 0 - host.getViewOffsetY() + boxes[0].getHeight(0) / 2 - host.fonts[0].getHeight() / 2, 1);
        sideBadge.drawAt(graphics, host.getViewW(), 0 - host.getViewOffsetY() + 204, 0);
    }

    public void paint(Graphics graphics) {
        this.graphics = graphics;
        // State 0 paints nothing, so the screen is left as is while loading.
        switch (state) {
        case 1:
            paintField();
            paintHud();
            break;
        case 2:
        case 3:
            paintField();
            paintHud();
            finishBar.drawAt(graphics, 0, 0 - host.getViewOffsetY(), 0);
            graphics.setColor(0);
            // The wipe covers the top of the view down to the bar's bottom edge with black.
            graphics.fillRect(0, 0 - host.getViewOffsetY(), host.getViewW(), finishBar.getY() + finishBar.getFrameSetOfCurrent().getFrameHeight(0));
            break;
        case 4:
            paintField();
            paintHud();
            finishBar.paint(graphics);
            graphics.setColor(0);
            // The intro wipe blacks out the area below the bar instead.
            graphics.fillRect(0, finishBar.getY() + finishBar.getFrameSetOfCurrent().getFrameHeight(0) + finishBar.getFrameSetOfCurrent().getFrameOffsetY(2), host.getViewW(), 204 - finishBar.getFrameSetOfCurrent().getFrameHeight(0));
            break;
        case 5:
            paintField();
            paintMenu();
            break;
        case 6:
            paintField();
            menuSprites.getFrame(15).drawAt(graphics, 88, 0 - host.getViewOffsetY() + 102, 0);
            Rect[] boxes = new Rect[1];
            boxes[0] = new Rect();
            menuSprites.getFrame(15).collectPoints(0, boxes, 1);
            // The confirm dialog shows string 44 with a question mark. Frame 18 or 17 marks which
            // answer is chosen.
            host.fonts[0].drawString(graphics, host.strings[host.langIndex].getString(44) + "?", 88, 0 - host.getViewOffsetY() + 102 + boxes[0].y - host.fonts[0].getHeight() / 2, 1);
            if (confirmHeld) {
                menuSprites.getFrame(18).drawAt(graphics, 88, 0 - host.getViewOffsetY() + 102, 0);
            } else {
                menuSprites.getFrame(17).drawAt(graphics, 88, 0 - host.getViewOffsetY() + 102, 0);
            }
            break;
        }
    }

    public void handleInput() {
        switch (state) {
        case 1:
            // Action 12 steers left and 13 steers right, unless 1 or 3 is also held, in which case
            // applyMove runs with the direction flag. 1 or 3 held alone calls applyMove with both
            // flags false.
            if (host.hasKeyAction(12)) {
                if (!host.hasKeyAction(1) && !host.hasKeyAction(3)) {
                    player.steerLeft();
                } else {
                    player.applyMove(true, true);
                }
            } else if (host.hasKeyAction(13)) {
                if (!host.hasKeyAction(1) && !host.hasKeyAction(3)) {
                    player.steerRight();
                } else {
                    player.applyMove(true, false);
                }
            } else if (host.hasKeyAction(1) || host.hasKeyAction(3)) {
                player.applyMove(false, false);
            }
            if (host.hasKeyAction(10)) {
                player.startJump();
            } else if (host.hasKeyAction(11)) {
            }
            // With none of the six movement or jump actions held, the player goes back to rest.
            if (!(host.hasKeyAction(13)) && !(host.hasKeyAction(12)) && !(host.hasKeyAction(10)) && !(host.hasKeyAction(11)) && !(host.hasKeyAction(1)) && !(host.hasKeyAction(3))) {
                player.reset();
            }
            // Firing is blocked while action 11, 1 or 3 is held.
            if (host.hasKeyAction(14) && !host.hasKeyAction(11) && !host.hasKeyAction(1) && !host.hasKeyAction(3)) {
                player.fireShot();
            }
            if (host.hasKeyActionHeld(7)) {
                player.selectItem(true);
            } else if (host.hasKeyActionHeld(9)) {
                player.selectItem(false);
            } else if (host.hasKeyActionHeld(0) || host.hasKeyActionHeld(8)) {
            }
            if (host.hasKeyActionHeld(20)) {
                openMenu();
            }
            break;
        case 5:
            // The cursor wraps among the three entries: up from 0 goes to 2, down from 2 goes to
            // 0.
            if (host.hasKeyActionHeld(10)) {
                menuCursor--;
                if (menuCursor < 0) menuCursor = 2;
            } else if (host.hasKeyActionHeld(11)) {
                menuCursor++;
                if (menuCursor > 2) menuCursor = 0;
            } else if (host.hasKeyActionHeld(14)) {
                switch (menuCursor) {
                case 0:
                    state = resumeState;
                    break;
                case 1:
                    // Quitting to screen 2 saves a progress record with everything but the level
                    // zeroed.
                    host.saveProgress(0, 0, level, 0, 0, 0, 0, 0);
                    host.setScreen(2);
                    break;
                case 2:
                    state = 6;
                    break;
                }
            }
            break;
        case 6:
            // Actions 12 and 19 choose yes and 13 and 20 choose no. Confirming yes goes to screen
            // 7, and no returns to the menu.
            if (host.hasKeyActionHeld(12) || host.hasKeyActionHeld(19)) {
                confirmHeld = true;
            } else if (host.hasKeyActionHeld(13) || host.hasKeyActionHeld(20)) {
                confirmHeld = false;
            } else if (host.hasKeyActionHeld(14)) {
                if (confirmHeld) {
                    host.setScreen(7);
                } else {
                    state = 5;
                }
            }
            break;
        }
    }

    public void updateSurface() {
        // Each column's height is its y at the column centre. For example, with a 160-pixel view
        // and 20 columns, each column is 8 pixels wide; pixels 0 to 3 take column 0, each segment
        // runs from one centre to the next, and pixels 156 to 159 take the last column.
        for (int i = 0; i < host.getViewW() / columnHeights.length / 2; i++) {
            surfaceHeights[i] = columnHeights[0] < floorY ? columnHeights[0] : floorY;
        }
        int segW = host.getViewW() / columnHeights.length;
        for (int a = 0; a < columnHeights.length - 1; a++) {
            int startX = a * segW + segW / 2;
            // Heights below the floor are clamped to floorY, so empty columns lie flat on it.
            int hA = columnHeights[a] < floorY ? columnHeights[a] : floorY;
            int hB = columnHeights[a + 1] < floorY ? columnHeights[a + 1] : floorY;
            double slope;
            if (hA > hB) {
                // The slope is per pixel. For example, going from 140 to 124 over 8 pixels gives
                // 2, which yields 140, 138 and so on down to 126.
                slope = (double) (hA - hB) / segW;
            } else {
                slope = (double) (hB - hA) / segW;
            }
            for (int k = 0; k < host.getViewW() / columnHeights.length; k++) {
                if (hA > hB) {
                    surfaceHeights[startX + k] = (int) (hA - slope * k);
                } else {
                    surfaceHeights[startX + k] = (int) (hA + slope * k);
                }
            }
        }
        for (int i = host.getViewW() - host.getViewW() / columnHeights.length / 2; i < host.getViewW(); i++) {
            surfaceHeights[i] = columnHeights[columnHeights.length - 1] < floorY ? columnHeights[columnHeights.length - 1] : floorY;
        }
    }

    public void updateColumnTops() {
        boolean changed = false;
        for (int col = 0; col < columnHeights.length; col++) {
            // Each column spans colW pixels starting at colX.
            int colX = col * host.getViewW() / columnHeights.length;
            int colW = host.getViewW() / columnHeights.length;
            for (int a = 0; a < balls.length; a++) {
                if (balls[a] != null && balls[a].state == 0) {
                    boolean hit = false;
                    Rect[] boxes = new Rect[1];
                    boxes[0] = new Rect();
                    balls[a].image.collectPoints(balls[a].flip, boxes, 0);
                    int bx = boxes[0].x + balls[a].x;
                    int bw = boxes[0].width;
                    // A resting projectile counts for a column if its box's left edge lies within
                    // the column, or if the column's start lies within the box.
                    if (colX == bx) {
                        hit = true;
                    }
                    if (colX < bx && colX + colW >= bx) {
                        hit = true;
                    }
                    if (colX > bx && bx + bw >= colX) {
                        hit = true;
                    }
                    // A smaller y means a taller stack, so the column top only moves up.
                    if ((boxes[0].y + balls[a].y < columnHeights[col]) && hit) {
                        columnHeights[col] = boxes[0].y + balls[a].y;
                        changed = true;
                    }
                }
            }
        }
        // top is the largest y, which is the lowest column top. floorY rises to it only when every
        // column has a stack above the floor. For example, with all tops at 130 or less and floorY
        // at 140, floorY becomes 130.
        int top = columnHeights[0];
        for (int i = 0; i < columnHeights.length; i++) {
            if (top < columnHeights[i]) {
                top = columnHeights[i];
            }
        }
        if (top < floorY) {
            this.ceilingLowered = true;
            floorY = top;
        }
        // This cleanup pass covers every projectile, moving or resting.
        for (int a = 0; a < balls.length; a++) {
            if (balls[a] != null) {
                int col = 0;
                for (int c = 0; c < columnHeights.length; c++) {
                    if (balls[a].x >= c * host.getViewW() / columnHeights.length
                            && balls[a].x <= c * host.getViewW() / columnHeights.length + host.getViewW() / columnHeights.length) {
                        col = c;
                        break;
                    }
                }
                Rect[] boxes = new Rect[1];
                boxes[0] = new Rect();
                balls[a].image.collectPoints(balls[a].flip, boxes, 0);
                int bottom = boxes[0].y + balls[a].y;
                // boxes[0] is reused and now holds the ceiling bar's box.
                ceilingBar.collectRects(boxes, 0);
                if (balls[a].x >= 0 && balls[a].x < 0 + 176) {
                    // Inside x 0 to 175, a small projectile whose centre lies below its column's
                    // filled top is returned to the pool.
                    if (columnHeights[col] < floorY && balls[a].size == 0
                            && balls[a].y - balls[a].image.getFrameOffsetY(0) / 2 > columnHeights[col]) {
                        recycleBall(a);
                        continue;
                    }
                    // floorY cancels out of this sum, so a projectile is pooled once its box top
                    // reaches the ceiling bar's y plus the ceiling box offset.
                    if (bottom >= floorY + boxes[0].y + (ceilingBar.y - floorY)) {
                        recycleBall(a);
                    }
                } else if (bottom >= floorY + boxes[0].y + (ceilingBar.y - floorY)) {
                    recycleBall(a);
                }
            }
        }
        // The ground line is only rebuilt when a column top moved.
        if (changed) {
            updateSurface();
        }
    }

    public void checkHits() {
        AnimatedSprite[] shots = player.getShots();
        // Each shot checks walkers in index order and stops at the first one it overlaps.
        for (int idx = 0; idx < shots.length; idx++) {
            if (shots[idx] != null) {
                Rect[] boxes = new Rect[1];
                boxes[0] = new Rect();
                shots[idx].collectRects(boxes, 0);
                for (int a = 0; a < items.length; a++) {
                    if (items[a] != null) {
                        Rect[] other = new Rect[1];
                        other[0] = new Rect();
                        items[a].body.collectRects(other, 0);
                        if (Renderable.overlaps(
                                boxes[0].x + shots[idx].x, boxes[0].y + shots[idx].y, boxes[0].width, boxes[0].height,
                                other[0].x + items[a].body.x, other[0].y + items[a].body.y, other[0].width, other[0].height
                        )) {
                            // When hit reports true, projectiles launch and a pickup may drop at a
                            // point above the walker. registerHit runs for any contact.
                            if (items[a].hit(player.damageFor(idx, items[a].id))) {
                                launchBall(items[a].getX(), items[a].getY() - items[a].body.getFrameOffsetY(0));
                                tryEffect(items[a].getX(), items[a].getY() - items[a].body.getFrameOffsetY(0));
                            }
                            player.registerHit(idx, items[a].id);
                            break;
                        }
                    }
                }
            }
        }
        // Body contact: the first overlapping walker deals its kind's column 2 damage and ends the
        // scan, so only kind-2 walkers before it are listed for the shadow check.
        if (player.canAct()) {
            ObjectVector hits = new ObjectVector();
            Rect[] boxes = new Rect[1];
            boxes[0] = new Rect();
            player.player.collectRects(boxes, 0);
            for (int a = 0; a < items.length; a++) {
                if (items[a] != null) {
                    Rect[] other = new Rect[1];
                    other[0] = new Rect();
                    items[a].body.collectRects(other, 0);
                    if (Renderable.overlaps(
                            boxes[0].x + player.player.x, boxes[0].y + player.player.y, boxes[0].width, boxes[0].height,
                            other[0].x + items[a].body.x, other[0].y + items[a].body.y, other[0].width, other[0].height
                    )) {
                        player.takeDamage(levelTable[items[a].row][2]);
                        break;
                    }
                    if (items[a].kind == 2) {
                        hits.add(new Integer(a));
                    }
                }
            }
            // The first shadow the player overlaps starts that walker's splash and deals damage.
            // This check is separate from the body check, so both can apply damage in the same
            // frame.
            for (int a = 0; a < hits.size(); a++) {
                Rect[] other = new Rect[1];
                other[0] = new Rect();
                items[((Integer) hits.get(a)).intValue()].shadow.collectRects(other, 0);
                short shX = items[((Integer) hits.get(a)).intValue()].shadow.x;
                short shY = items[((Integer) hits.get(a)).intValue()].shadow.y;
                if (Renderable.overlaps(
                        boxes[0].x + player.player.x, boxes[0].y + player.player.y, boxes[0].width, boxes[0].height,
                        other[0].x + shX, other[0].y + shY, other[0].width, other[0].height
                )) {
                    items[((Integer) hits.get(a)).intValue()].startSplash();
                    player.takeDamage(levelTable[items[((Integer) hits.get(a)).intValue()].row][2]);
                    break;
                }
            }
        }
        for (int idx = 0; idx < effects.length; idx++) {
            if (effects[idx] != null && effects[idx].state != 3) {
                Rect[] boxes = new Rect[1];
                boxes[0] = new Rect();
                effects[idx].body.collectRects(boxes, 0);
                Rect[] other = new Rect[1];
                other[0] = new Rect();
                player.player.collectRects(other, 0);
                // A pickup is collected only when the boxes overlap and collidesWith also reports
                // contact.
                if (Renderable.overlaps(
                        boxes[0].x + effects[idx].body.x, boxes[0].y + effects[idx].body.y, boxes[0].width, boxes[0].height,
                        other[0].x + player.player.x, other[0].y + player.player.y, other[0].width, other[0].height
                ) && effects[idx].body.collidesWith(player.player)) {
                    // Type 0 adds a coin. Types 1 to 4 pass the pickup's points to heal, damage
                    // upgrade, speed upgrade or invulnerability.
                    switch (effects[idx].type) {
                    case 0:
                        coinCount++;
                        break;
                    case 1:
                        player.heal(effects[idx].points);
                        break;
                    case 2:
                        player.setDamageUpgrade(effects[idx].points);
                        break;
                    case 3:
                        player.setSpeedUpgrade(effects[idx].points);
                        break;
                    case 4:
                        player.setInvulnTimer(effects[idx].points);
                        break;
                    }
                    // Collected pickups return to their own pool slot.
                    effectPool[idx] = effects[idx];
                    effects[idx] = null;
                }
            }
        }
    }

    public void openMenu() {
        // The menu cannot open while loading or while already in the menu or the quit
        // confirmation.
        if (this.state == 0 || this.state == 5 || this.state == 6) {
            return;
        }
        this.menuOpened = true;
        // The current state is saved so that the menu's first entry can restore play or a running
        // wipe.
        this.resumeState = state;
        state = 5;
        this.menuCursor = 0;
    }

    public boolean isMenuOpen() {
        return this.state == 5 || this.state == 6;
    }

    public void paintMenu() {
        // Four point boxes from frame 9: the title uses box 0, and the three entries use boxes 1
        // to 3.
        Rect[] boxes = new Rect[4];
        for (int idx = 0; idx < 4; idx++) {
            boxes[idx] = new Rect();
        }
        menuSprites.getFrame(9).collectPoints(0, boxes, 0);
        menuSprites.getFrame(9).drawAt(graphics, 88, 0 - host.getViewOffsetY() + 102, 0);
        host.fonts[0].drawString(graphics, host.strings[host.langIndex].getString(41), 88, 0 - host.getViewOffsetY() + 102 + boxes[0].y - host.fonts[0].getHeight() / 2, 1);
        for (int idx = 0; idx < 3; idx++) {
            host.fonts[1].drawString(graphics, host.strings[host.langIndex].getString(menuItemIds[idx]), 88, 0 - host.getViewOffsetY() + 102 + boxes[1 + idx].y - host.fonts[1].getHeight() / 2, 1);
        }
        // Frames 10 to 12 highlight the entry under the cursor.
        menuSprites.getFrame(10 + menuCursor).drawAt(graphics, 88, 0 - host.getViewOffsetY() + 102, 0);
    }

    public boolean isFinished() {
        // True only in state 0, which is also the loading state.
        return state == 0;
    }

    public void release() {
    }
}
