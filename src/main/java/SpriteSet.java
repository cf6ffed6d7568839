/*
 * Holds one sprite resource, decoded from a binary stream by load, and answers geometry and
 * drawing queries on it. Parts are supplied later through setFrames. A frame is a list of parts
 * with offsets and flip bits, plus a list of tagged rectangles called pieces, and an animation is
 * a list of frames with offsets. Most tables pack several fields into one int: a start index in
 * the high 16 bits with a count below, or an index in bits 22 to 31 with signed 10-bit x and y
 * below it. getFrame and getAnimationBox cache one SceneFrame per index, built from bounds written
 * into a shared static scratch array.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SpriteSet {
    int resourceId;
    /**
     * One entry per part of every frame: part index in bits 22 to 31, signed x in bits 12 to 21,
     * signed y in bits 2 to 11, flip bits in bits 0 and 1.
     */
    int[] partTransforms;
    /**
     * One entry per animation step, with the same index, x and y layout as partTransforms; the
     * index selects a frame.
     */
    int[] frameData;
    /**
     * Per animation: start in frameData in bits 16 to 31, entry count in bits 0 to 9, and a 6-bit
     * value in bits 10 to 15.
     */
    int[] animations;
    int[] partSlots;
    /**
     * Low byte of each value read together with frameData.
     */
    byte[] frameTimings;
    SpriteFrame[] parts;
    private SceneFrame[] cachedFrames;
    private SceneFrame[] animationBoxes;
    /**
     * Bounds output (x, y, width, height) shared by getFrame and getAnimationBox, and handed to
     * each new SceneFrame.
     */
    private static int[] scratch;
    char[] durations;
    /**
     * Per piece: height from bit 6 up, a shape flag in bit 5, and the group in bits 0 to 4.
     */
    char[] pieceFlags;
    /**
     * Index of each frame's first piece in pieceData and pieceFlags.
     */
    char[] frameFirst;
    /**
     * Per frame: first part in bits 16 to 31, piece count in bits 8 to 15, part count in bits 0 to
     * 7.
     */
    int[] frameInfo;
    /**
     * Per piece: signed x in bits 21 to 31, signed y in bits 10 to 20, width in bits 0 to 9.
     */
    int[] pieceData;
    /**
     * Set only during load, so that the static read helpers can reach the stream.
     */
    private static DataInputStream reader;

    SpriteSet() {
    }

    SceneFrame getAnimationBox(final int animation) {
        if (this.animationBoxes == null) {
            this.animationBoxes = new SceneFrame[this.getSlotCount()];
        }
        SceneFrame sceneFrame = this.animationBoxes[animation];
        if (sceneFrame == null) {
            // The bounds used here are for transform 0, the untransformed layout.
            this.getFrameBounds(animation, 0, SpriteSet.scratch);
            sceneFrame = new SceneFrame(this, -animation, SpriteSet.scratch);
            this.animationBoxes[animation] = sceneFrame;
        }
        return sceneFrame;
    }

    /**
     * Builds and caches one SceneFrame per frame index the first time it is asked for, using the
     * frame's untransformed part bounds. The cache is sized from frameInfo, so load must have run
     * first.
     */
    public SceneFrame getFrame(final int frame) {
        if (this.cachedFrames == null) {
            this.cachedFrames = new SceneFrame[this.getFrameTotal()];
        }
        SceneFrame sceneFrame = this.cachedFrames[frame];
        if (sceneFrame == null) {
            this.getPartBounds(frame, 0, SpriteSet.scratch);
            sceneFrame = new SceneFrame(this, frame, SpriteSet.scratch);
            this.cachedFrames[frame] = sceneFrame;
        }
        return sceneFrame;
    }

    /**
     * Merges the boxes of every frame in animation n under transform n2 into array as x, y, width,
     * height. Each entry's frame box comes from getFrame. The entry's own offset is transformed as
     * a zero-size point, so only its sign and axes change.
     */
    public void getFrameBounds(final int n, final int n2, final int[] array) {
        final int entryCount = this.getEntryCount(n);
        int n3 = Integer.MAX_VALUE;
        int n4 = Integer.MAX_VALUE;
        int n5 = Integer.MIN_VALUE;
        int n6 = Integer.MIN_VALUE;
        final int n7 = this.animations[n] >>> 16;
        for (int i = 0; i < entryCount; ++i) {
            final int n8 = this.frameData[n7 + i];
            // Arithmetic shifts sign-extend the packed fields: <<10>>22 reads bits 12 to 21 and
            // <<20>>22 reads bits 2 to 11 as signed 10-bit values, so a field of 1023 reads as -1.
            final int n9 = n8 >> 22;
            final int n10 = n8 << 10 >> 22;
            final int n11 = n8 << 20 >> 22;
            final SceneFrame frame = this.getFrame(n9);
            final int n12 = frame.getOffsetX(n2) + 0;
            final int n13 = frame.getOffsetY(n2) + 0;
            int n14;
            int n15;
            if (n2 != 0) {
                n14 = n12 + transformX(n10, n11, 0, 0, n2);
                n15 = n13 + transformY(n10, n11, 0, 0, n2);
            }
            else {
                n14 = n12 + n10;
                n15 = n13 + n11;
            }
            n3 = Math.min(n3, n14);
            n4 = Math.min(n4, n15);
            n5 = Math.max(n5, n14 + frame.getFrameWidth(n2));
            n6 = Math.max(n6, n15 + frame.getFrameHeight(n2));
        }
        // The results are written only after the loop, because getFrame inside the loop may reuse
        // the static scratch array that getAnimationBox passes in as array.
        array[0] = n3;
        array[1] = n4;
        // With no entries, the min and max keep their starting values, so width and height become
        // 0 while x and y stay at Integer.MAX_VALUE.
        array[2] = ((n3 == Integer.MAX_VALUE && n5 == Integer.MIN_VALUE) ? 0 : (n5 - n3));
        array[3] = ((n4 == Integer.MAX_VALUE && n6 == Integer.MIN_VALUE) ? 0 : (n6 - n4));
    }

    /**
     * Bounds of frame n's parts. Each part's own flip bits are XORed with n2, so a part that is
     * already mirrored and is mirrored again by n2 ends up unmirrored.
     */
    public void getPartBounds(final int n, final int n2, final int[] array) {
        final int n3 = this.frameInfo[n];
        final int n4 = n3 >>> 16;
        final int n5 = n4 + (n3 & 0xFF);
        int n6 = Integer.MAX_VALUE;
        int n7 = Integer.MAX_VALUE;
        int n8 = Integer.MIN_VALUE;
        int n9 = Integer.MIN_VALUE;
        for (int i = n4; i < n5; ) {
            final int n10 = this.partTransforms[i++];
            final int n11 = (n10 & 0x3) ^ n2;
            final SpriteFrame spriteFrame = this.parts[n10 >>> 22];
            int n12 = spriteFrame.srcX + (n10 << 10 >> 22);
            int n13 = spriteFrame.srcY + (n10 << 20 >> 22);
            // Flag 2 mirrors horizontally, mapping the span from x to x+w onto -(x+w) to -x.
            // Example: x 3 with width 10 gives x -13.
            if ((n11 & 0x2) != 0x0) {
                n12 = -(n12 + spriteFrame.frameWidth);
            }
            if ((n11 & 0x1) != 0x0) {
                n13 = -(n13 + spriteFrame.frameHeight);
            }
            n6 = Math.min(n6, n12);
            n7 = Math.min(n7, n13);
            n8 = Math.max(n8, n12 + spriteFrame.frameWidth);
            n9 = Math.max(n9, n13 + spriteFrame.frameHeight);
        }
        array[0] = n6;
        array[1] = n7;
        array[2] = ((n6 == Integer.MAX_VALUE && n8 == Integer.MIN_VALUE) ? 0 : (n8 - n6));
        array[3] = ((n7 == Integer.MAX_VALUE && n9 == Integer.MIN_VALUE) ? 0 : (n9 - n7));
    }

    /**
     * Copies frame n's pieces into Rect objects the caller has already created, keeping only
     * pieces of group n3 unless n3 is negative. Copying stops when array is full; it returns the
     * number filled, and later pieces are dropped.
     */
    public int collectPoints(final int n, final int n2, final Rect[] array, final int n3) {
        final int n4 = this.frameFirst[n];
        final int n5 = n4 + ((this.frameInfo[n] >> 8) & 0xFF);
        int n6 = 0;
        for (int i = n4; i < n5 && n6 < array.length; ++i) {
            final int n7 = this.pieceData[i];
            int n8 = n7 >> 21;
            int n9 = n7 << 11 >> 21;
            int n10 = n7 & 0x3FF;
            int n11 = this.pieceFlags[i] >> 6;
            final int n12 = this.pieceFlags[i] & 0x1F;
            final boolean b = (this.pieceFlags[i] & ' ') != 0x0;
            if (n3 >= 0 && n12 != n3) {
                continue;
            }
            final Rect rect = array[n6];
            // Flag 4 swaps the axes, so the position goes through transformX and transformY;
            // otherwise only the mirror flags 2 and 1 apply.
            if (n2 != 0) {
                if ((n2 & 0x4) != 0x0) {
                    rect.x = transformX(n8, n9, n10, n11, n2);
                    rect.y = transformY(n8, n9, n10, n11, n2);
                    // a rotated piece swaps its width and height
                    final int n13 = n10;
                    n10 = n11;
                    n11 = n13;
                }
                else {
                    rect.x = (((n2 & 0x2) == 0x0) ? n8 : (-(n8 + n10)));
                    rect.y = (((n2 & 0x1) == 0x0) ? n9 : (-(n9 + n11)));
                }
            }
            else {
                rect.x = n8;
                rect.y = n9;
            }
            rect.width = n10;
            rect.height = n11;
            rect.group = n12;
            // Flag bit 5 of the piece selects shape 4, otherwise shape 3.
            rect.shape = (b ? 4 : 3);
            ++n6;
        }
        return n6;
    }

    public int getPieceCount(final int frame) {
        return (this.frameInfo[frame] >> 8) & 0xFF;
    }

    public int getSlotCount() {
        return this.animations.length;
    }

    public int getFrameTotal() {
        return this.frameInfo.length;
    }

    public int getEntryCount(final int animation) {
        return this.animations[animation] & 0x3FF;
    }

    /**
     * Draws frame n's parts at n2,n3, with each part's flips XORed with n4. A SpriteFrame is
     * shared by every frame that uses it, so its srcX and srcY are shifted by the part offset only
     * for this draw and restored right after. Without the restore, offsets would pile up across
     * draws.
     */
    public void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = this.frameInfo[n];
        final int n6 = n5 >>> 16;
        final int n7 = n6 + (n5 & 0xFF);
        for (int i = n6; i < n7; ) {
            final int n8 = this.partTransforms[i++];
            final int n9 = n8 << 10 >> 22;
            final int n10 = n8 << 20 >> 22;
            final SpriteFrame spriteFrame = this.parts[n8 >>> 22];
            spriteFrame.srcX += n9;
            spriteFrame.srcY += n10;
            spriteFrame.drawAt(graphics, n2, n3, (n8 & 0x3) ^ n4);
            spriteFrame.srcX -= n9;
            spriteFrame.srcY -= n10;
        }
    }

    /**
     * Parts arrive separately from load; getPartBounds, drawFrame and therefore getFrame all read
     * them.
     */
    public void setFrames(final SpriteFrame[] parts) {
        this.parts = parts;
    }

    /**
     * Reads sections in a fixed order: one skipped byte, animation counts and 6-bit values,
     * animation entries, per-frame part counts, flip bits, part fields, piece counts, five piece
     * columns, then durations. Any exception ends reading, and the partly filled set is still
     * returned.
     */
    static SpriteSet load(final int n) {
        System.gc();
        final SpriteSet set = new SpriteSet();
        try {
            SpriteSet.reader = ResourceLoader.openStream(n);
            set.resourceId = n;
            SpriteSet.reader.read();
            final int char1 = SpriteSet.reader.readChar();
            final int[] animations = new int[char1];
            set.animations = animations;
            set.partSlots = new int[char1];
            // Each slot now holds start<<16 | count, and the returned total sizes frameData.
            int offsets = readOffsets(animations);
            for (int i = 0; i < char1; ++i) {
                animations[i] |= (readSignedVarInt() & 0x3F) << 10;
            }
            set.frameTimings = new byte[offsets];
            set.frameData = new int[offsets];
            for (int j = 0; j < offsets; ++j) {
                final int varInt = readVarInt();
                set.frameTimings[j] = (byte)varInt;
                // The low byte goes to frameTimings and the rest stays in frameData's low bits
                // before readBitFields adds the index, x and y.
                set.frameData[j] = varInt >> 8;
            }
            readBitFields(set.frameData);
            final int char2 = SpriteSet.reader.readChar();
            final int[] frameInfo = new int[char2];
            set.frameInfo = frameInfo;
            set.frameFirst = new char[char2];
            // Each frame's low bits now hold its part count, and offsets2 is the total number of
            // parts.
            final int offsets2 = readOffsets(frameInfo);
            set.partTransforms = new int[offsets2];
            // four 2-bit flip values are packed into each byte, highest bits first
            for (int k = 0, n3 = 0, partTransforms = 0; k < offsets2; ++k) {
                if (n3 == 0) {
                    partTransforms = readVarInt();
                    n3 = 8;
                }
                n3 -= 2;
                set.partTransforms[k] = ((partTransforms >> n3) & 0x3);
            }
            readBitFields(set.partTransforms);
            int l = 0;
            for (int n4 = 0; n4 < char2; ++n4) {
                final int varInt2 = readVarInt();
                // The piece count goes into bits 8 to 15, and frameFirst gets the running sum.
                // Example: counts 2, 0, 3 give first indexes 0, 2, 2, and l ends at 5.
                set.frameInfo[n4] |= varInt2 << 8;
                set.frameFirst[n4] = (char)l;
                l += varInt2;
            }
            set.pieceData = new int[l];
            set.pieceFlags = new char[l];
            for (int n6 = 0; n6 < l;) {
                // Piece fields are stored as columns across all pieces: every x first, then every
                // y, width, height and flag value.
                set.pieceData[n6++] = readSignedVarInt() << 21;
            }
            for (int n7 = 0; n7 < l;) {
                // <<21>>>11 keeps the low 11 bits of y and places them at bits 10 to 20.
                set.pieceData[n7++] |= (readSignedVarInt() << 21 >>> 11);
            }
            for (int n9 = 0; n9 < l;) {
                set.pieceData[n9++] |= readVarInt();
            }
            for (int n11 = 0; n11 < l;) {
                set.pieceFlags[n11++] = (char)(readVarInt() << 6);
            }
            for (int n12 = 0; n12 < l;) {
                set.pieceFlags[n12++] |= (char)readVarInt();
            }
            final int char3 = SpriteSet.reader.readChar();
            set.durations = new char[char3];
            for (int n14 = 0; n14 < char3; ++n14) {
                set.durations[n14] = (char)readVarInt();
            }
        }
        catch (Exception ex) {}
        // Cleared on every path, including after an exception.
        SpriteSet.reader = null;
        return set;
    }

    // one unsigned byte, or an escape byte 255 followed by a 16-bit value
    private static int readVarInt() throws IOException {
        final int read = SpriteSet.reader.read();
        if (read == 255) {
            return SpriteSet.reader.readChar();
        }
        return read;
    }

    // one signed byte, or an escape byte -128 followed by a signed 16-bit value
    private static int readSignedVarInt() throws IOException {
        final byte byte1 = SpriteSet.reader.readByte();
        if (byte1 == -128) {
            return SpriteSet.reader.readShort();
        }
        return byte1;
    }

    /**
     * Turns a run of counts into start<<16 | count per slot and returns the sum. Example: counts 3
     * and 2 give slots 3 and 3<<16|2, and it returns 5.
     */
    private static int readOffsets(final int[] array) throws IOException {
        int i = 0;
        int n = 0;
        while (i < array.length) {
            final int varInt = readVarInt();
            array[i++] = (n << 16 | varInt);
            n += varInt;
        }
        return n;
    }

    /**
     * Adds three columns to every element: an unsigned index into bits 22 to 31, then the low 10
     * bits of a signed x into bits 12 to 21, and of a signed y into bits 2 to 11.
     */
    private static void readBitFields(final int[] array) throws IOException {
        final int length = array.length;
        for (int i = 0; i < length; ++i) {
            array[i] |= readVarInt() << 22;
        }
        for (int j = 0; j < length; ++j) {
            array[j] |= (readSignedVarInt() << 22 >>> 10);
        }
        for (int k = 0; k < length; ++k) {
            array[k] |= (readSignedVarInt() << 22 >>> 20);
        }
    }

    /**
     * With flag 4 the axes swap: the result comes from y, mirrored by flag 1. Otherwise it comes
     * from x, mirrored by flag 2. Mirroring maps a span at x with size w to -(x+w).
     */
    public static int transformX(final int x, final int y, final int width, final int height, final int transform) {
        if ((transform & 0x4) != 0x0) {
            return ((transform & 0x1) == 0x0) ? y : (-(y + height));
        }
        return ((transform & 0x2) == 0x0) ? x : (-(x + width));
    }

    /**
     * The counterpart of transformX: with flag 4 the result comes from x, mirrored by flag 2;
     * otherwise from y, mirrored by flag 1.
     */
    public static int transformY(final int x, final int y, final int width, final int height, final int transform) {
        if ((transform & 0x4) != 0x0) {
            return ((transform & 0x2) == 0x0) ? x : (-(x + width));
        }
        return ((transform & 0x1) == 0x0) ? y : (-(y + height));
    }

    static {
        // Four slots for x, y, width and height, as written by getFrameBounds and getPartBounds.
        SpriteSet.scratch = new int[4];
    }
}
