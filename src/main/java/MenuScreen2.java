/*
 * Shows a two-page settings menu, first a language picker and then a sound on/off toggle, after
 * loading its sprite sets over several calls. While state is 0, each update call runs one runStep,
 * which counts step down, loads the scene and menu sprite sets, and then switches state to 1.
 * handleInput moves from page 1 to page 2 and writes the choices back to engine. paint draws each
 * page's labels into rectangles taken from the menu frame. A language change reaches the engine as
 * soon as it is made, but the sound choice is applied only when the sound page is confirmed.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen2 extends BaseScreen {

    private GameScreen engine;
    /**
     * State 0 means loading, 1 is the language page and 2 is the sound page; paint and handleInput
     * act only on 1 and 2.
     */
    private int state;
    private int step;
    private SpriteSet scene;
    private SceneFrame frames;
    /**
     * Index into menuIds and the value passed to engine.setLangIndex; handleInput keeps it within
     * 0..4.
     */
    private int selected;
    /**
     * Local copy of the sound choice, pushed to engine.sound only when the sound page is
     * confirmed.
     */
    private boolean soundOn;
    private int[] menuIds;

    public MenuScreen2(GameScreen engine) {
        this.engine = engine;
        init();
    }

    /**
     * Returns to the loading state and takes the starting choices from the engine's sound flag and
     * language index. engine.langIndex must be in 0..4, because paint uses selected to index the
     * five-entry menuIds.
     */
    public void init() {
        state = 0;
        step = 0;
        if (engine.sound.isEnabled()) {
            soundOn = true;
        } else {
            soundOn = false;
        }
        selected = engine.langIndex;
        // String ids shown on the language page, one for each value of selected.
        menuIds = new int[]{
            50, 51, 52, 53, 54
        };
    }

    /**
     * Only the loading state does work here; each call advances the loader by one step, so loading
     * spans 16 calls (see runStep).
     */
    public void update(int dt) {

        switch (state) {
            case 0://loading
                runStep();
                break;
        }
    }

    public void onShow() {
    }

    /**
     * Both pages paint the same background and menu frame, then draw two strings from the current
     * language's table into the first two collected rectangles, so a language change shows on the
     * next paint.
     */
    public void paint(Graphics g) {

        switch (state) {
        case 1: // language selection
            {
                g.setColor(0);
                g.fillRect(0, 0, engine.getViewW(), engine.getViewH());
                
                scene.getFrame(0).paint(g);
                scene.getFrame(12).paint(g);

                // The menu frame is drawn at the view centre with no flip; its collected
                // rectangles are relative to that anchor, which is why half the view size is added
                // to each text position below.
                frames.drawAt(g, engine.getViewW() / 2, engine.getViewH() / 2, 0);
                Rect[] points = new Rect[3];
                for (int i = 0; i < 3; i++) {
                    points[i] = new Rect();
                }
                
                frames.collectPoints(0, points, 0);

                int[] textIds = new int[]{
                        49,
                        menuIds[selected]
                };

                for (int i = 0; i < 2; i++) {


                    // String i uses font i and is centred on rectangle i: with a view width of 176
                    // and a rect at x -40, width 80, x = -40 + 88 + 40 = 88, and y is raised by
                    // half the font height so the text's middle meets the rect's middle.
                    engine.fonts[i].drawString(g,
                        engine.strings[engine.langIndex].getString(textIds[i]),
                        points[i].x + engine.getViewW() / 2 + points[i].width / 2,
                        points[i].y + engine.getViewH() / 2 + points[i].height / 2 - engine.fonts[i].getHeight() / 2, 1);
                }

                break;
            }
                
        case 2: // sound setting
            {
                g.setColor(0);
                g.fillRect(0, 0, engine.getViewW(), engine.getViewH());
                
                scene.getFrame(0).paint(g);
                scene.getFrame(12).paint(g);

                frames.drawAt(g, engine.getViewW() / 2, engine.getViewH() / 2, 0);
                g.setColor(0x00ff0000);
                Rect[] points = new Rect[3];
                
                for (int i = 0; i < 3; i++) {
                    points[i] = new Rect();
                }
                
                frames.collectPoints(0, points, 0);

                // The second label follows the local soundOn, so the page shows a toggle before
                // the setting is applied.
                int[] textIds = new int[]{
                        48,
                        soundOn ? 46 : 47,
                };

                for (int i = 0; i < 2; i++) {
                    engine.fonts[i].drawString(g,
                        engine.strings[engine.langIndex].getString(textIds[i]),
                        points[i].x + engine.getViewW() / 2 + points[i].width / 2,
                        points[i].y + engine.getViewH() / 2 + points[i].height / 2 - engine.fonts[i].getHeight() / 2, 1);
                }
                break;
            }
        }
    }

    /**
     * Key action 14 confirms the page, and actions 12 and 13 step the choice back and forward. On
     * the language page each step wraps within 0..4 (0 minus one gives 4, 4 plus one gives 0) and
     * is sent to engine.setLangIndex at once.
     */
    public void handleInput() {

        switch (state) {
            case 1:
                if (engine.hasKeyActionHeld(14)) {
                    state = 2;
                } else if (engine.hasKeyActionHeld(12)) {
                    
                    selected--;
                    
                    if (selected < 0) {
                        selected = 4;
                    }
                    engine.setLangIndex(selected);
                } else if (engine.hasKeyActionHeld(13)) {
                    
                    selected++;
                    
                    if (selected >= 5) {
                        selected = 0;
                    }
                    engine.setLangIndex(selected);
                }
                break;
                
            case 2:
                // Confirming switches the engine to screen 1 and only then pushes soundOn to
                // engine.sound.
                if (engine.hasKeyActionHeld(14)) {
                    engine.setScreen(1);
                    engine.sound.setEnabled(soundOn);
                } else if (engine.hasKeyActionHeld(12) || engine.hasKeyActionHeld(13)) {
                    if (soundOn) {
                        soundOn = false;
                    } else {
                        soundOn = true;
                    }
                }
                break;
        }
    }

    public void onHide() {
    }

    /**
     * Spreads loading across calls. Step 0 jumps to 15, and steps 15 down to 4 only count down,
     * taking 12 calls. Step 3 loads the scene set, step 2 counts once more, and step 1 loads the
     * menu set and enters state 1. That makes 16 calls from step 0.
     */
    public void runStep() {
        switch (step) {
            case 0:
                step = 15;
                break;
            case 1:// load menu
                {
                    SpriteSet menu = ResourceLoader.openCache(2057);
                    menu.setFrames(ResourceLoader.loadFrameSet(2068));
                    // Frame 3 of the menu set supplies both the drawn layout and the text
                    // rectangles used by paint.
                    frames = menu.getFrame(3);
                    state = 1;
                    ResourceLoader.release();
                    break;
                }
            case 2:
                step--;
                break;
            case 3:
                scene = ResourceLoader.openCache(2056);
                scene.setFrames(ResourceLoader.loadFrameSet(2067));
                step--;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                step--;
                break;
        }
    }

    /**
     * Returns true only while in the loading state 0; it turns false once step 1 has run.
     */
    public boolean isFinished() {
        return state == 0;
    }
}
