/*
 * Describes one sprite piece cut from a shared atlas image: where it sits relative to its anchor,
 * which region of the image it copies, and a trimmed box used as its single collision rectangle.
 * setFromShorts fills the geometry, loadImages attaches one image to a whole array of frames, and
 * drawAt then copies the region with Graphics.drawRegion. Transform values follow the MIDP Sprite
 * constants: bit 0x2 mirrors along x, 0x1 along y, and 0x4 swaps the axes. Static helpers apply
 * the same flips to raw int or byte pixel buffers.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame
extends Renderable
{
    /**
     * Top-left of the drawn frame relative to the point passed to drawAt; frameWidth and
     * frameHeight give the drawn size.
     */
    public short srcX;
    public short srcY;
    public short frameWidth;
    public short frameHeight;
    /**
     * Offset of the trimmed collision box from srcX/srcY, with its size in trimWidth/trimHeight. A
     * box with either size at zero or below yields no collision rectangle.
     */
    public short offsetX;
    public short offsetY;
    public short trimWidth;
    public short trimHeight;
    /**
     * Nonzero exactly when the top bit of the packed width was set; it selects collision shape 4
     * instead of 3.
     */
    public byte round;
    /**
     * Top-left of the source region inside atlasImage.
     */
    short regionX;
    short regionY;
    private static int magicKey;
    Image atlasImage;
    
    /**
     * Copies the geometry and the round flag only; regionX, regionY and atlasImage of dest keep
     * their values.
     */
    void copyTo(final SpriteFrame dest) {
        dest.srcX = this.srcX;
        dest.srcY = this.srcY;
        dest.frameWidth = this.frameWidth;
        dest.frameHeight = this.frameHeight;
        dest.offsetX = this.offsetX;
        dest.offsetY = this.offsetY;
        dest.trimWidth = this.trimWidth;
        dest.trimHeight = this.trimHeight;
        dest.round = this.round;
    }
    
    /**
     * Left edge after an optional x mirror. With srcX 3 and width 10 the frame covers 3..13;
     * mirrored it covers -13..-3, so -13 is returned.
     */
    public int getFlippedX(final int transform) {
        return ((transform & 0x2) == 0x0) ? this.srcX : (-(this.srcX + this.frameWidth));
    }
    
    public int getFlippedY(final int transform) {
        return ((transform & 0x1) == 0x0) ? this.srcY : (-(this.srcY + this.frameHeight));
    }
    
    /**
     * The argument is ignored, and the single frame's size is returned.
     */
    public int getFrameWidth(final int n) {
        return this.frameWidth;
    }
    
    public int getFrameHeight(final int n) {
        return this.frameHeight;
    }
    
    /**
     * Fills point with the trimmed box under transform, then shifts it by offX/offY. Mirroring
     * negates the far edge as in getFlippedX: srcX 2, offsetX 1 and trimWidth 6 under transform 2
     * give x = -9, the mirror of 3..9. The rect is always written; the result only says whether
     * the box is non-empty.
     */
    public boolean computeBounds(final Rect point, final int offX, final int offY, final int transform) {
        if (transform == 0) {
            point.x = this.srcX + this.offsetX;
            point.y = this.srcY + this.offsetY;
            point.width = this.trimWidth;
            point.height = this.trimHeight;
        }
        else if ((transform & 0x4) == 0x0) {
            point.x = (((transform & 0x2) == 0x0) ? (this.srcX + this.offsetX) : (-(this.srcX + this.offsetX + this.trimWidth)));
            point.y = (((transform & 0x1) == 0x0) ? (this.srcY + this.offsetY) : (-(this.srcY + this.offsetY + this.trimHeight)));
            point.width = this.trimWidth;
            point.height = this.trimHeight;
        }
        else {
            // bit 2 swaps the axes
            point.x = (((transform & 0x1) == 0x0) ? (this.srcY + this.offsetY) : (-(this.srcY + this.offsetY + this.trimHeight)));
            point.y = (((transform & 0x2) == 0x0) ? (this.srcX + this.offsetX) : (-(this.srcX + this.offsetX + this.trimWidth)));
            point.width = this.trimHeight;
            point.height = this.trimWidth;
        }
        point.group = -1;
        // Shape is 4 when the round flag is set, else 3.
        point.shape = ((this.round == 0) ? 3 : 4);
        point.x += offX;
        point.y += offY;
        return this.trimWidth > 0 && this.trimHeight > 0;
    }
    
    @Override
    public int collectPoints(final int transform, final Rect[] destination, final int index) {
        // The group argument is ignored. The count is 1 whenever the trim box is non-empty, even
        // if destination has no slot, and destination[0] must already hold a Rect.
        int validCount = (this.trimWidth > 0 && this.trimHeight > 0) ? 1 : 0;
        if (validCount == 1 && destination.length >= 1) {
            this.computeBounds(destination[0], 0, 0, transform);
        }
        return validCount;
    }
    
    @Override
    public int pointCount() {
        return (this.trimWidth > 0 && this.trimHeight > 0) ? 1 : 0;
    }
    
    @Override
    public int count() {
        return 0;
    }
    
    // transform 3 reverses the whole buffer; otherwise bit 1 mirrors each row and bit 0 mirrors each column
    static void applyTransform(final int[] pixels, final int width, final int height, final int transform) {
        // Reversing the whole row-major buffer equals mirroring both rows and columns, so 3 needs
        // no separate flips.
        if (transform == 3) {
            reverse(pixels, width, height);
        }
        else {
            if ((transform & 0x2) != 0x0) {
                flipHorizontal(pixels, width, height);
            }
            if ((transform & 0x1) != 0x0) {
                flipVertical(pixels, width, height);
            }
        }
    }
    
    /**
     * Swaps ends moving inward; width and height are not used. For a length of 6 it swaps 0-5, 1-4
     * and 2-3.
     */
    static void reverse(final int[] pixels, final int width, final int height) {
        int last = pixels.length - 1;
        int n3 = 0;
        while (n3 < last) {
            final int n4 = pixels[n3];
            pixels[n3] = pixels[last];
            pixels[last] = n4;
            ++n3;
            --last;
        }
    }
    
    /**
     * Mirrors each row in place, so the buffer must hold at least width*height entries. With width
     * 5 each row swaps columns 0-4 and 1-3 and leaves column 2 alone.
     */
    static void flipHorizontal(final int[] pixels, final int width, final int height) {
        int p0 = 0;
        int rowStart = 0;
        while (rowStart < height) {
            int start = p0;
            int end = p0 + width - 1;
            int n3 = width >>> 1;
            while (n3-- != 0) {
                final int n4 = pixels[start];
                pixels[start] = pixels[end];
                pixels[end] = n4;
                ++start;
                --end;
            }
            p0 += width;
            ++rowStart;
        }
    }
    
    /**
     * Mirrors each column by swapping cells one row-stride apart, from the column's top and from
     * the same column in the last row at column + width*(height-1). With an odd height the middle
     * row stays put.
     */
    static void flipVertical(final int[] pixels, final int width, final int height) {
        int column = 0;
        while (column < width) {
            int start = column;
            int end = start + width * (height - 1);
            int n3 = height >>> 1;
            while (n3-- != 0) {
                final int n4 = pixels[start];
                pixels[start] = pixels[end];
                pixels[end] = n4;
                start += width;
                end -= width;
            }
            ++column;
        }
    }
    
    /**
     * Byte-buffer counterpart of the int version, with the same transform rules.
     */
    static void applyTransform(final byte[] pixels, final int width, final int height, final int transform) {
        if (transform == 3) {
            flipRows(pixels, width, height);
        }
        else {
            if ((transform & 0x2) != 0x0) {
                flipColumns(pixels, width, height);
            }
            if ((transform & 0x1) != 0x0) {
                flipVertical(pixels, width, height);
            }
        }
    }
    
    /**
     * Reverses the whole buffer end to end, like reverse does for int buffers.
     */
    static void flipRows(final byte[] pixels, final int width, final int height) {
        int rowCursor = pixels.length - 1;
        int rowEnd = 0;
        while (rowEnd < rowCursor) {
            final byte b = pixels[rowEnd];
            pixels[rowEnd] = pixels[rowCursor];
            pixels[rowCursor] = b;
            ++rowEnd;
            --rowCursor;
        }
    }
    
    /**
     * Mirrors each row, like flipHorizontal does for int buffers.
     */
    static void flipColumns(final byte[] pixels, final int width, final int height) {
        int rowStart = 0;
        int row = 0;
        while (row < height) {
            int start = rowStart;
            int end = rowStart + width - 1;
            int cols = width >>> 1;
            while (cols-- != 0) {
                final byte b = pixels[start];
                pixels[start] = pixels[end];
                pixels[end] = b;
                ++start;
                --end;
            }
            rowStart += width;
            ++row;
        }
    }
    
    /**
     * Same column swap as the int flipVertical.
     */
    static void flipVertical(final byte[] pixels, final int width, final int height) {
        int column = 0;
        while (column < width) {
            int start = column;
            int end = start + width * (height - 1);
            int n3 = height >>> 1;
            while (n3-- != 0) {
                final byte b = pixels[start];
                pixels[start] = pixels[end];
                pixels[end] = b;
                start += width;
                end -= width;
            }
            ++column;
        }
    }
    
    @Override
    public void drawAt(final Graphics g, final int x, final int y, final int transform) {
        // Same left and top as getFlippedX and getFlippedY, shifted by the draw point.
        final int left = x + (((transform & 0x2) == 0x0) ? this.srcX : (-(this.srcX + this.frameWidth)));
        final int top = y + (((transform & 0x1) == 0x0) ? this.srcY : (-(this.srcY + this.frameHeight)));
        final short frameWidth = this.frameWidth;
        final short frameHeight = this.frameHeight;
        final short regionX = this.regionX;
        final short regionY = this.regionY;
        // Frames without a positive size draw nothing.
        if (frameWidth > 0 && frameHeight > 0) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so left/top is the region's top-left
            // corner on screen.
            g.drawRegion(this.atlasImage, regionX, regionY, frameWidth, frameHeight, transform, left, top, 20);
        }
    }
    
    /**
     * Loads one image and shares that single instance among every frame in the array.
     */
    static void loadImages(final SpriteFrame[] frames, final int bank, final byte[] data, final DataInputStream in) {
        final Image image = ResourceLoader.loadImage(bank, data);
        for (int i = 0; i < frames.length; ++i) {
            frames[i].atlasImage = image;
        }
    }
    
    /**
     * Expects at least ten values in this order. values[8] is sign-extended before the shift, so
     * (short)0x8006 gives trimWidth 6 and round (byte)0x1FFFF = -1. round is nonzero exactly when
     * that top bit is set.
     */
    void setFromShorts(final short[] values) {
        this.srcX = values[0];
        this.srcY = values[1];
        this.regionX = values[2];
        this.regionY = values[3];
        this.frameWidth = values[4];
        this.frameHeight = values[5];
        this.offsetX = values[6];
        this.offsetY = values[7];
        // the top bit of values[8] marks a round piece
        this.trimWidth = (short)(values[8] & 0x7FFF);
        this.trimHeight = values[9];
        this.round = (byte)(values[8] >>> 15);
    }
    
    /**
     * Requests garbage collection through ResourceLoader before wrapping this frame in a
     * FallingSprite.
     */
    public SpriteFrame createVariant() {
        ResourceLoader.collectGarbage();
        return new FallingSprite(this);
    }
    
    public boolean isComposite() {
        return false;
    }
    
    public void onFlip(final int n) {
    }
    
    /**
     * Only the first element is checked. If it is not composite, every element is replaced by its
     * variant, and an empty array is left as it is.
     */
    public static void refreshAll(final SpriteFrame[] array) {
        if (array.length > 0 && !array[0].isComposite()) {
            for (int i = 0; i < array.length; ++i) {
                array[i] = array[i].createVariant();
            }
        }
    }
    
    static {
        SpriteFrame.magicKey = 55524;
    }
    
    SpriteFrame() {
    }
}
