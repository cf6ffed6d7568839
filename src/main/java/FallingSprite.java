/*
 * Keeps an ARGB copy of a source frame's atlas region and paints it with drawRGB, re-baking alpha
 * and orientation into that buffer only when they change. onFlip stores the wanted alpha; each
 * draw transforms the buffer from the applied anchor to the requested one, rewrites alpha
 * channels, then paints. The first partial alpha decides once between keeping a per-pixel alpha
 * mask or flattening pixels.
 */
import javax.microedition.lcdui.Graphics;

class FallingSprite extends SpriteFrame {
    /**
     * Target alpha as an unsigned byte; -1 is 255 (opaque), 0 skips drawing.
     */
    private byte alpha = -1;
    /**
     * Alpha currently baked into pixels; 0 means the buffer is still untouched.
     */
    private byte lastAlpha;
    /**
     * Transform already applied to pixels; setPalette XORs it with the new one.
     */
    private byte paletteKey;
    private int[] pixels;
    private byte[] alphaMask;

    FallingSprite(SpriteFrame source) {
        source.copyTo(this);
        initPixels(source);
    }

    private FallingSprite() {
    }

    private void initPixels(SpriteFrame source) {
        ResourceLoader.collectGarbage();
        this.pixels = new int[this.frameWidth * this.frameHeight];
        GameCanvas.getRGB(source.atlasImage, this.pixels, 0, this.frameWidth, source.regionX, source.regionY, this.frameWidth, this.frameHeight);
    }

    private void applyAlpha() {
        if (this.alpha == 0) {
            return;
        }
        if (this.lastAlpha == 0) {
            // Full alpha on an untouched buffer needs no work.
            if ((this.alpha & 0xFF) == 255) {
                return;
            }
            prepareAlpha();
            this.lastAlpha = -1;
        }
        if (this.alphaMask != null) {
            // Top byte becomes mask*(alpha+1)>>8, e.g. mask 255, alpha 127: 255*128>>8 = 127.
            int scale = ((this.alpha & 0xFF) + 1) << 16;
            for (int i = this.pixels.length - 1; i >= 0; i--) {
                this.pixels[i] = (((this.alphaMask[i] & 0xFF) * scale) & 0xFF000000) | (this.pixels[i] & 0xFFFFFF);
            }
        } else {
            // Opaque pixels all carry lastAlpha in their top byte, so XOR swaps it for alpha:
            // lastAlpha 0xFF, alpha 0x80 gives delta 0x7F000000.
            int delta = (this.alpha ^ this.lastAlpha) << 24;
            for (int i2 = this.pixels.length - 1; i2 >= 0; i2--) {
                // 0xFF00FF marks fully transparent pixels, which keep their value
                if (this.pixels[i2] != 0xFF00FF) {
                    this.pixels[i2] = delta ^ this.pixels[i2];
                }
            }
        }
        this.lastAlpha = this.alpha;
    }

    private void prepareAlpha() {
        boolean partial = false;
        for (int i = this.pixels.length - 1; i >= 0; i--) {
            int alphaValue = this.pixels[i] >>> 24;
            if (alphaValue != 0 && alphaValue != 255) {
                partial = true;
                break;
            }
        }
        if (partial) {
            this.alphaMask = new byte[this.pixels.length];
            for (int i2 = this.pixels.length - 1; i2 >= 0; i2--) {
                this.alphaMask[i2] = (byte) (this.pixels[i2] >>> 24);
            }
            return;
        }
        // No partial alpha: force opaque pixels to 0xFF and store transparent ones as the marker
        // skipped by applyAlpha.
        for (int i3 = this.pixels.length - 1; i3 >= 0; i3--) {
            int pixel = this.pixels[i3];
            if ((pixel & 0xFF000000) != 0) {
                this.pixels[i3] = -16777216 | (pixel & 0xFFFFFF);
            } else {
                this.pixels[i3] = 0xFF00FF;
            }
        }
    }

    @Override
    public void drawAt(Graphics g, int x, int y, int anchor) {
        if (this.alpha == 0) {
            return;
        }
        paintAt(g, x + getFlippedX(anchor), y + getFlippedY(anchor), anchor);
    }

    private void paintAt(Graphics g, int x, int y, int anchor) {
        if (this.paletteKey != anchor) {
            setPalette(anchor);
        }
        if (this.alpha != this.lastAlpha) {
            applyAlpha();
        }
        GameCanvas.drawRGB(g, this.pixels, 0, this.frameWidth, x, y, this.frameWidth, this.frameHeight, true);
    }

    @Override
    public void onFlip(int flipped) {
        this.alpha = (byte) flipped;
    }

    @Override
    public SpriteFrame createVariant() {
        // Shares this instance rather than copying the pixel buffer.
        return this;
    }

    private void setPalette(int target) {
        SpriteFrame.applyTransform(this.pixels, this.frameWidth, this.frameHeight, this.paletteKey ^ target);
        if (this.alphaMask != null) {
            SpriteFrame.applyTransform(this.alphaMask, this.frameWidth, this.frameHeight, this.paletteKey ^ target);
        }
        this.paletteKey = (byte) target;
    }

    @Override
    public final boolean isComposite() {
        return true;
    }
}
