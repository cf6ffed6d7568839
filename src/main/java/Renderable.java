/*
 * Base type for drawable items that may also carry collision rectangles. Subclasses supply drawAt
 * and can override pointCount and collectPoints. The defaults report no rectangles, so such items
 * never collide. collidesWith gathers both items' rectangles into two shared static buffers,
 * shifts them by each item's offset and hands them to Rect.findFirstHit.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Renderable
{
    /**
     * Shared scratch buffers reused by every collidesWith call, so the rectangles from one test
     * are overwritten by the next.
     */
    static Rect[] pointsA;
    static Rect[] pointsB;
    
    protected Renderable() {
    }
    
    public void paint(final Graphics g) {
        this.drawAt(g, 0, 0, 0);
    }
    
    public abstract void drawAt(final Graphics g, final int x, final int y, final int transform);
    
    public abstract int count();
    
    public final int collectPoints(final int transform, final Rect[] destination) {
        return this.collectPoints(transform, destination, -1);
    }
    
    public int collectPoints(final int transform, final Rect[] destination, final int group) {
        return 0;
    }
    
    public int pointCount() {
        return 0;
    }
    
    /**
     * Strict comparisons mean touching edges do not count: (0,0,10,10) against (10,0,5,5) fails at
     * 10 > 10. Any non-positive width or height also gives false.
     */
    public static boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return x2 + w2 > x1 && y2 + h2 > y1 && x1 + w1 > x2 && y1 + h1 > y2 && w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0;
    }
    
    public boolean collidesWith(final int offAX, final int offAY, final int transformA, final int groupA, final Renderable other, final int offBX, final int offBY, final int transformB, final int groupB) {
        final int countA = this.pointCount();
        final int countB = other.pointCount();
        if (countA > 0 && countB > 0) {
            Renderable.pointsA = Rect.ensureArray(Renderable.pointsA, countA);
            // Rectangles come back in the item's own space, and the loop below adds the offset
            // afterwards.
            final int validA = this.collectPoints(transformA, Renderable.pointsA, groupA);
            for (int a = 0; a < validA; ++a) {
                final Rect rect = Renderable.pointsA[a];
                rect.x += offAX;
                rect.y += offAY;
            }
            Renderable.pointsB = Rect.ensureArray(Renderable.pointsB, countB);
            final int validB = other.collectPoints(transformB, Renderable.pointsB, groupB);
            for (int b = 0; b < validB; ++b) {
                final Rect rect2 = Renderable.pointsB[b];
                rect2.x += offBX;
                rect2.y += offBY;
            }
            return Rect.findFirstHit(validA, Renderable.pointsA, validB, Renderable.pointsB);
        }
        // Clears the recorded hit pair so callers do not read rectangles left from an earlier
        // test.
        Rect.hitFirst = null;
        Rect.hitSecond = null;
        return false;
    }
}
