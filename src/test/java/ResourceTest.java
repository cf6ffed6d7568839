/*
 * Checks every shipped resource id against what the game indexes. It loads each sprite set
 * together with the frame set paired with it in SETS and checks counts, durations, boxes and atlas
 * bounds. It also checks the pieces screens look up, the walker sheets named in LevelData, font
 * coverage of every language table, and the table strings themselves. Last, it checks that each
 * numeric file in the resource directory belongs to a known id and that ids outside the shipped
 * ranges read as null. initDevice must run first, because images need MicroEmulator's device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

// Every shipped id read through ResourceLoader, against what the code indexes (RESOURCES.md 2.1).
public class ResourceTest
{
	// set, frame set, consecutive pairs, anims >=, frames >=, images >=
	static final int[][] SETS =
	{
		{ 2054, 2065, 1, 2, 33, 1 }, { 2055, 2066, 1, 5, 22, 1 }, { 2056, 2067, 1, 2, 13, 2 },
		{ 2057, 2068, 1, 4, 19, 1 }, { 2058, 2069, 1, 5, 1, 1 }, { 3072, 3075, 1, 4, 1, 1 },
		{ 3073, 3076, 1, 1, 1, 1 }, { 3074, 3077, 1, 6, 1, 1 }, { 4096, 4106, 1, 1, 1, 1 },
		{ 4097, 4107, 1, 1, 1, 1 }, { 4098, 4108, 1, 0, 20, 1 }, { 4099, 4109, 1, 12, 1, 1 },
		{ 4100, 4110, 1, 3, 1, 1 }, { 4101, 4111, 1, 3, 1, 1 }, { 4102, 4112, 1, 5, 1, 1 },
		{ 4104, 4114, 1, 18, 1, 1 }, { 4105, 4115, 1, 0, 7, 21 }, { 6144, 6145, 1, 35, 2, 40 },
		{ 8192, 8197, 5, 22, 21, 1 }, { 9216, 9222, 1, 0, 1, 1 }, { 9217, 9223, 5, 1, 1, 1 },
		{ 11264, 11269, 1, 26, 3, 1 }, { 11265, 11270, 1, 15, 1, 1 }, { 11266, 11271, 1, 33, 1, 1 },
		{ 11267, 11272, 1, 18, 1, 1 }, { 11268, 11273, 1, 25, 1, 1 }, { 15365, 15371, 1, 13, 1, 1 },
		{ 15360, 15366, 5, 15, 1, 1 }
	};
	/**
	 * The two font ids, checked for glyph coverage.
	 */
	static final int[] FONTS = { 7168, 7169 };
	/**
	 * The five language tables, each read by string id 0..60.
	 */
	static final int[] TABLES = { 7172, 7173, 7174, 7175, 7176 };
	/**
	 * The music id, also used to locate the resource directory in the last test.
	 */
	static final int MUSIC = 10240;
	// set, frame, tag, pieces the screens read
	static final int[][] PIECES =
	{
		{ 2057, 3, 0, 2 }, { 2057, 9, 0, 4 }, { 2057, 14, 0, 3 }, { 2057, 14, 1, 3 }, { 2057, 15, 1, 1 },
		{ 2054, 0, 0, 8 }, { 2054, 0, 1, 2 }, { 2054, 1, 1, 4 }, { 2054, 1, 0, 2 }, { 2055, 1, 1, 2 },
		{ 4098, 0, 0, 2 }, { 4098, 2, 1, 2 }, { 4097, 0, 0, 1 }
	};

	@BeforeClass
	public static void initDevice() throws Exception
	{
		// Image needs MicroEmulator's device; take the headless context, start no MIDlet
		System.setProperty("java.awt.headless", "true");
		// Reads Headless's private context field by reflection, so a device can be created without
		// launching any MIDlet.
		Field field = Headless.class.getDeclaredField("context");
		field.setAccessible(true);
		EmulatorContext context = (EmulatorContext) field.get(new Headless());
		DeviceFactory.setDevice(DeviceImpl.create(context, ResourceTest.class.getClassLoader(), "device/device.xml", J2SEDevice.class));
	}

	static SpriteFrame[] frames(int id)
	{
		SpriteFrame[] frames = ResourceLoader.loadFrameSet(id);
		assertNotNull("frame set " + id, frames);
		for(int i = 0; i < frames.length; i++)
		{
			SpriteFrame f = frames[i];
			Image atlas = f.atlasImage;
			// Frames with zero or negative width or height skip the check; every other frame's
			// region must lie wholly inside its atlas image.
			assertTrue(id + " image " + i + " outside the atlas", f.frameWidth <= 0 || f.frameHeight <= 0
					|| f.regionX >= 0 && f.regionY >= 0 && f.regionX + f.frameWidth <= atlas.getWidth() && f.regionY + f.frameHeight <= atlas.getHeight());
		}
		return frames;
	}

	/**
	 * Finds the SETS row whose range [set, set + pairs) holds id, so 8194 finds the row starting
	 * at 8192. An id outside every range throws.
	 */
	static int[] row(int id)
	{
		for(int r = 0; r < SETS.length; r++)
			if(id >= SETS[r][0] && id < SETS[r][0] + SETS[r][2])
				return SETS[r];
		throw new AssertionError("no frame set for " + id);
	}

	static SpriteSet set(int id)
	{
		SpriteSet set = ResourceLoader.openCache(id);
		// The frame set sits at the same distance from its row's frame-set id as the set does from
		// its row's set id: 8194 - 8192 + 8197 = 8199.
		set.setFrames(frames(id - row(id)[0] + row(id)[1]));
		return set;
	}

	@Test
	public void everySetLoadsWithWhatItsCallersIndex()
	{
		for(int r = 0; r < SETS.length; r++)
			for(int id = SETS[r][0]; id < SETS[r][0] + SETS[r][2]; id++)
			{
				SpriteSet set = set(id);
				// A null durations array means the set's data ended before the duration list.
				assertNotNull(id + " is cut short", set.durations);
				assertTrue(id + " anims " + set.getSlotCount(), set.getSlotCount() >= SETS[r][3]);
				assertTrue(id + " frames " + set.getFrameTotal(), set.getFrameTotal() >= SETS[r][4]);
				assertTrue(id + " images " + set.parts.length, set.parts.length >= SETS[r][5]);
				for(int d = 0; d < set.durations.length; d++)
					assertTrue(id + " duration " + d + " is 0 ms", set.durations[d] >= 1);
				for(int k = 0; k < set.frameTimings.length; k++)
					assertTrue(id + " duration index", (set.frameTimings[k] & 63) < set.durations.length);
				// the boxes resolve every frame id and part image
				for(int a = 0; a < set.getSlotCount(); a++)
				{
					assertTrue(id + " anim " + a + " has no frame", set.getEntryCount(a) >= 1);
					// Called only to make sure every frame id and part image the box reaches
					// resolves without throwing.
					set.getAnimationBox(a);
				}
				for(int f = 0; f < set.getFrameTotal(); f++)
					set.getFrame(f);
			}
		// boss backdrops, drawn raw at (srcX, srcY) and clipped to 176x140
		for(int id = 9223; id <= 9226; id++)
		{
			SpriteFrame backdrop = frames(id)[0];
			assertTrue("backdrop " + id, backdrop.srcX == 0 && backdrop.srcY == 0 && backdrop.frameWidth >= 176 && backdrop.frameHeight >= 140);
		}
	}

	@Test
	public void screensFindTheirPieces()
	{
		// Sixteen slots are filled in advance, because collectPoints writes into the Rect objects
		// it is given.
		Rect[] rects = new Rect[16];
		for(int i = 0; i < rects.length; i++)
			rects[i] = new Rect();
		for(int r = 0; r < PIECES.length; r++)
		{
			int[] p = PIECES[r];
			int n = set(p[0]).getFrame(p[1]).collectPoints(0, rects, p[2]);
			assertTrue(p[0] + " frame " + p[1] + " tag " + p[2] + ": " + n + " pieces", n >= p[3]);
		}
		// Each of the five ball sets must have exactly one tag-0 piece in each of its first 21
		// frames.
		for(int id = 8192; id < 8197; id++)
		{
			SpriteSet balls = set(id);
			for(int f = 0; f < 21; f++)
				assertEquals(id + " ball " + f, 1, balls.getFrame(f).collectPoints(0, rects, 0));
		}
	}

	@Test
	public void walkerSheetsOfEveryLevelAreShipped()
	{
		// Indices 0..4 are the stages, 5 is ENEMY_TABLE and 6 is STAGE_TABLE, which the messages
		// print as t/r.
		int[][][] tables = { LevelData.level0, LevelData.level1, LevelData.level2, LevelData.level3, LevelData.level4, LevelData.ENEMY_TABLE, LevelData.STAGE_TABLE };
		for(int t = 0; t < tables.length; t++)
			for(int r = 0; r < tables[t].length; r++)
			{
				int[] level = tables[t][r];
				// Rows with -1 have no sheet and are skipped.
				if(level[7] == -1)
					continue;
				// Column 6 must be the frame set paired with column 7, for example 15361 - 15360 +
				// 15366 = 15367.
				assertEquals(t + "/" + r, level[7] - row(level[7])[0] + row(level[7])[1], level[6]);
				assertTrue(t + "/" + r + " sheet", set(level[7]).getSlotCount() >= 15);
			}
	}

	@Test
	public void fontsCoverEveryTableAndTheAppendedCharacters()
	{
		// Characters drawn outside the tables are seeded first; every string of every table is
		// then appended, so each font must hold a glyph for each of them.
		StringBuffer text = new StringBuffer("0123456789 :?.v");
		for(int t = 0; t < TABLES.length; t++)
		{
			Localization table = ResourceLoader.openReader(TABLES[t]);
			for(int i = 0; i < 61; i++)
				text.append(table.getString(i));
		}
		for(int k = 0; k < FONTS.length; k++)
		{
			SpriteFrame[] glyphs = frames(FONTS[k]);
			assertTrue(FONTS[k] + " glyphs", glyphs.length >= 7);
			BitmapFont font = new BitmapFont();
			font.setGlyphs(glyphs);
			for(int i = 0; i < text.length(); i++)
				assertNotNull(FONTS[k] + " has no glyph for '" + text.charAt(i) + "'", font.findGlyph(text.charAt(i)));
		}
	}

	@Test
	public void languageTablesHoldAllShownStrings()
	{
		Localization first = ResourceLoader.openReader(TABLES[0]);
		for(int t = 0; t < TABLES.length; t++)
		{
			Localization table = ResourceLoader.openReader(TABLES[t]);
			assertNotNull("table " + TABLES[t], table);
			for(int id = 0; id < 61; id++)
			{
				// Every id must exist even where its text may be empty.
				assertNotNull(TABLES[t] + " has no id " + id, table.getString(id));
				// 3, 8, 12, 38, 40 and 55 are never shown
				if("/3/8/12/38/40/55/".indexOf("/" + id + "/") < 0)
					assertTrue(TABLES[t] + " id " + id + " is empty", table.getString(id).length() > 0);
			}
			// Ids 50..54 must read the same in every table as in the first one.
			for(int id = 50; id < 55; id++)
				assertEquals(TABLES[t] + " language name " + id, first.getString(id), table.getString(id));
		}
	}

	@Test
	public void shippedIdsAreKnownAndAbsentIdsReadAsNull() throws Exception
	{
		// Lists the directory that holds the music file, which is where the numeric resource files
		// live.
		String[] names = new File(ResourceTest.class.getResource("/" + MUSIC).toURI()).getParentFile().list();
		for(int i = 0; i < names.length; i++)
		{
			if(!names[i].matches("[0-9]+"))
				continue;
			int id = Integer.parseInt(names[i]);
			boolean known = id == MUSIC || id == FONTS[0] || id == FONTS[1] || id >= TABLES[0] && id <= TABLES[4];
			for(int r = 0; r < SETS.length; r++)
				known |= id >= SETS[r][0] && id < SETS[r][0] + SETS[r][2] || id >= SETS[r][1] && id < SETS[r][1] + SETS[r][2];
			assertTrue("no caller for shipped id " + id, known);
		}
		assertNotNull(ResourceLoader.openStream(MUSIC));
		// 4103 falls between the shipped sets 4102 and 4104. 4113 is the frame set it would pair
		// with (4103 - 4096 + 4106), and 7177 is one past the last table.
		assertNull(ResourceLoader.openStream(4103));
		assertNull(ResourceLoader.loadFrameSet(4113));
		assertNull(ResourceLoader.openReader(7177));
	}
}
