/*
 * Measures and draws text with bitmap glyphs, which are SpriteFrames sorted by character code, or
 * with a system font when no glyphs are set. Some fixed glyph entries double as font metrics:
 * entry 0's trimHeight is the line height, 1 the baseline, 2 the advance for missing characters, 3
 * a not-yet-decoded marker and 6 a kerning value. The String overloads copy text into one static
 * char buffer shared by all instances before calling the char-array methods, so each call
 * overwrites what the last one left there.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BitmapFont
{
  private Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
  private int spacing = 1;
  private boolean useColor;
  private int color;
  private SpriteFrame[] glyphs;
  private IntHashMap glyphMap;
  private static char[] charBuffer;
  
  public boolean hasGlyphs() {
    if (this.glyphs != null)
      return true;
    return false;
  }
  
  public SpriteFrame[] getGlyphs() {
    return glyphs;
  }
	
  public void setGlyphs( SpriteFrame[] glyphs )
	{
		this.glyphs = glyphs;
		// Decoding runs only while entry 3 holds 0xff; clearing it keeps a second setGlyphs of the
		// same array from decoding again.
		if ( this.glyphs != null && glyphs[3].trimHeight == 0xff )
		{
			// decode the delta-encoded character codes once, keeping them in offsetX
			glyphs[3].trimHeight = 0;
			short code = 0;

			for ( int i = 0; i < glyphs.length; ++i )
			{
				SpriteFrame glyph = glyphs[i];
				// Each glyph adds srcX as the high byte and srcY as the low byte to a running
				// code, so deltas (0,65) then (0,1) give codes 65 and 66. Afterwards srcX and srcY
				// hold the former offsets, with srcX read as the left bearing.
				code += ( glyph.srcX << 8 ) + ( glyph.srcY & 255 );
				glyph.srcX = glyph.offsetX;
				glyph.srcY = glyph.offsetY;
				glyph.offsetX = code;
			}
		}
	}

	public SpriteFrame findGlyph( char c )
	{
		SpriteFrame glyph = null;
		if ( this.glyphs != null )
		{
			// The optional map is tried first, then a binary search over the codes held in
			// offsetX, which needs them in ascending order; null when nothing matches.
			if ( this.glyphMap != null )
			{
				glyph = ( SpriteFrame )this.glyphMap.get( c );
			}

			if ( glyph == null )
			{
				int low = 0;
				int high = this.glyphs.length - 1;

				while ( low <= high )
				{
					int mid = low + high >> 1;
					char code = ( char )this.glyphs[mid].offsetX;
					if ( code < c )
					{
						low = mid + 1;
					}
					else
					{
						if ( code <= c )
						{
							return this.glyphs[mid];
						}

						high = mid - 1;
					}
				}
			}
		}

		return glyph;
	}

	public int getBaselinePosition()
	{
		int value = 0;
		if ( this.glyphs != null )
		{
			value = this.glyphs[1].trimHeight;
		}

		else if ( this.font != null )
		{
			value = this.font.getBaselinePosition();
		}

		return value;
	}

	public boolean hasKerning()
	{
		return this.getKerning() != 0;
	}

	private int getKerning()
	{
		short kerning = 0;
		if ( this.glyphs != null )
		{
			kerning = this.glyphs[6].trimHeight;
		}

		return kerning;
	}

	public int getHeight()
	{
		int value = 0;
		if ( this.glyphs != null )
		{
			value = this.glyphs[0].trimHeight;
		}

		else if ( this.font != null )
		{
			value = this.font.getHeight();
		}

		return value;
	}

	public int charWidth( char c )
	{
    ensureBuffer( 1 );
    charBuffer[ 0 ] = c;
		return this.measureChars( charBuffer, 0, 1 );
	}

	public int stringWidth( String s )
	{
		return this.measureString( s, 0, s.length() );
	}

	public int measureString( String s, int start, int len )
	{
    copyToBuffer( s, start, len );
		return this.measureChars( charBuffer, 0, len );
	}

  public int measureChars( char[] chars, int start, int len )
	{
		int width = 0;
		if ( this.glyphs != null )
		{
			int end = len + start;

			for ( int i = start; i < end; ++i )
			{
				SpriteFrame glyph = this.findGlyph( chars[i] );
				// Missing characters advance by the default width in entry 2.
				width += glyph != null ? glyph.trimWidth : this.glyphs[2].trimHeight;
			}

			return width;
		}
		else
		{
			if ( len != 0 && this.font != null )
			{
				width = this.font.charsWidth( chars, start, len );
			}

			return width;
		}
	}

	/**
	 * Returns 0 past the end of the array or for a missing glyph.
	 */
	private int getLeftBearing( char[] chars, int index )
	{
		short bearing = 0;
		if ( this.glyphs != null && index < chars.length )
		{
			SpriteFrame glyph = this.findGlyph( chars[index] );
			if ( glyph != null )
			{
				bearing = glyph.srcX;
			}
		}

		return bearing;
	}

	private int measureKerned(char[] chars, int start, int len, int bearing )
	{
		if ( this.glyphs != null )
		{
			int end = start + len;
			int width = 0;
			int advance = 0;

			for ( int i = start; i < end; ++i )
			{
				SpriteFrame glyph = this.findGlyph( chars[i] );
				if ( glyph != null )
				{
					// Width is the right edge of the last found glyph's image, not its advance: an
					// advance of 6 then a glyph with bearing 1 and width 4 gives 11. Missing
					// characters at the end add no width.
					width = advance + glyph.srcX + glyph.frameWidth;
					advance += glyph.trimWidth;
				}
				else
				{
					advance += this.glyphs[2].trimHeight;
				}
			}

			// A negative bearing on the first character widens the result by that amount.
			if ( bearing < 0 )
			{
				width -= bearing;
			}

			return width;
		}
		else
		{
			return this.measureChars( chars, start, len );
		}
	}

	public void drawString( Graphics g, String txt, int x, int y, int anchor )
	{
		int len = txt.length();
    copyToBuffer( txt, 0, len );
		this.drawChars( g, charBuffer, 0, len, x, y, anchor );
	}

	public void drawString( Graphics g, String txt, int pos, int len, int x, int y, int anchor )
	{
    copyToBuffer( txt, pos, len );
		this.drawChars( g, charBuffer, 0, len, x, y, anchor );
	}

	public void drawChars(  Graphics g, char[] txt, int start, int len, int x, int y, int anchor )
	{
		if ( ( anchor & Graphics.BASELINE ) != 0 )
		{
			y -= this.getBaselinePosition();
		}
		else if ( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			y -= this.getHeight();
		}

		// Graphics.HCENTER is 1 and RIGHT is 8, so anchor & 1 halves the width for centring and
		// keeps the full width for right alignment; 40 wide and centred moves x left by 20.
		if ( ( anchor & ( Graphics.HCENTER | Graphics.RIGHT ) ) != 0 )
		{
			int bearing = this.getLeftBearing( txt, start );
			// The sum of advances is used when kerning is set, the image extent otherwise.
			int width = this.hasKerning() ? this.measureChars( txt, start, len ) : this.measureKerned( txt, start, len, bearing );
			x -= width >> ( anchor & 1 );
		}

		if ( this.glyphs != null )
		{
			int end = start + len;

			for ( int i = start; i < end; ++i )
			{
				SpriteFrame glyph = this.findGlyph( txt[i] );
				if ( glyph != null )
				{
					glyph.drawAt( g, x, y, 0 );
					x += glyph.trimWidth;
				}
				else
				{
					x += this.glyphs[2].trimHeight;
				}
			}

			return;
		}

		if ( len != 0 && this.font != null )
		{
			if ( g.getFont() != this.font )
			{
				g.setFont( this.font );
			}

			int oldColor = 0;
			if ( this.useColor )
			{
				// The colour is switched only when it differs and is restored after drawing, with
				// bits above RGB masked off.
				oldColor = g.getColor() & 16777215;
				if ( oldColor != this.color )
				{
					g.setColor( this.color );
				}
			}

			// The anchor has already been applied to x and y, so the system font draws top-left.
			g.drawChars( txt, start, len, x, y, Graphics.TOP | Graphics.LEFT );
			if ( this.useColor && oldColor != this.color )
			{
				g.setColor( oldColor );
			}
		}
	}
  
  private void ensureBuffer( int min )
  {
    // Grows to exactly the size needed and never shrinks.
    if( charBuffer == null || charBuffer.length < min )
    {
      charBuffer = new char[min];
    }
  }
  
  private void copyToBuffer( String src, int srcStart, int count )
  {
    ensureBuffer( count );
    // String.getChars throws IndexOutOfBoundsException for a range outside the string.
    src.getChars( srcStart, srcStart + count, charBuffer, 0 );
  }
}
