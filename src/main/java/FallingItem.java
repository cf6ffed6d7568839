/*
 * Models one item that drops from a start point, lands on a per-column floor height, lingers and
 * then disappears. The constructor builds a body sprite and a trail sprite on one sheet. configure
 * picks a random speed and drift direction and reads points, type and body animation from the
 * table for the item's category. update runs a state chain once per frame: state 2 rides the trail
 * sprite's animation, state 1 keeps following it until the body passes the floor, state 0 counts
 * down while pinned to the floor, and state 3 stops painting. A state changed in one block is
 * handled by the next block in the same call.
 */
import javax.microedition.lcdui.Graphics;

public class FallingItem {
    /**
     * Each row holds points, a column not read in this class, type and body animation. Categories
     * 0 and 1 have one row, so variant must be 0 for them, while category 2 accepts variants 0 to
     * 2.
     */
    public static final int[][] typeATable = new int[][]{new int[]{1, 0, 0, 0}};
    public static final int[][] typeBTable = new int[][]{new int[]{20, 1, 1, 1}};
    public static final int[][] typeCTable = new int[][]{new int[]{10000, 2, 2, 2}, new int[]{10000, 2, 3, 3}, new int[]{10000, 2, 4, 4}};
    /**
     * Divisor for drift in update: a larger entry gives slower sideways movement.
     */
    public static final int[] speedTable = new int[]{9000, 8500, 8000, 7500};
    public int variant;
    public int state;
    public int speed;
    public int type;
    public int direction;
    public int count;
    public int category;
    public int[] floor;
    public int points;
    public AnimatedSprite body;
    public AnimatedSprite trail;
    XorShiftRandom rng;

    public FallingItem(SpriteSet set, int category, int variant, int x, int y) {
        this.rng = new XorShiftRandom();
        this.variant = variant;
        this.category = category;
        this.body = new AnimatedSprite();
        this.body.setSheet(set);
        this.trail = new AnimatedSprite();
        this.trail.setSheet(set);
        configure(x, y);
    }

    public void configure(int x, int y) {
        this.body.setX(x);
        this.body.setY(y);
        // The result indexes the four speedTable entries, so it must fall in 0..3.
        int speedIdx = this.rng.nextInt(4);
        this.state = 2;
        this.trail.setAnimation(this.variant + 5);
        this.speed = speedTable[speedIdx];
        // 0 gives no drift, 1 drifts left and 2 drifts right, as moveSideways reads it.
        this.direction = this.rng.nextInt(3);
        // Ground timer in frame-skip units that state 0 counts down; the body animates once it
        // drops below 5000.
        this.count = 10000;
        switch (this.category) {
            case 0:
                this.body.setAnimation(typeATable[this.variant][3]);
                this.type = typeATable[this.variant][2];
                this.points = typeATable[this.variant][0];
                return;
            case 1:
                this.body.setAnimation(typeBTable[this.variant][3]);
                this.type = typeBTable[this.variant][2];
                this.points = typeBTable[this.variant][0];
                return;
            case 2:
                this.body.setAnimation(typeCTable[this.variant][3]);
                this.type = typeCTable[this.variant][2];
                this.points = typeCTable[this.variant][0];
                return;
            // An unknown category keeps the previous animation, type and points.
            default:
                return;
        }
    }

    public void update(int frameSkip, int[] floorHeights) {
        // The floor array is indexed by the body's x, so it needs an entry for every x the item
        // can reach.
        this.floor = floorHeights;
        // Example: speed 9000 and frameSkip 50 give 176 / 9000 * 50, about 0.98 pixels of drift.
        double wspd = 176.0 / this.speed * frameSkip;
        if (this.state == 2) {
            // While the trail's advance returns true, the body follows the trail's vertical step.
            // Otherwise the trail switches to the animation four ids later and the body is lifted
            // by the trail's first frame height.
            if (this.trail.advance(frameSkip)) {
                this.body.setY(this.body.getY() + (this.trail.getY() - this.trail.getPrevY()));
            } else {
                this.state = 1;
                this.trail.setAnimation(this.trail.getAnimation() + 4);
                this.body.setY(this.body.getY() - this.trail.getFrameHeight(0));
            }
            moveSideways(wspd);
        }
        if (this.state == 1) {
            this.trail.advance(frameSkip);
            this.body.setY(this.body.getY() + (this.trail.getY() - this.trail.getPrevY()));
            moveSideways(wspd);
            // Landing needs y strictly greater than the floor value at the body's column; equal
            // values keep it in state 1.
            if (this.body.getY() > this.floor[this.body.getX()]) {
                this.state = 0;
            }
        }
        if (this.state == 0) {
            // The count can go negative, e.g. 30 - 50 = -20, and any value at or below zero moves
            // to state 3, which paint skips.
            this.count = this.count > 0 ? this.count - frameSkip : 0;
            this.state = this.count > 0 ? 0 : 3;
            if (this.count < 5000) {
                this.body.advance(frameSkip);
            }
            this.body.setY(this.floor[this.body.getX()]);
        }
    }

    public void moveSideways(double wspd) {
        if (this.state != 0) {
            switch (this.direction) {
                case 1:
                    if (((int) (this.body.getX() - wspd)) >= 0) {
                        this.body.setX((int) (this.body.getX() - wspd));
                        return;
                    }
                    return;
                case 2:
                    if (((int) (this.body.getX() + wspd)) < 176) {
                        this.body.setX((int) (this.body.getX() + wspd));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public void paint(Graphics g) {
        if (this.state != 3) {
            this.body.paint(g);
        }
    }
}
