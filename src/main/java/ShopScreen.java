/*
 * Shows the item shop. runIntro loads its sprites over several update calls; after that, paint
 * lays out the title, coin count, stat labels and the selected item's status and price around
 * anchor points in the background frame. handleInput moves selectedItem and keeps a preview
 * PlayerController in step through previewItem, so the player is drawn wearing the chosen item's
 * tiles. Buying deducts the price, passes the new total to game.setScore, calls game.clearFlag and
 * reloads unlockState, so the status line follows.
 */
import javax.microedition.lcdui.Graphics;

public class ShopScreen extends BaseScreen {
    /**
     * Final fields with constant initializers are constant variables, so the switches below can
     * use them as case labels.
     */
    protected final int stateLoad = 0; // Loading resources
    protected final int stateShop = 1; // Shop is shown

    protected GameScreen game;
    protected int state; // 0 while loading, 1 while the shop is shown
    protected int introStep;

    protected int selectedItem;

    protected int coins;
    /**
     * One status byte per item; only 1, with enough coins, allows buying, while 0 and 2 show fixed
     * messages instead of a price.
     */
    protected byte[] unlockState;

    protected SpriteSet titleSprites;
    protected SpriteSet itemSprites;

    protected SceneFrame background;

    /**
     * Preview controller built for stage 0; only its sprite and previewItem are used here.
     */
    protected PlayerController playerView;

    protected AnimatedSprite cursor;

    public ShopScreen(GameScreen game) {
        this.game = game;
        this.init();
    }

//--------------------------------------ITEM SHOP LOGIC------------------------------------//

    public void init() {
        this.state = stateLoad;
        this.introStep = 0;

        // Coin count is the first record byte
        this.coins = this.game.loadRecords(0)[0];

        // Per-item unlock state
        this.unlockState = new byte[7];
        this.loadUnlocks();
    }

    /**
     * Re-reads bytes 2 to 8 of record set 0, the same bytes PlayerController copies into its
     * unlock flags.
     */
    public void loadUnlocks() {
        byte[] records = this.game.loadRecords(0);
        for (int i = 0; i < 7; i++) {
            this.unlockState[i] = records[i + 2];
        }
    }

    public void update(int dt) {
        switch (this.state) {
            case stateLoad:
                this.runIntro();
                break;
            case stateShop:
                // Only the cursor animates once the shop is shown.
                this.cursor.advance(dt);
                break;
        }
    }

    public void paint(Graphics g) {
        switch (this.state) {
            case stateShop:
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                // The background is centred at (88, half its height), and every anchor point below
                // is added to that same origin.
                this.background.drawAt(g, 88, this.background.getFrameHeight(0) / 2, 0);

                // Anchor points for the text
                Rect[] highBar = new Rect[8];
                for (int i = 0; i < 8; i++) {
                    highBar[i] = new Rect();
                }
                Rect[] bottomBar = new Rect[2];
                for (int j = 0; j < 2; j++) {
                    bottomBar[j] = new Rect();
                }

                // Anchor sets 0 and 1 fill eight top points and two bottom points. The top points
                // hold the title, coins, five stat labels and the status line; the bottom points
                // hold the preview player and the item icon.
                this.background.collectPoints(0, highBar, 0);
                this.background.collectPoints(0, bottomBar, 1);

                // Stat label string ids
                final int[] descStrings = new int[]{
                        25, 26, 27, 28, 29
                };

                // Title
                this.game.fonts[0].drawString(g, this.game.strings[this.game.langIndex].getString(24),
                        highBar[0].x + 88, highBar[0].y - this.game.fonts[0].getHeight() / 2 +
                                (this.background.getFrameHeight(0) / 2), Graphics.HCENTER);

                // Draw coins
                this.game.fonts[1].drawString(g, new StringBuffer().append(this.coins).toString(),
                        highBar[1].x + 88, highBar[1].y - this.game.fonts[1].getHeight() / 2 +
                                (this.background.getFrameHeight(0) / 2), Graphics.LEFT);

                // Item icons start at frame 26, one per item index.
                this.itemSprites.getFrame(this.selectedItem + 26).drawAt(g, bottomBar[1].x + 88, bottomBar[1].y +
                        (this.background.getFrameHeight(0) / 2), 0);

                // Stat labels
                for (int x = 0; x < 5; x++) {
                    this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getString(descStrings[x]), highBar[x + 2].x + 88, highBar[x + 2].y -
                            this.game.fonts[1].getHeight() / 2 + (this.background.getFrameHeight(0) / 2), Graphics.LEFT);
                }

                // Status line of the selected item
                if (this.unlockState[this.selectedItem] == 0) {
                    this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getString(30),
                            highBar[7].x + 88, highBar[7].y - this.game.fonts[1].getHeight() / 2 +
                                    (this.background.getFrameHeight(0) / 2), Graphics.LEFT);
                } else if (this.unlockState[this.selectedItem] == 2) {
                    this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getString(23),
                            highBar[7].x + 88, highBar[7].y - this.game.fonts[1].getHeight() / 2 +
                                    (this.background.getFrameHeight(0) / 2), Graphics.LEFT);
                } else {
                    // Any status other than 0 or 2 shows label 18, then the coin icon frame 25,
                    // then the price from item column 5.
                    this.game.fonts[1].drawString(g, new StringBuffer(String.valueOf(this.game.strings[this.game.langIndex].getString(18))).append(" :").toString(),
                            highBar[7].x + 88, highBar[7].y - this.game.fonts[1].getHeight() / 2 +
                                    (this.background.getFrameHeight(0) / 2), Graphics.LEFT);
                    // The width is measured with a trailing space, so the coin icon starts one
                    // space after the colon.
                    int offset = this.game.fonts[1].stringWidth(new StringBuffer(String.valueOf(this.game.strings[this.game.langIndex].getString(18))).append(" : ").toString());

                    // Coin icon layout
                    this.itemSprites.getFrame(25).drawAt(g, offset + highBar[7].x + 88,
                            highBar[7].y - this.itemSprites.getFrame(25).height / 2 + (this.background.getFrameHeight(0) / 2), 0);
                    offset += this.itemSprites.getFrame(25).width;

                    // Price
                    this.game.fonts[1].drawString(g, new StringBuffer(" ").append(ItemTable.items[this.selectedItem][5]).toString(),
                            offset + highBar[7].x + 88, highBar[7].y - this.game.fonts[1].getHeight() / 2 +
                                    (this.background.getFrameHeight(0) / 2), Graphics.LEFT);

                    // The checkout prompt appears under the same condition handleInput checks
                    // before buying.
                    if (this.unlockState[this.selectedItem] == 1 && this.coins >= ItemTable.items[this.selectedItem][5]) {
                        this.itemSprites.getFrame(19).drawAt(g, 176, 204, 0);
                        Rect[] checkoutLeft = new Rect[1];
                        checkoutLeft[0] = new Rect();
                        this.itemSprites.getFrame(19).collectPoints(0, checkoutLeft, 1);
                        this.game.fonts[1].drawString(g, this.game.strings[this.game.langIndex].getString(22), checkoutLeft[0].x + 176,
                                checkoutLeft[0].y - this.game.fonts[1].getHeight() / 2 + 204, Graphics.HCENTER);
                    }
                }
                // The preview player is drawn at bottom anchor 0, lowered by half its frame
                // offset.
                this.playerView.player.drawAt(g, 88 + bottomBar[0].x, bottomBar[0].y + (this.background.getFrameHeight(0) / 2) +
                        this.playerView.player.getFrameOffsetY(0) / 2, 0);
                this.cursor.paint(g);
                break;
        }
    }

    /**
     * Handles at most one action per call, in this order of priority: previous, next, buy, leave.
     */
    public void handleInput() {
        // Prev item navigation
        if (this.game.hasKeyActionHeld(10)) {
            this.selectedItem--;
            if (this.selectedItem < 0) {
                this.selectedItem = ItemTable.items.length - 1;
            }
            // Steps the preview's itemIndex alongside selectedItem; both start at 0.
            this.playerView.previewItem(true);

            // Next item navigation
        } else if (this.game.hasKeyActionHeld(11)) {
            this.selectedItem++;
            if (this.selectedItem >= 7) {
                this.selectedItem = 0;
            }
            this.playerView.previewItem(false);

            // Check-out item unlock
        } else if (this.game.hasKeyActionHeld(14) || this.game.hasKeyActionHeld(20)) {
            if (this.unlockState[this.selectedItem] == 1 && this.coins >= ItemTable.items[this.selectedItem][5]) {
                // Coins are changed locally first, then handed to the game to store.
                this.coins -= ItemTable.items[this.selectedItem][5];
                this.game.setScore(this.coins);
                this.game.clearFlag(this.selectedItem);
                // Reloading makes the status line show whatever clearFlag stored for this item.
                this.loadUnlocks();
            }
        } else if (this.game.hasKeyActionHeld(12)) {
            // Leave the shop
            this.game.setScreen(7);
        }
    }

    // Loads the shop resources over several frames, counting down from 15
    public void runIntro() {
        // The first call moves introStep from 0 to 15. Later calls load the titles at 15, the item
        // sheet, background and cursor at 14 and the preview player at 13, then idle from 12 down
        // to 2. At 1 the loader is released and the shop is shown, and introStep stays at 1. That
        // makes 16 calls from the first entry to the shop state.
        switch (this.introStep) {
            case 0:
                this.introStep += 15;
                return;
            case 1:
                // Runs only after every load above has happened on earlier calls.
                ResourceLoader.release();
                this.state = stateShop;
                return;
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
                this.introStep--;
                return;
            case 13:
                // Placed at (0, 0) because paint positions the preview through drawAt; the records
                // must hold at least nine bytes.
                this.playerView = new PlayerController(this.game.loadRecords(0), 0);
                this.playerView.player.setX(0);
                this.playerView.player.setY(0);
                this.introStep--;
                return;
            case 14:
                this.itemSprites = ResourceLoader.openCache(2054);
                this.itemSprites.setFrames(ResourceLoader.loadFrameSet(2065));
                // Frame 0 of the item sheet is the background whose anchor points drive the layout
                // in paint.
                this.background = this.itemSprites.getFrame(0);
                this.cursor = new AnimatedSprite();
                this.cursor.setSheet(this.itemSprites);
                this.cursor.setAnimation(0);
                this.cursor.setX(88);
                this.cursor.setY(102);
                this.introStep--;
                return;
            case 15:
                this.titleSprites = ResourceLoader.openCache(2057);
                this.titleSprites.setFrames(ResourceLoader.loadFrameSet(2068));
                this.introStep--;
                return;
            default:
                return;
        }
    }

    public void onShow() {
    }

    @Override
    public boolean isFinished() {
        // True during loading, false once runIntro has switched to the shop.
        return this.state == stateLoad;
    }
}
