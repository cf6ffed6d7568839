/*
 * Drives a main menu through one integer state. State 0 builds resources over many updates, state
 * 1 cycles six options, state 2 acts on the chosen option on the next update, state 4 is a
 * confirmation prompt and state 5 is a three-entry sub-list. update, paint and handleInput all
 * switch on that same field. handleInput mostly changes state and leaves screen switches to
 * update, except in the prompt and sub-list, where it acts directly. While paused, update and
 * paint do nothing. The loading countdown in advancePhase fills the sprite fields that painting in
 * states 1, 2, 4 and 5 reads.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends BaseScreen  {
    /**
     * Entry in textIds for the state-5 sub-list; wraps within 0..2.
     */
    private int cursorIndex = 0;
    private int[] textIds = new int[]{49, 48, 37};
    private GameScreen game;
    private boolean paused = false;
    private SpriteFrame[] backgrounds;
    private SpriteFrame[] images;
    private SpriteSet menuSet;
    private SpriteSet iconSet;
    private AnimatedSprite[] cursors = new AnimatedSprite[2];
    private AnimatedSprite bannerSprite;
    private AnimatedSprite itemSprite;
    private AnimatedSprite toggleSprite;
    private AnimatedSprite selector;
    private SpriteFrame background;
    private SpriteFrame foreground;
    private SceneFrame logo;
    private SpriteSet graphicsSet;
    /**
     * In the state-4 prompt, picks which of two frames is drawn and whether the confirm key exits.
     */
    protected boolean confirmHeld = false;
    private Localization[] texts;
    private AnimatedSprite soundToggle;
    private int[] scratchA;
    private int[] scratchB;
    private int[] scratchC;
    private int[] scratchD;
    /**
     * Label ids for the six state-1 options, indexed by option.
     */
    public static final int[] optionTextIds = new int[]{56, 57, 36, 59, 58, 60};
    /**
     * Highlighted option, kept in 0..5 by wraparound in handleInput.
     */
    private int option;
    private int state;
    /**
     * Loading countdown stepped by advancePhase while state is 0.
     */
    private int phase;

    public MenuScreen(GameScreen parent) {
        this.scratchA = new int[1];
        this.scratchB = new int[1];
        this.scratchC = new int[1];
        this.scratchD = new int[1];
        this.option = 0;
        this.state = 0;
        this.phase = 0;
        this.game = parent;
        init();
    }

    /**
     * Opens five readers with consecutive ids 7172 to 7176 into texts.
     */
    public void init() {
        this.texts = new Localization[5];
        for (int i = 0; i < 5; i++) {
            this.texts[i] = ResourceLoader.openReader(7172 + i);
        }
    }

    /**
     * Called once per update while state is 0. Phase 0 jumps to 15, then each call does one step
     * and counts down, so loading spreads over 16 updates. Phase 15 loads the menu, icon and sound
     * sets, phases 8 to 3 create the remaining sprites and frames, and phase 1 releases the loader
     * and enters state 1. Phases with no work still decrement so the count keeps moving.
     */
    public void advancePhase() {
        switch (this.phase) {
            case 0:
                this.phase = 15;
                return;
            case 1:
                // Phase 1 leaves phase unchanged; leaving state 0 is what stops further calls.
                ResourceLoader.release();
                this.state = 1;
                return;
            case 2:
                this.phase--;
                return;
            case 3:
                // The selector starts horizontally centred on the view's bottom edge; update later
                // switches it to animation 1 and resets y.
                this.selector = new AnimatedSprite();
                this.selector.setSheet(this.iconSet);
                this.selector.setAnimation(0);
                this.selector.setX(this.game.getViewW() / 2);
                this.selector.setY(this.game.getViewH());
                this.phase--;
                return;
            case 4:
                // backgrounds was loaded in phase 15, well before this step, so entries 0 and 1
                // exist here.
                this.background = this.backgrounds[0];
                this.logo = this.menuSet.getFrame(9);
                this.foreground = this.backgrounds[1];
                this.phase--;
                return;
            case 5:
                SpriteSet banner = ResourceLoader.openCache(2058);
                banner.setFrames(ResourceLoader.loadFrameSet(2069));
                this.bannerSprite = new AnimatedSprite();
                this.bannerSprite.setSheet(banner);
                // The language index picks the banner animation; indexes outside 0..4 leave the
                // animation as a fresh sprite has it.
                switch (this.game.langIndex) {
                    case 0:
                        this.bannerSprite.setAnimation(0);
                        break;
                    case 1:
                        this.bannerSprite.setAnimation(4);
                        break;
                    case 2:
                        this.bannerSprite.setAnimation(3);
                        break;
                    case 3:
                        this.bannerSprite.setAnimation(2);
                        break;
                    case 4:
                        this.bannerSprite.setAnimation(1);
                        break;
                    default:
                        break;
                }
                this.phase--;
                return;
            case 6:
                this.itemSprite = new AnimatedSprite();
                this.itemSprite.setSheet(this.menuSet);
                this.itemSprite.setAnimation(0);
                this.phase--;
                return;
            case 7:
                this.toggleSprite = new AnimatedSprite();
                this.toggleSprite.setSheet(this.menuSet);
                this.toggleSprite.setAnimation(1);
                this.phase--;
                return;
            case 8:
                this.graphicsSet = ResourceLoader.openCache(2057);
                this.graphicsSet.setFrames(ResourceLoader.loadFrameSet(2068));
                this.phase--;
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                this.phase--;
                return;
            case 15:
                // This step runs first, so menuSet, iconSet and the sound toggle exist before any
                // later phase uses menuSet or iconSet.
                this.backgrounds = ResourceLoader.loadFrameSet(2067);
                this.menuSet = ResourceLoader.openCache(2056);
                this.menuSet.setFrames(this.backgrounds);
                this.phase--;
                this.images = ResourceLoader.loadFrameSet(2068);
                this.iconSet = ResourceLoader.openCache(2057);
                this.iconSet.setFrames(this.images);
                SpriteFrame[] soundFrames = ResourceLoader.loadFrameSet(3075);
                SpriteSet soundSet = ResourceLoader.openCache(3072);
                soundSet.setFrames(soundFrames);
                this.soundToggle = new AnimatedSprite();
                this.soundToggle.setSheet(soundSet);
                this.soundToggle.setAnimation(0);
                return;
            default:
                return;
        }
    }

    /**
     * dt is passed to each sprite's advance as the elapsed amount.
     */
    public void update(int dt) {
        if (!this.paused) {
            switch (this.state) {
                case 0:
                    advancePhase();
                    return;
                case 1:
                case 5:
                    for (int i = 0; i < 2; i++) {
                    }
                    this.itemSprite.advance(dt);
                    this.toggleSprite.advance(dt);
                    this.soundToggle.advance(dt);
                    // The selector only moves once the banner's advance returns false. While the
                    // selector shows animation 0, a false return from its advance switches it to
                    // animation 1 at the view's bottom edge, and from then on paint in states 1
                    // and 2 draws the option label.
                    if (!this.bannerSprite.advance(dt)) {
                        if (this.selector.getAnimation() == 0 && !this.selector.advance(dt)) {
                            this.selector.setAnimation(1);
                            this.selector.setY(this.game.getViewH());
                            return;
                        }
                        this.selector.advance(dt);
                        return;
                    }
                    return;
                // Entered from handleInput in state 1. Options 0 and 2 to 4 hand off to other
                // screens, and option 1 opens the sub-list with the cursor on its first entry.
                case 2:
                    switch (this.option) {
                        case 0:
                            this.game.setScreen(7);
                            return;
                        case 1:
                            this.state = 5;
                            this.cursorIndex = 0;
                            return;
                        case 2:
                            this.game.setScreen(4);
                            return;
                        case 3:
                            this.game.setScreen(6);
                            return;
                        case 4:
                            this.game.setScreen(10);
                            return;
                        case 5:
                            this.game.exitGame();
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Nothing is drawn in state 0, when the sprite fields may still be null.
     */
    public void paint(Graphics g) {
        if (!this.paused) {
            switch (this.state) {
                case 1:
                case 2:
                    g.setColor(0);
                    // Clears the strip below the background's frame height to black, then paints
                    // the layers back to front in this order.
                    g.fillRect(0, this.background.frameHeight, this.game.getViewW(), this.game.getViewH() - this.background.frameHeight);
                    this.background.paint(g);
                    this.bannerSprite.paint(g);
                    this.foreground.paint(g);
                    this.itemSprite.paint(g);
                    this.toggleSprite.paint(g);
                    this.logo.paint(g);
                    this.selector.paint(g);
                    if (this.selector.getAnimation() == 1) {
                        // The label's y is the selector's y minus half its frame 0 y offset minus
                        // half the font height, e.g. 200 - 20 - 6 = 174 for y 200, offset 40 and
                        // font height 12.
                        this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getString(optionTextIds[this.option]), this.selector.getX(), (this.selector.getY() - (this.selector.getFrameOffsetY(0) / 2)) - (this.game.fonts[1].getHeight() / 2), 1);
                        return;
                    }
                    return;
                case 4:
                    g.setColor(0);
                    g.fillRect(0, this.background.frameHeight, this.game.getViewW(), this.game.getViewH() - this.background.frameHeight);
                    this.background.paint(g);
                    this.bannerSprite.paint(g);
                    this.foreground.paint(g);
                    this.itemSprite.paint(g);
                    this.toggleSprite.paint(g);
                    this.logo.paint(g);
                    // The prompt frame is drawn at x 88 and y 102, shifted up by the view's
                    // vertical offset.
                    this.graphicsSet.getFrame(15).drawAt(g, 88, (0 - this.game.getViewOffsetY()) + 102, 0);
                    // fontRect[0] starts as a fresh Rect, so its y stays 0 unless frame 15 copies
                    // a group-1 box into it; that y places the question text inside the prompt.
                    Rect[] fontRect = new Rect[]{new Rect()};
                    this.graphicsSet.getFrame(15).collectPoints(0, fontRect, 1);
                    this.game.fonts[0].drawString(g, new StringBuffer(String.valueOf(this.game.strings[this.game.langIndex].getString(60))).append("?").toString(), 88, (0 - this.game.getViewOffsetY()) + 102 + fontRect[0].y - (this.game.fonts[0].getHeight() / 2), 1);
                    // confirmHeld picks between frames 18 and 17, drawn over the prompt.
                    if (this.confirmHeld) {
                        this.graphicsSet.getFrame(18).drawAt(g, 88, (0 - this.game.getViewOffsetY()) + 102, 0);
                        return;
                    } else {
                        this.graphicsSet.getFrame(17).drawAt(g, 88, (0 - this.game.getViewOffsetY()) + 102, 0);
                        return;
                    }
                case 5:
                    g.setColor(0);
                    g.fillRect(0, this.background.frameHeight, this.game.getViewW(), this.game.getViewH() - this.background.frameHeight);
                    this.background.paint(g);
                    this.bannerSprite.paint(g);
                    this.foreground.paint(g);
                    this.itemSprite.paint(g);
                    this.toggleSprite.paint(g);
                    this.logo.paint(g);
                    this.selector.paint(g);
                    // The sub-list uses the same label placement as state 1 but always draws, with
                    // text taken from textIds at cursorIndex.
                    this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getString(this.textIds[this.cursorIndex]), this.selector.getX(), (this.selector.getY() - (this.selector.getFrameOffsetY(0) / 2)) - (this.game.fonts[1].getHeight() / 2), 1);
                    return;
                default:
                    return;
            }
        }
    }

    public void handleInput() {
        if (!this.paused) {
            switch (this.state) {
                case 1:
                    // Keys 12 and 13 move the highlight with wraparound, e.g. up from 0 gives 5
                    // and down from 5 gives 0. Only one of keys 12, 13 and 14 is handled per call.
                    if (this.game.hasKeyActionHeld(12)) {
                        if (this.option - 1 >= 0) {
                            this.option--;
                        } else {
                            this.option = 5;
                        }
                    } else if (this.game.hasKeyActionHeld(13)) {
                        if (this.option + 1 < 6) {
                            this.option++;
                        } else {
                            this.option = 0;
                        }
                    } else if (this.game.hasKeyActionHeld(14)) {
                        // Option 5 goes straight to the prompt in state 4; the others wait for
                        // update in state 2.
                        switch (this.option) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                this.state = 2;
                                break;
                            case 5:
                                this.state = 4;
                                break;
                            default:
                                break;
                        }
                    }
                    // the sound toggle is checked regardless of the navigation keys
                    if (this.game.hasKeyActionHeld(17)) {
                        if (this.soundToggle.getAnimation() == 0) {
                            this.soundToggle.setAnimation(1);
                        } else {
                            this.soundToggle.setAnimation(0);
                        }
                        // Switches between animations 0 and 1 and resets the sprite's y to 0.
                        this.soundToggle.setY(0);
                    }
                    return;
                case 4:
                    // Keys 12 or 19 set confirmHeld and keys 13 or 20 clear it. Key 14 then exits
                    // when it is set, or returns to state 1 with the first option highlighted.
                    if (this.game.hasKeyActionHeld(12) || this.game.hasKeyActionHeld(19)) {
                        this.confirmHeld = true;
                        return;
                    } else if (this.game.hasKeyActionHeld(13) || this.game.hasKeyActionHeld(20)) {
                        this.confirmHeld = false;
                        return;
                    } else if (this.game.hasKeyActionHeld(14)) {
                        if (this.confirmHeld) {
                            this.game.exitGame();
                            return;
                        } else {
                            this.state = 1;
                            this.option = 0;
                            return;
                        }
                    } else {
                        return;
                    }
                // Same wraparound over the three sub-list entries; entry 2 returns to state 1
                // without changing option.
                case 5:
                    if (this.game.hasKeyActionHeld(12)) {
                        if (this.cursorIndex - 1 >= 0) {
                            this.cursorIndex--;
                            return;
                        } else {
                            this.cursorIndex = 2;
                            return;
                        }
                    } else if (this.game.hasKeyActionHeld(13)) {
                        if (this.cursorIndex + 1 < 3) {
                            this.cursorIndex++;
                            return;
                        } else {
                            this.cursorIndex = 0;
                            return;
                        }
                    } else if (!this.game.hasKeyActionHeld(14)) {
                        return;
                    } else {
                        switch (this.cursorIndex) {
                            case 0:
                                this.game.setScreen(9);
                                return;
                            case 1:
                                this.game.setScreen(13);
                                return;
                            case 2:
                                this.state = 1;
                                return;
                            default:
                                return;
                        }
                    }
                default:
                    return;
            }
        } else if (this.game.hasKeyActionHeld(17)) {
            this.paused = false;
        }
    }

    /**
     * True only during the loading countdown, before phase 1 sets state 1.
     */
    public boolean isFinished() {
        return this.state == 0;
    }
    
    public void onShow() { }
    public void onHide() { }
}
