/*
 * Describes one frame of a SpriteSet by its index and an anchor-relative box, and answers offset
 * queries under a flip mask in which bit 2 mirrors horizontally and bit 1 vertically. Drawing and
 * point collection are passed to the owning sheet with the stored index.
 */
import javax.microedition.lcdui.Graphics;

public class SceneFrame extends Renderable {

    private final SpriteSet sheet;
    private final short index;
    public final short offsetX;
    public final short offsetY;
    public final short width;
    public final short height;

    /**
     * The four data values are narrowed to short, so values outside -32768..32767 wrap.
     */
    SceneFrame(SpriteSet sheet, int index, int[] data) {
        this.sheet = sheet;
        this.index = (short) index;
        offsetX = (short) data[0];
        offsetY = (short) data[1];
        width = (short) data[2];
        height = (short) data[3];
    }

    public int getOffsetX(int flip) {
        // Mirroring moves the box to the other side of the anchor: offsetX 2 with width 20 becomes
        // -22, so the box spans -22..-2 instead of 2..22.
        return (flip & 2) == 0 ? offsetX : -(offsetX + width);
    }

    public int getOffsetY(int flip) {
        return (flip & 1) == 0 ? offsetY : -(offsetY + height);
    }

    // the anchor's offset inside the frame
    public int getFrameOffsetX(int flip) {
        return -getOffsetX(flip);
    }

    public int getFrameOffsetY(int flip) {
        return -getOffsetY(flip);
    }

    public int getFrameWidth(int flip) {
        return width;
    }

    public int getFrameHeight(int flip) {
        return height;
    }

    public void drawAt(Graphics g, int x, int y, int flip) {
        sheet.drawFrame(g, index, x, y, flip);
    }

    public int getIndex() {
        // A negative index is reported by its absolute value, and pointCount treats it as having
        // no pieces.
        return index < 0 ? -index : index;
    }

    public int collectPoints(int transform, Rect[] out, int group) {
        return sheet.collectPoints(index, transform, out, group);
    }

    public int pointCount() {
        return index < 0 ? 0 : sheet.getPieceCount(index);
    }

    public int count() {
        return 1;
    }
}
