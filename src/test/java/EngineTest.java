/*
 * Builds one sprite set byte by byte in the resource format, writes it beside the compiled test
 * class under id 99001 and loads it back through ResourceLoader.openCache. The tests then check
 * animation timing, sprite movement, loop ends, frame and animation boxes, piece collision and tag
 * filtering on that set. The static stream and the loaded set are shared by every test, so
 * writeSet must have run before any of them. Two small tests at the end cover XorShiftRandom and
 * IntHashMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// The sprite engine on a set written in the resource format (RESOURCES.md 1.3).
// Frames: 0 = one part, piece tag 0 (-8,-16,16,16); 1 = two parts (the second
// mirrored), pieces tag 2 body (-6,-12,12,12) and tag 1 head (-4,-24,8,8);
// 2 = no parts, six 8x8 pieces at x -200,0,10,20,30,40 (y 0), tags 3,1,3,0,3c,2.
// Animations: 0 walk (frames 0,1,2; 10/300/20 ms; offsets (1,0),(3,0),(3,-2); forever),
// 1 twice (frames 0,1; 10 ms; offsets (0,0),(3,4); loops 2), 2 static (frame 2, (5,5)),
// 3 priority (frames 1,2,0; 10 ms; priorities 0,2,1; forever).
public class EngineTest
{
	/**
	 * Used as the file name of the built set, so it must stay clear of every shipped resource id.
	 */
	static final int ID = 99001;
	static SpriteSet set;
	/**
	 * Every write made by writeSet, vu and vs lands in this one buffer in call order, and the file
	 * later receives exactly these bytes.
	 */
	static ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	static DataOutputStream out = new DataOutputStream(bytes);

	@BeforeClass
	public static void writeSet() throws Exception
	{
		// The sections follow in the order the format is read: a leading byte, the animation table
		// (count 4), the frame table (count 3), the pieces and the duration list. Moving any call
		// shifts every later field.
		out.write(0);
		out.writeShort(4);
		vu(new int[] { 3, 2, 1, 3 });
		vs(new int[] { -1, 2, 0, -1 });
		vu(new int[] { 0, 1, 2, 0, 0, 0, 0, 0x80, 0x40 });
		vu(new int[] { 0, 1, 2, 0, 1, 2, 1, 2, 0 });
		vs(new int[] { 1, 3, 3, 0, 3, 5, 0, 0, 0 });
		vs(new int[] { 0, 0, -2, 0, 4, 5, 0, 0, 0 });
		out.writeShort(3);
		vu(new int[] { 1, 2, 0 });
		vu(new int[] { 0x08 });
		vu(new int[] { 0, 0, 1 });
		vs(new int[] { 0, 0, 6 });
		vs(new int[] { 0, 0, 0 });
		vu(new int[] { 1, 2, 6 });
		vs(new int[] { -8, -6, -4, -200, 0, 10, 20, 30, 40 });
		vs(new int[] { -16, -12, -24, 0, 0, 0, 0, 0, 0 });
		vu(new int[] { 16, 12, 8, 8, 8, 8, 8, 8, 8 });
		vu(new int[] { 16, 12, 8, 8, 8, 8, 8, 8, 8 });
		vu(new int[] { 0, 2, 1, 3, 1, 3, 0, 0x23, 2 });
		out.writeShort(3);
		vu(new int[] { 10, 300, 20 });
		// The directory of the compiled test class, where openCache is asked to find the set under
		// its id.
		File dir = new File(EngineTest.class.getResource("EngineTest.class").toURI()).getParentFile();
		File file = new File(dir, String.valueOf(ID));
		// Removes the file when the JVM ends, so it does not linger in the build output.
		file.deleteOnExit();
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(bytes.toByteArray());
		stream.close();
		set = ResourceLoader.openCache(ID);
		// The two images that the frames' parts refer to, with the rectangles the box and
		// collision tests measure against.
		set.setFrames(new SpriteFrame[] { part(-8, -16, 16, 16), part(-4, -24, 8, 8) });
	}

	/**
	 * Writes unsigned values. Each value below 255 takes one byte; 255 and above take the escape
	 * byte 0xFF plus a big-endian 16-bit value, so 300 becomes FF 01 2C.
	 */
	static void vu(int[] values) throws Exception
	{
		for(int i = 0; i < values.length; i++)
		{
			if(values[i] < 255)
				out.write(values[i]);
			else
			{
				out.write(0xFF);
				out.writeShort(values[i]);
			}
		}
	}

	/**
	 * Signed counterpart of vu. Values -127..127 take one byte, and write keeps the low eight
	 * bits, so -2 becomes FE. Anything else takes the escape 0x80 plus a 16-bit value, as -200
	 * does here. That includes -128, because its own byte would equal the escape.
	 */
	static void vs(int[] values) throws Exception
	{
		for(int i = 0; i < values.length; i++)
		{
			if(values[i] > -128 && values[i] < 128)
				out.write(values[i]);
			else
			{
				out.write(0x80);
				out.writeShort(values[i]);
			}
		}
	}

	static SpriteFrame part(int x, int y, int w, int h)
	{
		SpriteFrame frame = new SpriteFrame();
		// x and y go in the first two slots and width and height in slots 4 and 5; the remaining
		// slots stay zero.
		frame.setFromShorts(new short[] { (short) x, (short) y, 0, 0, (short) w, (short) h, 0, 0, 0, 0 });
		return frame;
	}

	/**
	 * Builds a sprite on the shared set, playing the given animation, at (x, y).
	 */
	static AnimatedSprite on(int animation, int x, int y)
	{
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.setSheet(set);
		sprite.setAnimation(animation);
		sprite.x = (short) x;
		sprite.y = (short) y;
		return sprite;
	}

	@Test
	public void anAnimationShowsEachFrameForItsDuration()
	{
		AnimatedSprite walk = on(0, 0, 0);
		// The steps are cumulative: 9 ms is still frame 0 (10 ms), 10 enters frame 1, 309 stays
		// there until it ends at 310, 329 stays on frame 2 until 330. At 330 the walk wraps to
		// frame 0, and one further 330 ms cycle lands on frame 0 again.
		int[] steps = { 9, 1, 299, 1, 19, 1, 330 };
		int[] shown = { 0, 1, 1, 2, 2, 0, 0 };
		for(int i = 0; i < steps.length; i++)
		{
			walk.advance(steps[i]);
			assertEquals("after step " + i, shown[i], walk.getFrameIndex());
		}
	}

	@Test
	public void anAnimationMovesItsSpriteByItsOffsets()
	{
		AnimatedSprite walk = on(0, 100, 50);
		// Positions are read after each call, so each expected pair is the sprite's place after
		// the running total of 0, 10, 310, 330 and 660 ms.
		int[] steps = { 0, 10, 300, 20, 330 };
		int[] xs = { 101, 103, 103, 104, 107 };
		int[] ys = { 50, 50, 48, 48, 46 };
		for(int i = 0; i < steps.length; i++)
		{
			walk.advance(steps[i]);
			assertEquals("x after step " + i, xs[i], walk.x);
			assertEquals("y after step " + i, ys[i], walk.y);
		}
		AnimatedSprite mirrored = on(0, 100, 50);
		// flags 3 turns the displacement round on both axes. The same 310 ms that moves the plain
		// sprite from (100,50) to (103,48), a change of (+3,-2), moves this one to (97,52), a
		// change of (-3,+2).
		mirrored.flags = 3;
		mirrored.advance(310);
		assertEquals(97, mirrored.x);
		assertEquals(52, mirrored.y);
	}

	@Test
	public void theLoopCountSaysHowLongAnAnimationPlays()
	{
		// advance returns true while the animation still plays; the endless walk is still playing
		// after 10 s.
		assertTrue(on(0, 0, 0).advance(10000));
		AnimatedSprite twice = on(1, 0, 0);
		// Two loops of two 10 ms frames last 40 ms. At 39 ms the animation still plays and the
		// 40th ms ends it. Later calls keep returning false and hold the last frame, index 1.
		assertTrue(twice.advance(39));
		assertFalse(twice.advance(1));
		assertEquals(1, twice.getFrameIndex());
		assertFalse(twice.advance(50));
		assertEquals(1, twice.getFrameIndex());
		// The static one-frame animation is done at once: advance returns false and its (5,5)
		// offset is never applied, so the position stays (20,30).
		AnimatedSprite still = on(2, 20, 30);
		assertFalse(still.advance(100));
		assertEquals(20, still.x);
		assertEquals(30, still.y);
	}

	// the timing bytes give the priority (and the duration); the slip read the
	// frame-part table, whose 3 entries this animation's frames (6..8) lie beyond
	@Test
	public void aStepPassesOverAFrameOfLowerPriority()
	{
		AnimatedSprite sprite = on(3, 0, 0);
		sprite.advance(25);
		assertEquals(2, sprite.getFrameIndex());
	}

	@Test
	public void boxesAreTheUnionOfPartsAndFrames()
	{
		// Frame 1 merges its two parts and its two pieces into one box from (-10,-24) measuring 18
		// x 24. getFrameOffsetX/Y(0) give that corner's distance back as positive numbers, 10 and
		// 24.
		SceneFrame frame = set.getFrame(1);
		assertEquals(-10, frame.offsetX);
		assertEquals(-24, frame.offsetY);
		assertEquals(18, frame.width);
		assertEquals(24, frame.height);
		assertEquals(10, frame.getFrameOffsetX(0));
		assertEquals(24, frame.getFrameOffsetY(0));
		assertEquals(8, frame.getFrameOffsetX(2));
		// The box of animation 1, taken over its frames and their offsets, is 19 x 24 with offsets
		// 8 and 20, so it differs from frame 1's own box.
		AnimatedSprite twice = on(1, 0, 0);
		assertEquals(19, twice.getFrameWidth(0));
		assertEquals(24, twice.getFrameHeight(0));
		assertEquals(8, twice.getFrameOffsetX(0));
		assertEquals(20, twice.getFrameOffsetY(0));
		AnimatedSprite switched = on(2, 0, 0);
		// Reading a box for animation 2 first checks that the box is computed again after
		// setAnimation instead of the first result being kept.
		switched.getFrameWidth(0);
		switched.setAnimation(1);
		assertEquals("the box of the animation now set", 19, switched.getFrameWidth(0));
	}

	@Test
	public void spritesCollideWhenTheirPiecesOverlap()
	{
		AnimatedSprite body = on(3, 50, 50);
		// The sprite on the left is the first of the pair, so hitFirst is its tag-0 piece and
		// hitSecond is the body's tag-1 piece.
		assertTrue(on(1, 50, 30).collidesWith(body));
		assertEquals(0, Rect.hitFirst.group);
		assertEquals(1, Rect.hitSecond.group);
		// A miss resets Rect.hitFirst to null, so no earlier hit remains visible after a failed
		// test.
		assertFalse(on(1, 50, 0).collidesWith(body));
		assertNull(Rect.hitFirst);
		// With the order reversed, the body is first and its second piece, the head, becomes
		// hitFirst.
		assertTrue("the head, the second piece, hits", body.collidesWith(on(1, 50, 30)));
		assertEquals(1, Rect.hitFirst.group);
	}

	@Test
	public void aTagFilterReturnsOnlyThatTagsPieces()
	{
		// Room for all six pieces of animation 2's frame; collectRects fills the slots from index
		// 0 and returns how many it used.
		Rect[] rects = Rect.ensureArray(null, 6);
		AnimatedSprite pieces = on(2, 0, 0);
		// Tag -1 applies no filter, so all six pieces are counted.
		assertEquals(6, pieces.collectRects(rects, -1));
		// Tag 3 keeps three pieces, in their order in the frame, at x -200, 10 and 30.
		assertEquals(3, pieces.collectRects(rects, 3));
		int[] xs = { -200, 10, 30 };
		int[] shapes = { 3, 3, 4 };
		for(int i = 0; i < 3; i++)
		{
			assertEquals(xs[i], rects[i].x);
			assertEquals(shapes[i], rects[i].shape);
			assertEquals(3, rects[i].group);
		}
	}

	// the shared arrays first hold one piece, then two and six: no slot may be null
	@Test
	public void moreThanFourPiecesCollideWithoutANullSlot()
	{
		// Clearing the shared point arrays makes them grow from nothing: one piece, then two, then
		// six in the second pair.
		Renderable.pointsA = null;
		Renderable.pointsB = null;
		assertTrue(on(1, 0, 0).collidesWith(on(1, 0, 0)));
		// The six pieces of animation 2 meet the sprite at (46,4). hitSecond is the piece at x 40
		// with tag 2, the last of the six.
		assertTrue(on(3, 46, 4).collidesWith(on(2, 0, 0)));
		assertEquals(40, Rect.hitSecond.x);
		assertEquals(2, Rect.hitSecond.group);
	}

	@Test
	public void aZeroSeedStillGivesNumbers()
	{
		// A seed of 0 must not give a stream stuck at zero; the test asks only that one of the
		// first two numbers is non-zero.
		XorShiftRandom random = new XorShiftRandom(0);
		assertTrue(random.nextLong() != 0 || random.nextLong() != 0);
	}

	@Test
	public void aNewGlyphMapFindsNothing()
	{
		// The char 'A' is passed as its int code, 65, and a map that has never been filled answers
		// null.
		assertNull(new IntHashMap().get('A'));
	}
}
