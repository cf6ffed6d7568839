/*
 * Holds a box or circle for collision tests and simple drawing. Shape 3 means an axis-aligned box;
 * any other shape is a circle whose diameter is width, and shape 4 is drawn as an ellipse.
 * intersects chooses box-box, circle-box or circle-circle math from the two shapes, and
 * findFirstHit runs it over two arrays and reports the first pair through shared static fields.
 * collectPoints and ensureArray let callers copy a box into a reused output array.
 */
import javax.microedition.lcdui.Graphics;

public class Rect extends Renderable {
    public int x;
    public int y;
    public int width;
    public int height;
    public int shape = 3;
    public int group;
    public boolean filled;
    public boolean colored;
    public int color;
    public static final Rect EMPTY = new Rect();
    /**
     * Set by findFirstHit to the first colliding pair, or both null; each call overwrites them.
     */
    public static Rect hitFirst;
    public static Rect hitSecond;

    /**
     * Copies geometry, group and shape only; the fill and colour settings in dest stay as they
     * were.
     */
    public void copyTo(Rect dest) {
        dest.x = this.x;
        dest.y = this.y;
        dest.width = this.width;
        dest.height = this.height;
        dest.group = this.group;
        dest.shape = this.shape;
    }

    public boolean intersects(Rect other) {
        if (this.shape == 3) {
            if (other.shape == 3) {
                // The box test is strict: edges that only touch do not overlap, e.g. x 0 width 10
                // against x 10 gives 10 <= 10 and false. Boxes with zero or negative size never
                // overlap.
                if (other.width + other.x <= this.x || other.height + other.y <= this.y || this.x + this.width <= other.x || this.y + this.height <= other.y || other.width <= 0 || other.height <= 0 || this.width <= 0 || this.height <= 0) {
                    return false;
                }
                return true;
            }
            // A circle uses width alone, e.g. width 7 gives radius 3 centred at x + 3, y + 3;
            // height is ignored.
            int rr = other.width >> 1;
            return circleOverlapsRect(other.x + rr, other.y + rr, rr, this);
        } else if (other.shape == 3) {
            int rr2 = this.width >> 1;
            return circleOverlapsRect(this.x + rr2, this.y + rr2, rr2, other);
        } else {
            int r1 = this.width >> 1;
            int cx1 = this.x + r1;
            int cy1 = this.y + r1;
            int r2 = other.width >> 1;
            return circlesOverlap(cx1, cy1, r1, other.x + r2, other.y + r2, r2);
        }
    }

    public String toString() {
        return new StringBuffer("x,y:").append(this.x).append(",").append(this.y).append(", WxH:").append(this.width).append(",").append(this.height).toString();
    }

    public void drawAt(Graphics g, int x, int y, int anchor) {
        this.x += x;
        this.y += y;
        paint(g);
        this.x -= x;
        this.y -= y;
    }

    /**
     * Outlines use width - 1 and height - 1 because MIDP outline calls cover one pixel more than
     * the given size, so outline and fill span the same area.
     */
    public void paint(Graphics g) {
        if (this.width > 0 && this.height > 0) {
            int restoreColor = 0;
            if (this.colored) {
                restoreColor = g.getColor();
                g.setColor(this.color);
            }
            if (this.shape == 4) {
                if (this.filled) {
                    g.fillArc(this.x, this.y, this.width - 1, this.height - 1, 0, 360);
                } else {
                    g.drawArc(this.x, this.y, this.width - 1, this.height - 1, 0, 360);
                }
            } else if (this.filled) {
                g.fillRect(this.x, this.y, this.width, this.height);
            } else {
                g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
            }
            if (this.colored) {
                g.setColor(restoreColor);
            }
        }
    }

    public int getWidth(int index) {
        return this.width;
    }

    public int getHeight(int index) {
        return this.height;
    }

    public int count() {
        return this.shape;
    }

    public static boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2) {
        int xx = x1 - x2;
        int yy = y1 - y2;
        int d = (xx * xx) + (yy * yy);
        int s = r1 + r2;
        // Touching circles count: centres (0,0) and (5,0) with radii 3 and 2 give 25 <= 25.
        if (d <= s * s) {
            return true;
        }
        return false;
    }

    public static boolean circleOverlapsRect(int cx, int cy, int r, Rect re) {
        int rw = re.width >> 1;
        int rh = re.height >> 1;
        // Per-axis distance from the circle centre to the box centre.
        int xx = Math.abs((cx - re.x) - rw);
        int yy = Math.abs((cy - re.y) - rh);
        if (xx > rw + r || yy > rh + r) {
            return false;
        }
        // A centre inside the box's horizontal or vertical band, already within the expanded
        // bounds, overlaps; only the corner regions need the distance check.
        if (xx <= rw || yy <= rh) {
            return true;
        }
        int xx2 = xx - rw;
        int yy2 = yy - rh;
        // Corner case: box 0,0,10,10 and a circle at 13,13 with radius 4 give xx = yy = 8, so 3*3
        // + 3*3 = 18 > 16 and no overlap.
        if ((xx2 * xx2) + (yy2 * yy2) <= r * r) {
            return true;
        }
        return false;
    }

    /**
     * Tests each entry of rects1 against rects2 in order, using the given counts rather than the
     * array lengths. On a hit both counts are zeroed, so the inner loop ends after m++ and the
     * outer loop ends once count1 drops to -1, keeping the first pair found.
     */
    public static boolean findFirstHit(int count1, Rect[] rects1, int count2, Rect[] rects2) {
        boolean flag = false;
        int n = 0;
        while (count1 > 0) {
            int m = 0;
            while (m < count2) {
                Rect rect1 = rects1[n];
                Rect rect2 = rects2[m];
                if (rect1.intersects(rect2)) {
                    hitFirst = rect1;
                    hitSecond = rect2;
                    flag = true;
                    count1 = 0;
                    count2 = 0;
                }
                m++;
            }
            count1--;
            n++;
        }
        if (!flag) {
            hitFirst = null;
            hitSecond = null;
        }
        return flag;
    }

    /**
     * Existing contents are not copied: a short array is replaced, e.g. length 3 with minCount 6
     * gives six fresh Rects, and null with minCount 2 gives four.
     */
    public static Rect[] ensureArray(Rect[] array, int minCount) {
        if (array != null && array.length >= minCount) {
            return array;
        }
        Rect[] newArray = new Rect[Math.max(4, minCount)];
        for (int i = 0; i < newArray.length; i++) {
            newArray[i] = new Rect();
        }
        return newArray;
    }

    public int pointCount() {
        return this.width > 0 && this.height > 0 ? 1 : 0;
    }

    /**
     * index is ignored, and a negative filterGroup accepts any group. The return is 1 for a
     * matching non-empty box even when out is empty and nothing is copied.
     */
    public int collectPoints(int index, Rect[] out, int filterGroup) {
        boolean hit = true;
        if (this.width <= 0 || this.height <= 0 || (filterGroup >= 0 && filterGroup != this.group)) {
            hit = false;
        }
        if (hit && out.length >= 1) {
            copyTo(out[0]);
        }
        return hit ? 1 : 0;
    }
}
