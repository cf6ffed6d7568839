/*
 * Selection screen that shows one reached entry at a time, with its level frame, number, result
 * label and stored time, and scrolls between entries with an animated wipe. init reads saved
 * records. update runs advanceLoad step by step while state is 0, then animates the selector, the
 * indicator and, during a scroll, movingSprite. A scroll has two halves: the outgoing half ends by
 * changing levelIndex and calling loadLevel, and the incoming half returns state to 1. handleInput
 * acts only in state 1: it starts scrolls, switches screens, or saves the chosen index before
 * switching.
 */
import javax.microedition.lcdui.Graphics;

public class TimerScreen
extends BaseScreen
{
    private final int kindNone;
    private final int kindOne;
    private final int kindTwo;
    private final int kindThree;
    private boolean finished;
    /**
     * 0 while loading, 1 idle, 2 scrolling to the next index, 3 scrolling to the previous one.
     */
    private int state;
    private GameScreen game;
    /**
     * Countdown run by advanceLoad.
     */
    private int loadStep;
    /**
     * Shown entry, 0-based; handleInput only moves it within 0 to levelCount-1.
     */
    private int levelIndex;
    private SpriteSet resources;
    private SceneFrame headerSprite;
    private SceneFrame footerSprite;
    private AnimatedSprite selector;
    private AnimatedSprite indicator;
    /**
     * Number of the first five record bytes equal to 1, counted up in init from the field's
     * starting value.
     */
    private int levelCount;
    /**
     * Row frame whose offsetY and height bound the band that movingSprite crosses.
     */
    private SceneFrame rowSprite;
    /**
     * Sprite for the wipe: animations 0 and 1 move forward, 3 and 2 move back.
     */
    private AnimatedSprite movingSprite;
    /**
     * Result code per entry; -1 hides the result and time lines.
     */
    private byte[] levelFlags;
    /**
     * Three numbers per entry, printed as h:m:s in paint.
     */
    private int[][] levelTimes;
    /**
     * Frame 0 of the current level bank, replaced on each loadLevel.
     */
    private SceneFrame frameSprite;
    private SpriteFrame[] frames;
    private SpriteSet levelBank;
    
    public TimerScreen(final GameScreen game) {
        this.kindNone = 0;
        this.kindOne = 1;
        this.kindTwo = 2;
        this.kindThree = 3;
        this.game = game;
        this.init();
    }
    
    @Override
    public void init() {
        this.finished = false;
        this.state = 0;
        this.loadStep = 0;
        this.levelIndex = 0;
        // bytes 0-4 mark reached levels, 5-9 hold result ids, 10-24 hold three time fields per level
        final byte[] records = this.game.loadRecords(1);
        for (int i = 0; i < 5; ++i) {
            if (records[i + 0] == 1) {
                ++this.levelCount;
            }
        }
        // Starts on the last reached entry.
        this.levelIndex = this.levelCount - 1;
        this.levelFlags = new byte[5];
        for (int j = 0; j < 5; ++j) {
            this.levelFlags[j] = records[j + 5];
        }
        this.levelTimes = new int[5][3];
        for (int k = 0; k < 5; ++k) {
            this.levelTimes[k][0] = records[k + 10];
            this.levelTimes[k][1] = records[k + 15];
            this.levelTimes[k][2] = records[k + 20];
        }
    }
    
    @Override
    public void update(final int dt) {
        switch (this.state) {
            case 0: {
                this.advanceLoad();
                break;
            }
            case 1:
            case 2:
            case 3: {
                this.selector.advance(dt);
                this.indicator.advance(dt);
                // Indicator animation is 1 with a single entry, 2 on the first, 3 on the last and
                // 4 in between. Each is set only when it differs from the current one.
                if (this.levelCount == 1) {
                    if (this.indicator.getAnimation() != 1) {
                        this.indicator.setAnimation(1);
                    }
                } else if (this.levelIndex == 0 && this.levelCount > 1) {
                    if (this.indicator.getAnimation() != 2) {
                        this.indicator.setAnimation(2);
                    }
                } else if (this.levelIndex == this.levelCount - 1 && this.levelCount > 1) {
                    if (this.indicator.getAnimation() != 3) {
                        this.indicator.setAnimation(3);
                    }
                } else if (this.levelIndex != 0 && this.levelIndex != this.levelCount - 1 && this.levelCount > 1 && this.indicator.getAnimation() != 4) {
                    this.indicator.setAnimation(4);
                }
                // The band runs from headerSprite.height/2 + rowSprite.offsetY downward by
                // rowSprite.height. With header height 40, offsetY 10 and row height 100, that is
                // y 30 to 130.
                if (this.state == 3) {
                    // Moving back: animation 3 runs until it rises past the band top. Then
                    // animation 2 restarts at the band bottom with the previous entry loaded, and
                    // it ends once it again passes the top.
                    if (this.movingSprite.getAnimation() == 3) {
                        if (this.movingSprite.getY() + this.movingSprite.getFrameOffsetY(2) < this.headerSprite.height / 2 + this.rowSprite.offsetY) {
                            this.movingSprite.setAnimation(2);
                            this.movingSprite.setY(this.rowSprite.height + this.headerSprite.height / 2 + this.rowSprite.offsetY);
                            --this.levelIndex;
                            this.loadLevel();
                        }
                        this.movingSprite.advance(dt);
                    }
                    else if (this.movingSprite.getAnimation() == 2) {
                        if (this.movingSprite.getY() + this.movingSprite.getFrameOffsetY(0) < this.headerSprite.height / 2 + this.rowSprite.offsetY) {
                            this.state = 1;
                        }
                        this.movingSprite.advance(dt);
                    }
                }
                else if (this.state == 2) {
                    // Moving forward mirrors this: animation 0 runs until it drops past the band
                    // bottom, animation 1 restarts at the top with the next entry loaded, and the
                    // scroll ends when it passes the bottom.
                    if (this.movingSprite.getAnimation() == 0) {
                        if (this.movingSprite.getY() - this.movingSprite.getFrameOffsetY(0) > this.rowSprite.height + this.headerSprite.height / 2 + this.rowSprite.offsetY) {
                            this.movingSprite.setAnimation(1);
                            this.movingSprite.setY(this.headerSprite.height / 2 + this.rowSprite.offsetY);
                            ++this.levelIndex;
                            this.loadLevel();
                        }
                        this.movingSprite.advance(dt);
                    }
                    else if (this.movingSprite.getAnimation() == 1) {
                        if (this.movingSprite.getY() + this.movingSprite.getFrameHeight(2) > this.rowSprite.height + this.headerSprite.height / 2 + this.rowSprite.offsetY) {
                            this.state = 1;
                        }
                        this.movingSprite.advance(dt);
                    }
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public void paint(final Graphics g) {
        switch (this.state) {
            case 1:
            case 2:
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                // The level frame is placed at the first point of resources frame 17 + levelIndex
                // and lowered by half the header height, like the other pieces.
                final Rect[] levelPoint = new Rect[1];
                levelPoint[0] = new Rect();
                this.resources.getFrame(17 + this.levelIndex).collectPoints(0, levelPoint);
                this.frameSprite.drawAt(g, levelPoint[0].x, levelPoint[0].y + this.headerSprite.height / 2, 0);
                // The fill colour is still black, so these rectangles mask part of the level frame
                // on one side of movingSprite. Header, footer and text are drawn afterwards, on
                // top.
                if (this.state == 3) {
                    this.movingSprite.paint(g);
                    if (this.movingSprite.getAnimation() == 3) {
                        g.fillRect(0, this.movingSprite.getY() + this.movingSprite.getFrameSetOfCurrent().getOffsetY(2) + this.movingSprite.getFrameSetOfCurrent().getFrameHeight(2), this.game.getViewW(), this.rowSprite.getFrameHeight(0) - this.movingSprite.getY() + this.movingSprite.getFrameOffsetY(0));
                    }
                    else if (this.movingSprite.getAnimation() == 2) {
                        g.fillRect(0, 0, this.game.getViewW(), this.movingSprite.getY() - this.movingSprite.getFrameHeight(0));
                    }
                }
                else if (this.state == 2) {
                    this.movingSprite.paint(g);
                    if (this.movingSprite.getAnimation() == 0) {
                        g.fillRect(0, 0, this.game.getViewW(), this.movingSprite.getY() + this.movingSprite.getFrameSetOfCurrent().getOffsetY(0));
                    }
                    else if (this.movingSprite.getAnimation() == 1) {
                        g.fillRect(0, this.movingSprite.getY() + this.movingSprite.getFrameSetOfCurrent().getOffsetY(2) + this.movingSprite.getFrameSetOfCurrent().getFrameHeight(2), this.game.getViewW(), this.rowSprite.getFrameHeight(0));
                    }
                }
                this.headerSprite.drawAt(g, 0, this.headerSprite.height / 2, 0);
                this.footerSprite.drawAt(g, this.game.getViewW() / 2, this.game.getViewH(), 0);
                this.selector.paint(g);
                this.indicator.drawAt(g, 0, this.headerSprite.height / 2, 0);
                final Rect[] footerPoints = new Rect[2];
                footerPoints[0] = new Rect();
                footerPoints[1] = new Rect();
                // Footer group 1 gives two anchors, taken relative to the screen centre x 88 and
                // the bottom edge 204, one for each footer label.
                this.footerSprite.collectPoints(0, footerPoints, 1);
                this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getText(34), footerPoints[0].x + 88, footerPoints[0].y + 204 - this.game.fonts[1].getHeight() / 2, 1);
                this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getText(56), footerPoints[1].x + 88, footerPoints[1].y + 204 - this.game.fonts[1].getHeight() / 2, 1);
                final Rect[] labelPoint = new Rect[1];
                labelPoint[0] = new Rect();
                // Header group 1 anchors the result and time lines, and group 2 anchors the entry
                // number.
                this.headerSprite.collectPoints(0, labelPoint, 1);
                final Rect[] numberPoint = new Rect[1];
                numberPoint[0] = new Rect();
                this.headerSprite.collectPoints(0, numberPoint, 2);
                // The number is shown 1-based.
                this.game.fonts[0].drawString(g, new StringBuffer().append(this.levelIndex + 1).toString(), numberPoint[0].x, numberPoint[0].y + this.headerSprite.height / 2 - this.game.fonts[0].getHeight() / 2, 1);
                // Result codes 0 to 3 map to string ids 20, 19, 15 and 21; any other code falls
                // back to id 0.
                if (this.levelFlags[this.levelIndex] != -1) {
                    int id = 0;
                    switch (this.levelFlags[this.levelIndex]) {
                        case 0: {
                            id = 20;
                            break;
                        }
                        case 1: {
                            id = 19;
                            break;
                        }
                        case 2: {
                            id = 15;
                            break;
                        }
                        case 3: {
                            id = 21;
                            break;
                        }
                    }
                    int labelY = labelPoint[0].y + this.headerSprite.height / 2 - this.game.fonts[1].getHeight() / 2;
                    this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getText(id), labelPoint[0].x, labelY, 1);
                    // The second line starts one and a half font heights below the first.
                    labelY += this.game.fonts[1].getHeight() + this.game.fonts[1].getHeight() / 2;
                    String h = new StringBuffer().append(this.levelTimes[this.levelIndex][0]).toString();
                    String m = new StringBuffer().append(this.levelTimes[this.levelIndex][1]).toString();
                    String s = new StringBuffer().append(this.levelTimes[this.levelIndex][2]).toString();
                    // Each pass prepends one zero to any part shorter than two characters, so 7, 5
                    // and 30 become 07:05:30. A negative value such as -5 is already two
                    // characters long and stays as it is.
                    for (int i = 0; i < 2; ++i) {
                        if (s.length() < 2) {
                            s = new StringBuffer("0").append(s).toString();
                        }
                        if (m.length() < 2) {
                            m = new StringBuffer("0").append(m).toString();
                        }
                        if (h.length() < 2) {
                            h = new StringBuffer("0").append(h).toString();
                        }
                    }
                    final String t = new StringBuffer(String.valueOf(h)).append(":").append(m).append(":").append(s).toString();
                    // Text 35, then two spaces, then the time.
                    final String s2 = new StringBuffer(String.valueOf(this.game.strings[this.game.langIndex].getText(35))).append("  ").append(t).toString();
                    this.game.fonts[1].drawString(g, s2, labelPoint[0].x, labelY, 1);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public void handleInput() {
        switch (this.state) {
            case 1: {
                // Only the first matching key action in this chain is handled per call.
                if (this.game.hasKeyActionHeld(10)) {
                    // Scrolls forward only when a next entry exists; the sprite starts at the band
                    // top.
                    if (this.levelIndex + 1 < this.levelCount) {
                        this.movingSprite.setAnimation(0);
                        this.movingSprite.setY(this.headerSprite.height / 2 + this.rowSprite.offsetY);
                        this.state = 2;
                        break;
                    }
                    break;
                }
                else if (this.game.hasKeyActionHeld(11)) {
                    // Scrolls back only from index 1 upward, starting at the band bottom measured
                    // with the row's frame height.
                    if (this.levelIndex - 1 >= 0) {
                        this.movingSprite.setAnimation(3);
                        this.movingSprite.setY(this.rowSprite.getFrameHeight(0) + this.headerSprite.height / 2 + this.rowSprite.offsetY);
                        this.state = 3;
                        break;
                    }
                    break;
                }
                else if (this.game.hasKeyActionHeld(13)) {
                    this.game.setScreen(8);
                    break;
                }
                else if (this.game.hasKeyActionHeld(12)) {
                    this.game.setScreen(3);
                    break;
                }
                else if (this.game.hasKeyActionHeld(14) || this.game.hasKeyActionHeld(20) || this.game.hasKeyActionHeld(3)) {
                    // The records are read before saveProgress runs, so the test on records[1]
                    // uses what was stored beforehand.
                    final byte[] records = this.game.loadRecords(0);
                    this.game.saveProgress(0, 0, this.levelIndex, 0L, 0, 0, 0, 0);
                    // Index 0 goes to screen 11 with nextScreen 1 when records[1] is nonzero, and
                    // to screen 4 otherwise; any other index goes to screen 2.
                    if (this.levelIndex == 0) {
                        if (records[1] != 0) {
                            this.game.nextScreen = 1;
                            this.game.setScreen(11);
                            break;
                        }
                        else {
                            this.game.setScreen(4);
                            break;
                        }
                    }
                    else {
                        this.game.setScreen(2);
                        break;
                    }
                }
                else {
                    if (this.game.hasKeyActionHeld(16) || this.game.hasKeyActionHeld(19) || this.game.hasKeyActionHeld(1)) {
                        this.game.setScreen(1);
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    public void onEnter() {
    }
    
    /**
     * True while loading, since state stays 0 until advanceLoad reaches step 1.
     */
    public boolean isFinished() {
        return this.state == 0;
    }
    
    /**
     * Step 0 jumps to 15, and each later update lowers the step by one. Step 15 loads resources,
     * which steps 14 and 12 read. Step 14 builds header, footer, indicator and a centred selector.
     * Step 12 picks the row frame and builds movingSprite, and step 11 loads the level bank so
     * frameSprite exists before paint. Steps 13 and 10 to 2 only wait, and step 1 calls
     * ResourceLoader.release and enters state 1. From init this takes 16 updates.
     */
    public void advanceLoad() {
        switch (this.loadStep) {
            case 0: {
                this.loadStep = 15;
                break;
            }
            case 1: {
                ResourceLoader.release();
                this.state = 1;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                --this.loadStep;
                break;
            }
            case 11: {
                this.loadLevel();
                --this.loadStep;
                break;
            }
            case 12: {
                // The row frame is chosen per entry as resources frame levelIndex + 9, and
                // scrolling does not change it.
                this.rowSprite = this.resources.getFrame(this.levelIndex + 9);
                final SpriteSet spriteCache = ResourceLoader.openCache(3072);
                spriteCache.setFrames(ResourceLoader.loadFrameSet(3075));
                (this.movingSprite = new AnimatedSprite()).setSheet(spriteCache);
                --this.loadStep;
                break;
            }
            case 13: {
                --this.loadStep;
                break;
            }
            case 14: {
                this.headerSprite = this.resources.getFrame(0);
                this.footerSprite = this.resources.getFrame(1);
                (this.indicator = new AnimatedSprite()).setSheet(this.resources);
                this.indicator.setAnimation(1);
                (this.selector = new AnimatedSprite()).setSheet(this.resources);
                this.selector.setAnimation(0);
                this.selector.setX(this.game.getViewW() / 2);
                this.selector.setY(this.game.getViewH() / 2);
                --this.loadStep;
                break;
            }
            case 15: {
                (this.resources = ResourceLoader.openCache(2055)).setFrames(ResourceLoader.loadFrameSet(2066));
                --this.loadStep;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Drops the previous bank, then opens the cache and frame set matching levelIndex. levelIndex
     * must be 0 to 4; otherwise levelBank stays null and getFrame throws a NullPointerException.
     */
    public void loadLevel() {
        this.levelBank = null;
        this.frames = null;
        switch (this.levelIndex) {
            case 0: {
                this.levelBank = ResourceLoader.openCache(9217);
                this.levelBank.setFrames(this.frames = ResourceLoader.loadFrameSet(9223));
                break;
            }
            case 1: {
                this.levelBank = ResourceLoader.openCache(9218);
                this.levelBank.setFrames(this.frames = ResourceLoader.loadFrameSet(9224));
                break;
            }
            case 2: {
                this.levelBank = ResourceLoader.openCache(9219);
                this.levelBank.setFrames(this.frames = ResourceLoader.loadFrameSet(9225));
                break;
            }
            case 3: {
                this.levelBank = ResourceLoader.openCache(9220);
                this.levelBank.setFrames(this.frames = ResourceLoader.loadFrameSet(9226));
                break;
            }
            case 4: {
                this.levelBank = ResourceLoader.openCache(9221);
                this.levelBank.setFrames(this.frames = ResourceLoader.loadFrameSet(9227));
                break;
            }
        }
        this.frameSprite = this.levelBank.getFrame(0);
    }
    
    @Override
    public void onHide() {
    }
}
