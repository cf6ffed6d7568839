/*
 * Shows an opening page in two phases. First a loading phase runs one step per update; then a
 * static page shows logo frames, string 0 with a fixed suffix, a wrapped description and a prompt,
 * until a held key action switches screens. update drives advanceLoad only while state is 0. paint
 * and handleInput act only in state 1, after the banks they read have been loaded.
 */
import javax.microedition.lcdui.Graphics;

public class SplashScreen
extends BaseScreen
{
    private final int kindNone;
    private final int kindOne;
    private GameScreen game;
    /**
     * 0 while loading, 1 once the page can be drawn and can take input.
     */
    private int state;
    /**
     * Countdown run by advanceLoad; see there for the order of steps.
     */
    private int loadStep;
    private SpriteSet menuBank;
    private SpriteSet textBank;
    private TextWrapper descriptionLabel;
    private SpriteSet logoBank;
    
    public SplashScreen(final GameScreen game) {
        this.kindNone = 0;
        this.kindOne = 1;
        this.game = game;
        this.init();
    }
    
    @Override
    public void init() {
        this.state = 0;
        this.loadStep = 0;
        this.descriptionLabel = new TextWrapper(this.game);
    }
    
    @Override
    public void update(final int dt) {
        switch (this.state) {
            case 0: {
                this.advanceLoad();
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
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                this.logoBank.getFrame(0).paint(g);
                this.logoBank.getFrame(12).paint(g);
                this.textBank.getFrame(7).drawAt(g, 88, 102, 0);
                // The text frame's first two collected points serve as anchors relative to where
                // it was drawn at (88, 102). A new array is built on every paint.
                final Rect[] points = new Rect[2];
                points[0] = new Rect();
                points[1] = new Rect();
                this.textBank.getFrame(7).collectPoints(0, points);
                this.game.fonts[1].drawString(g, new StringBuffer(String.valueOf(this.game.strings[this.game.langIndex].getText(0))).append(" ").append("v1.0.0").toString(), 88 + points[0].x, 102 + points[0].y, 4);
                // The description is wrapped to the full 176-pixel width, then drawn one font line
                // below the first anchor.
                this.descriptionLabel.layout(this.game.fonts[1], this.game.strings[this.game.langIndex].getText(1), 176);
                this.descriptionLabel.setExtraSpacing(0);
                final int x = 88 + points[0].x;
                final int y = 102 + points[0].y + this.game.fonts[1].getHeight();
                this.descriptionLabel.draw(g, x, y, 4);
                this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getText(4), 88 + points[1].x, 102 + points[1].y, 1);
                break;
            }
        }
    }
    
    @Override
    public void handleInput() {
        switch (this.state) {
            case 1: {
                if (this.game.hasKeyActionHeld(17)) {
                    this.game.setScreen(1);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * True while still loading, since state stays 0 until advanceLoad reaches step 1.
     */
    public boolean isFinished() {
        return this.state == 0;
    }
    
    /**
     * Step 0 jumps to 15. Steps 15, 14 and 13 each load one bank, steps 12 to 2 only count down,
     * and step 1 switches to state 1. From a fresh init this takes 16 update calls, and every bank
     * is loaded before paint first reads it.
     */
    public void advanceLoad() {
        switch (this.loadStep) {
            case 0: {
                this.loadStep = 15;
                break;
            }
            case 1: {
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
            case 10:
            case 11:
            case 12: {
                --this.loadStep;
                break;
            }
            case 13: {
                (this.logoBank = ResourceLoader.openCache(2056)).setFrames(ResourceLoader.loadFrameSet(2067));
                --this.loadStep;
                break;
            }
            case 14: {
                (this.textBank = ResourceLoader.openCache(2057)).setFrames(ResourceLoader.loadFrameSet(2068));
                --this.loadStep;
                break;
            }
            case 15: {
                (this.menuBank = ResourceLoader.openCache(2056)).setFrames(ResourceLoader.loadFrameSet(2067));
                --this.loadStep;
                break;
            }
            default: {
                break;
            }
        }
    }
}
