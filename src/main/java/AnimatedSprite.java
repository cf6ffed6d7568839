/*
 * Plays packed frame animations from a SpriteSet and moves the sprite by the per-frame offsets
 * they encode. setSheet must come before setAnimation, which decodes the animation's frame range
 * and loop count. Each advance call then uses up elapsed time and steps through frames. It can
 * interpolate toward the next offset, and it adds the change to x and y, mirrored or swapped by
 * the orientation flags. paint draws whichever frame advance chose to show and clears the held
 * priority that governs that choice; bounds, point and collision queries read the sheet's data for
 * that shown frame.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Renderable {
  public short y;
  /**
   * Passed to the sheet as the point-type selector by fillBounds and to collision tests; starts at
   * -1.
   */
  public byte mask = -1;
  public short x;
  private SpriteSet sheet;

  public boolean collidesWith(AnimatedSprite other) {
    // Hands both sprites' positions, orientation flags and masks to the shared collision test.
    return collidesWith(this.x, this.y, this.flags, this.mask, other, other.x,
                        other.y, other.flags, other.mask);
  }

  public boolean computeBounds(Rect rect) {
    return fillBounds(rect, this.x, this.y, this.flags);
  }

  public boolean fillBounds(Rect rect, int dx, int dy, int orientation) {
    // Zero width tells callers there are no bounds whenever the method returns false, including
    // when no animation has frames.
    rect.width = 0;
    boolean found = false;
    if (this.frameCount > 0) {
      // The scratch array is created on first use and reused by later calls.
      if (pointsA == null) {
        pointsA = Rect.ensureArray(pointsA, 1);
      }
      // Only the first point the sheet returns for the shown frame, orientation and mask becomes
      // the box, moved by dx, dy into world position.
      found = (this.sheet.collectPoints(getFrameIndex(), orientation, pointsA, this.mask) > 0) ? true : false;
      if (found) {
        pointsA[0].copyTo(rect);
        rect.x += dx;
        rect.y += dy;
      }
    }
    return found;
  }

  /**
   * Returns how many points the sheet wrote for the shown frame; 0 when the animation has no
   * frames.
   */
  public int collectPoints(int orientation, Rect[] rects, int type) {
    int i = 0;
    if (this.frameCount > 0) {
      i = this.sheet.collectPoints(getFrameIndex(), orientation, rects, type);
    }
    return i;
  }

  public int pointCount() {
    int i = 0;
    if (this.frameCount > 0) {
      i = this.sheet.getPieceCount(getFrameIndex());
    }
    return i;
  }

  public int collectRects(Rect[] rects, int type) {
    return collectPoints(this.flags, rects, type);
  }
	
  public void setAnimation( int index )
	{
		this.animation = ( short )index;
		// packed as: first frame (high 16 bits), loop count, frame count (low 10 bits)
		int packed = this.sheet.animations[index];
		// Low 10 bits, so at most 1023 frames.
		this.frameCount = ( char )( packed & 1023 );
		this.frameBase = ( char )( packed >>> 16 );
		// Bits 10-15 as a signed 6-bit value, -32 to 31: a positive count runs down, 0 means
		// stopped, and a negative count never reaches 0 and repeats forever. Example: packed
		// 0x00050C03 gives frameBase 5, loopsLeft 3 and frameCount 3.
		this.loopsLeft = ( byte )( packed << 16 >> 26 );
		this.setFrame( 0 );
		// Offsets are zeroed after setFrame, so the next advance moves the sprite by the whole
		// offset of the frame it lands on; the cached box belonged to the old animation.
		this.animationBox = null;
		this.offsetX = 0;
		this.offsetY = 0;
	}
  
  public int getAnimation() {
    return this.animation;
  }

  public void setFrame( int index )
	{
		// frame data packs the frame id (top 10 bits), signed x and y offsets and an interpolation flag
		int data = this.sheet.frameData[this.frameBase + index];
		// Shifting left then arithmetic-right sign-extends a 10-bit field: bits 12-21 give x and
		// bits 2-11 give y, each -512 to 511.
		int frameX = data << 10 >> 22;
		int frameY = data << 20 >> 22;
		this.frameTime = 0;
		this.offsetX = ( short )frameX;
		this.offsetY = ( short )frameY;
		this.frameIndex = ( short )index;
		this.lastFrame = this.frameIndex;
		// Bits 6-7 of the frame's timing entry are its priority, 0 to 3; the low 6 bits index the
		// durations table.
		this.priority = ( byte )( this.sheet.frameTimings[this.frameBase + this.lastFrame] >> 6 & 3 );
	}

	public void setFlags( int newFlags )
	{
		this.flags = ( byte )newFlags;
	}

  public boolean advance(int delta)
	{
    // A stopped animation still copies x, y into prevX, prevY so callers see no movement this
    // step.
    if ( this.loopsLeft == 0 )
        {
          this.prevX = x;
          this.prevY = y;
          return false;
        }
    if ( this.frameCount == 0 )
        {
          return false;
        }
    int time = delta + this.frameTime;
    short shownFrame = this.frameIndex;
    char duration;
    // Each pass uses up one whole frame duration; the leftover stays in time as progress into the
    // current frame.
    while ( time >= ( duration = this.sheet.durations[this.sheet.frameTimings[this.frameBase + this.frameIndex] & 63] ) ) {
      time -= duration;
      this.frameIndex++;
      if (this.frameIndex == this.frameCount) {
        // With a positive count, finishing the last loop parks on the final frame with time set to
        // its full duration; a negative count is never decremented.
        if ((this.loopsLeft > 0) && (--this.loopsLeft == 0)) {
          this.frameIndex = ((short)(this.frameIndex - 1));
          time = duration;
          break;
        }
        this.frameIndex = 0;
        
        // Wrapping rebases the offsets by the last frame's offset so movement builds up across
        // loops. Example: two frames at x offsets 0 and 12 move the sprite 12 further each cycle
        // instead of snapping back.
        int lastData = this.sheet.frameData[this.frameBase + this.frameCount - 1];
        int lastX = lastData << 10 >> 22;
        int lastY = lastData << 20 >> 22;
        this.offsetX = ((short)(this.offsetX - lastX));
        this.offsetY = ((short)(this.offsetY - lastY));
      }
      // A frame passed over becomes the shown frame only if its priority is at least the held one,
      // which lasts until paint resets it. A priority-3 frame also stops the loop here, keeping
      // any leftover time for the next call.
      int framePriority = this.sheet.frameTimings[this.frameBase + this.frameIndex] >> 6 & 3;
      if (this.priority > framePriority) {
        continue;
      }
      this.priority = ((byte)framePriority);
      shownFrame = this.frameIndex;
      if (framePriority == 3) {
        break;
      }
    }
    int data = this.sheet.frameData[this.frameBase + this.frameIndex];
    int curX = data << 10 >> 22;
    int curY = data << 20 >> 22;
		
    // Interpolate when the frame's low 2 bits are set, unless the animation is stopped or this is
    // the final frame of its final loop.
    if ((( data & 3)  > 0)  && (loopsLeft != 0) && (frameIndex + 1 != frameCount || loopsLeft != 1))
		{
			int baseX;
			int baseY;
			int nextFrame;
			// For the last frame of a looping animation the target is frame 0's offset plus the
			// current one, matching the rebasing done on wrap.
			if ( this.frameIndex + 1 == this.frameCount )
			{
				baseX = curX;
				baseY = curY;
				nextFrame = 0;
			}
			else
			{
				baseX = 0;
				baseY = 0;
				nextFrame = this.frameIndex + 1;
			}

			int nextData = this.sheet.frameData[this.frameBase + nextFrame];
			int targetX = baseX + ( nextData << 10 >> 22 );
			int targetY = baseY + ( nextData << 20 >> 22 );
			// Fixed point with 12 fractional bits: time 50 of duration 100 gives 2048, so a target
			// 10 away moves 10*2048>>12 = 5.
			curX += ( targetX - curX ) * ( ( time << 12 ) / duration ) >> 12;
			curY += ( targetY - curY ) * ( ( time << 12 ) / duration ) >> 12;
		}

		// Movement is the change in offset since the previous call, not the offset itself.
		int dx = curX - this.offsetX;
		int dy = curY - this.offsetY;
		this.frameTime = ( char )time;
		this.offsetX = ( short )curX;
		this.offsetY = ( short )curY;
		this.lastFrame = shownFrame;
		this.prevX = this.x;
		this.prevY = this.y;
    // Bit 2 negates dx and bit 1 negates dy wherever they land; bit 4 sends dx to y and dy to x.
    if ( this.flags == 0 )
    {
      this.x = ( short )( this.x + dx );
      this.y = ( short )( this.y + dy );
    } 
    else if ( ( this.flags & 4 ) == 0 )
    { 
      this.x = ( short )( this.x + ( ( this.flags & 2 ) == 0 ? dx : -dx ) );
      this.y = ( short )( this.y + ( ( this.flags & 1 ) == 0 ? dy : -dy ) );
    } 
    else
    { 
      this.x = ( short )( this.x + ( ( this.flags & 1 ) == 0 ? dy : -dy) );
      this.y = ( short )( this.y + ( ( this.flags & 2 ) == 0 ? dx : -dx) );
    }

		// Negative loop counts keep this true.
		return this.loopsLeft != 0;
	}

  public void paint(Graphics g) {
    if ((this.sheet != null) && (this.frameCount != 0)) {
      // Frame id is the top 10 bits of the shown frame's data; clearing priority afterwards lets
      // the next advance choose any frame again.
      int i = this.sheet.frameData[(this.frameBase + this.lastFrame)] >>> 22;
      this.sheet.drawFrame(g, i, this.x, this.y, this.flags);
      this.priority = 0;
    }
  }

  /**
   * Shifts the position and XORs the orientation, paints, then undoes both, the second XOR
   * restoring the flags; paint's priority reset still takes effect.
   */
  public void drawAt(Graphics g, int p_offsetX, int p_offsetY, int p_orientationMask) {
    this.x = ((short)(this.x + p_offsetX));
    this.y = ((short)(this.y + p_offsetY));
    this.flags ^= (byte)p_orientationMask;
    paint(g);
    this.x = ((short)(this.x - p_offsetX));
    this.y = ((short)(this.y - p_offsetY));
    this.flags ^= (byte)p_orientationMask;
  }

  public SceneFrame getAnimationBox() {
    // Cached until setAnimation clears it.
    if (this.animationBox == null) {
      this.animationBox = this.sheet.getAnimationBox(this.animation);
    }
    return this.animationBox;
  }

  public int getFrameWidth(int index) {
    return getAnimationBox().getFrameWidth(index);
  }

  public int getFrameHeight(int i) {
    return getAnimationBox().getFrameHeight(i);
  }

  public int getFrameOffsetX(int i) {
    return getAnimationBox().getFrameOffsetX(i);
  }

  public int getFrameOffsetY(int i) {
    return getAnimationBox().getFrameOffsetY(i);
  }

  /**
   * Returns the sheet's frame id of the shown frame, not its position within the animation.
   */
  public int getFrameIndex() {
    return this.sheet.frameData[(this.frameBase + this.lastFrame)] >>> 22;
  }

  public SceneFrame getFrameSetOfCurrent() {
    return this.sheet.getFrame(getFrameIndex());
  }

  public int getX() {
    return this.x;
  }

  public void setX(int i) {
    this.x = ((short) i);
  }

  public int getPrevX() {
    return this.prevX;
  }

  public int getPrevY() {
    return this.prevY;
  }

  public int getY() {
    return this.y;
  }

  public void setY(int i) {
    this.y = ((short) i);
  }

  public void setSheet(SpriteSet sheet) {
    this.sheet = sheet;
  }

  public int count() {
    return 2;
  }
  /**
   * Offset of the current animation position, rebased on each wrap; advance moves x and y by its
   * changes.
   */
  private short offsetX;
  private short offsetY;
  /**
   * Position within the animation of the frame that paint and queries use; it can lag behind
   * frameIndex while a higher priority holds an earlier frame.
   */
  private short lastFrame;
  /**
   * Time already spent in the current frame.
   */
  private char frameTime;
  private char frameCount;
  private short frameIndex;
  /**
   * Index of the animation's first entry in the sheet's frameData and frameTimings.
   */
  private char frameBase;
  private byte loopsLeft;
  private SceneFrame animationBox;
  /**
   * Highest priority reached since the last paint.
   */
  private byte priority;
  /**
   * Orientation bits: 1 and 2 mirror, 4 swaps axes; also passed to the sheet when drawing.
   */
  public byte flags;
  /**
   * -1 until setAnimation is called.
   */
  private short animation = -1;
  public short prevX;
  public short prevY;
}
