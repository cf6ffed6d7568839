/*
 * Loads the tutorial's sprite sets one step per update call, then switches to a help page that is
 * drawn only in that state. paint and handleInput act only in the help state, so nothing is drawn
 * or read during loading. The help page shows one of three wrapped tip strings; input either
 * cycles the tip or asks the shared GameScreen context to change screen.
 */
import javax.microedition.lcdui.Graphics;

public class TutorialScreen extends BaseScreen
{
    private final int STATE_LOAD    = 0;
    private final int HELP          = 1;
    private final int STATE_OPTIONS = 3;

    private GameScreen    context;
    private int           state;
    private int           step;
    private SpriteSet     titleSprites;
    private SpriteSet     tipSprites;
    private TextWrapper textPanel;
    /**
     * String ids for the three tips; frameIndex selects one, so frameIndex must stay in 0..2.
     */
    private int[]         frameIndexes;
    private int           frameIndex;
    private SpriteSet     dataSprites;
    private SceneFrame      pointer;
    private SpriteSet     gridSprites;

    public TutorialScreen(GameScreen context)
    {
        this.context = context;
        init();
    }

    public void init()
    {
        this.state = STATE_LOAD;
        this.step  = 0;

        textPanel = new TextWrapper(this.context);

        // Indexes 0, 1 and 2 map to string ids 6, 7 and 9.
        this.frameIndexes   = new int[3];
        this.frameIndexes[0] = 6;
        this.frameIndexes[1] = 7;
        this.frameIndexes[2] = 9;
        this.frameIndex     = 0;
    }

    public void update(int deltaTime)
    {
        switch (state) {
            case STATE_LOAD:
                advanceLoad();
                break;
        }
    }

    public void paint(Graphics g)
    {
        switch (state) {
            case HELP:
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 204);

                gridSprites.getFrame(0).paint(g);
                gridSprites.getFrame(12).paint(g);
                // The tip box frame is drawn at 88,102, the centre of the 176x204 area filled
                // above.
                tipSprites.getFrame(7).drawAt(g, 88, 102, 0);

                Rect[] pts = new Rect[2];
                pts[0] = new Rect();
                pts[1] = new Rect();

                // pts[0] receives the text area of the tip frame, relative to its anchor, so the
                // wrapped width and the draw position are offset from 88,102.
                tipSprites.getFrame(7).collectPoints(0, pts);
                textPanel.layout(
                    this.context.fonts[1],
                    this.context.strings[this.context.langIndex].getString(this.frameIndexes[this.frameIndex]),
                    pts[0].width
                );
                textPanel.setExtraSpacing(0);
                textPanel.draw(g, 88+pts[0].x, 102+pts[0].y, 4);

                // The pointer is anchored at the bottom centre of the view; its two collected
                // points place the two labels below.
                this.pointer.drawAt(g, this.context.getViewW()/2, this.context.getViewH(), 0);

                pts = new Rect[2];
                pts[0] = new Rect();
                pts[1] = new Rect();

                this.pointer.collectPoints(0, pts, 1);

                // Subtracting half the font height centres each label vertically on its point.
                this.context.fonts[1].drawString(
                    g,
                    this.context.strings[this.context.langIndex].getString(34),
                    pts[0].x + 88,
                    pts[0].y + 204 - this.context.fonts[1].getHeight()/2,
                    1
                );
                this.context.fonts[1].drawString(
                    g,
                    this.context.strings[this.context.langIndex].getString(16),
                    pts[1].x + 88,
                    pts[1].y + 204 - this.context.fonts[1].getHeight()/2,
                    1
                );

                break;
        }
    }

    public void advanceLoad()
    {
        // Each call does at most one step, so loading is spread over frames. From step 0 it takes
        // 16 calls in total: one to jump to 15, four that load sprite sets (15 down to 12), ten
        // idle decrements (11 down to 2), and one at step 1 that enters the help state.
        switch (step) {
            case 0:
                this.step = 15;
                break;
            case 15:
                titleSprites = ResourceLoader.openCache(2056);
                titleSprites.setFrames(ResourceLoader.loadFrameSet(2067));
                this.step--;
                break;
            case 14:
                tipSprites = ResourceLoader.openCache(2057);
                tipSprites.setFrames(ResourceLoader.loadFrameSet(2068));
                this.step--;
                break;
            case 13:
                dataSprites = ResourceLoader.openCache(2055);
                dataSprites.setFrames(ResourceLoader.loadFrameSet(2066));
                // paint uses pointer in the help state, so this frame must be loaded before step 1
                // is reached.
                this.pointer = dataSprites.getFrame(1);
                this.step--;
                break;
            case 12:
                gridSprites = ResourceLoader.openCache(2056);
                gridSprites.setFrames(ResourceLoader.loadFrameSet(2067));
                this.step--;
                break;
            case 11:
            case 10:
            case 9:
            case 8:
            case 7:
            case 6:
            case 5:
            case 4:
            case 3:
            case 2:
                this.step--;
                break;
            case 1:
                this.state = HELP;
                break;
        }
    }

    public void handleInput()
    {
        switch (state) {
            case HELP:
                // Advancing is checked first, so if both key groups are held the tip advances and
                // the screen does not change.
                if ((context.hasKeyActionHeld(13)
                     || context.hasKeyActionHeld(20))) {
                    this.frameIndex++;
                    // Wraps the tip index: 2 becomes 3, which resets to 0.
                    if (this.frameIndex >= 3) {
                        this.frameIndex = 0;
                    }
                } else if ((context.hasKeyActionHeld(12)
                             || context.hasKeyActionHeld(19))) {
                    context.setScreen(1);
                }
                break;
        }
    }

    public boolean isFinished()
    {
        // True while loading is still in progress, including before the first update.
        return this.state == STATE_LOAD;
    }
}
