/*
 * Plays one of three short animated sequences, chosen by the manager's nextScreen value (1, 2 or
 * 3), then switches the manager to screen 2, 7 or 19. A new instance starts in state 0. In that
 * state both update and paint call step, so every call of either one moves the countdown on. step
 * loads the sprite set for the current nextScreen and later switches state to activeState. In the
 * active state, update moves sprite time forward and decides when the sequence ends, while paint
 * only checks sprite status with a zero step and draws.
 */
import javax.microedition.lcdui.Graphics;

public class ChoiceScreen extends BaseScreen {
    private GameScreen manager;
    /**
     * Countdown run by step. 0 means it has not started; it is then set to 15 and counts down to
     * 1.
     */
    private int timer;
    private final int over = 0;
    public final int activeState = 1;
    /**
     * 0 while loading, activeState once the sprites exist. init sets this and timer back to 0, so
     * the countdown runs again.
     */
    private int state;
    private SpriteSet spriteSheet;
    /**
     * Built by step for the current nextScreen: 3 sprites for sequence 1, 1 for sequence 2 and 5
     * for sequence 3. update and paint index it by the same layout, so if nextScreen changes after
     * loading they would index past the array.
     */
    private AnimatedSprite[] sprites;

    public ChoiceScreen(GameScreen game) {
        this.manager = game;
        init();
    }

    public void init() {
        this.timer = 0;
        this.state = 0;
    }

    public void update(int dt) {
        // Cleared as soon as any intro sprite still reports running, which holds back the final
        // sprite.
        boolean done = true;
        switch (this.state) {
        case 0:
            step();
            return;
        case activeState:
            switch (this.manager.nextScreen) {
            case 1:
                // A true result from advance counts as still running. Sprites 0 and 1 play
                // together, and only after both stop does sprite 2 get time; when sprite 2 stops,
                // the sequence ends.
                if (this.sprites[0].advance(dt)) {
                    done = false;
                }
                if (this.sprites[1].advance(dt)) {
                    done = false;
                }
                // Because of the short-circuit, sprite 2 is not advanced at all while either intro
                // sprite runs.
                if (done && !this.sprites[2].advance(dt)) {
                    this.manager.setScreen(2);
                }

                return;
            case 2:
                // Sequence 2 has a single sprite and ends the screen as soon as advance reports it
                // done.
                if (!this.sprites[0].advance(dt)) {
                    this.manager.setScreen(7);
                }

                return;
            case 3:
                // Sprites 0 to 3 run side by side, and sprite 4 starts only when every one of them
                // has stopped.
                for (int i = 0; i < 4; i++) {
                    if (this.sprites[i].advance(dt)) {
                        done = false;
                    }
                }

                if (done && !this.sprites[4].advance(dt)) {
                    this.manager.setScreen(19);
                }

                return;
            default:
                return;
            }
        }
        return;
    }

    /**
     * Paint never moves animation time. advance(0) is used only to ask whether a sprite is still
     * running, so drawing follows the same rule that update uses.
     */
    public void paint(Graphics g) {
        boolean done = true;
        switch (this.state) {
        case 0:
            step();
            break;
        case activeState:
            switch (this.manager.nextScreen) {
            case 1:
                g.setColor(0);
                // The 176 by 204 area is cleared to black, and the sprites placed at 88,102 sit at
                // its center (176/2, 204/2).
                g.fillRect(0, 0, 176, 204);
                if (this.sprites[0].advance(0)) {
                    this.sprites[0].paint(g);
                    done = false;
                }

                if (this.sprites[1].advance(0)) {
                    this.sprites[1].paint(g);
                    done = false;
                }

                // Sprite 2 is drawn only once both intro sprites have finished, which matches when
                // update starts advancing it.
                if (done)
                    this.sprites[2].paint(g);
                return;
            case 2:
                // No clear here: sprite 0 of sequence 2 is drawn over whatever is already on
                // screen.
                this.sprites[0].paint(g);
                return;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                
                for (int i = 0; i < 4; i++) {
                    if (this.sprites[i].advance(0)) {
                        this.sprites[i].paint(g);
                        done = false;
                    }
                }

                if (done) {
                    this.sprites[4].paint(g);
                }

                return;
            default:
                return;
            }
        default:
            break;
        }
        return;
    }

    public void handleInput() {
    }

    public void onShow() {
    }

    // Loading countdown: the sprites for the chosen sequence are loaded on the first tick.
    public void step() {
        // Trace: the first call sets 15. The next call, at 15, loads the sprites and drops to 14.
        // Calls at 14 down to 2 each subtract one, and the call at 1 activates. So loading happens
        // on the second call and playback starts on the sixteenth.
        switch (this.timer) {
        case 0:
            this.timer = 15;
            break;
        case 1:
            // timer stays at 1 here; only init resets it.
            this.state = activeState;

            break;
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
        case 12:
        case 13:
        case 14:
            this.timer -= 1;
            break;
        case 15:
            // Any other nextScreen value loads nothing and leaves sprites as it was.
            switch (this.manager.nextScreen) {
            case 1:
                this.spriteSheet = ResourceLoader.openCache(4100);
                this.spriteSheet.setFrames(ResourceLoader.loadFrameSet(4110));

                this.sprites = new AnimatedSprite[3];

                for (int i = 0; i < 3; i++) {
                    this.sprites[i] = new AnimatedSprite();
                    this.sprites[i].setSheet(this.spriteSheet);
                    this.sprites[i].setAnimation(i);
                    this.sprites[i].setX(88);
                    this.sprites[i].setY(102);
                }

                // Sprite 2, the final image, sits lower at y 140 than the two centered intro
                // sprites.
                this.sprites[2].setY(140);

                break;
            case 2:
               
                this.spriteSheet = ResourceLoader.openCache(4096);
                this.spriteSheet.setFrames(ResourceLoader.loadFrameSet(4106));
                this.sprites = new AnimatedSprite[1];
                this.sprites[0] = new AnimatedSprite();
                this.sprites[0].setSheet(this.spriteSheet);
                this.sprites[0].setAnimation(0);
                this.sprites[0].setX(88);
                this.sprites[0].setY(102);

                this.sprites[0].advance(0);

                break;
            case 3: 
                this.spriteSheet = ResourceLoader.openCache(4102);
                this.spriteSheet.setFrames(ResourceLoader.loadFrameSet(4112));

                this.sprites = new AnimatedSprite[5];

                for (int i = 0; i < 5; i++) {
                    this.sprites[i] = new AnimatedSprite();
                    this.sprites[i].setSheet(this.spriteSheet);
                    this.sprites[i].setAnimation(i);
                    this.sprites[i].setX(88);
                    // All five sequence-3 sprites share one position, so they are layered on top
                    // of each other rather than laid out.
                    this.sprites[i].setY(140);
                    this.sprites[i].advance(0);
                }

                break;
            }

            this.timer -= 1;
        }
        
    }

    public void onHide() {
    }

    public boolean isFinished() {
        // True while the loading countdown runs, false once the sequence is playing.
        return this.state == 0;
    }
}
