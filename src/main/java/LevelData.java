// Walker rows of every stage. Columns of a row:
//   0 -- hit points
//   1 -- ms to cross the 176-pixel screen (> 0)
//   2 -- contact damage
//   3 -- pool size (0 if the row has no sheet)
//   4 -- spawn cooldown in ms
//   5 -- walker kind 0..5
//   6 -- frame set id (-1 = row unused)
//   7 -- sprite set id (-1 = row unused)
// Sheets: 15360/15366 kinds 0 and 1, 15361/15367 kind 2, 15362/15368 kind 3,
// 15363/15369 kind 4, 15364/15370 kind 5.
public class LevelData
{
	public static int[][] level0 = new int[][]
	{
		{ 10, 7000, 10, 3, 1500, 0, 15366, 15360 },
		{ 15, 6000, 10, 2, 4000, 1, 15366, 15360 }
	};

	public static int[][] level1 = new int[][]
	{
		{ 15, 6500, 10, 3, 1500, 0, 15366, 15360 },
		{ 15, 6000, 10, 2, 3000, 1, 15366, 15360 },
		{ 20, 7000, 15, 2, 5000, 2, 15367, 15361 }
	};

	public static int[][] level2 = new int[][]
	{
		{ 20, 6000, 10, 3, 1500, 0, 15366, 15360 },
		{ 20, 6500, 15, 2, 4000, 2, 15367, 15361 },
		{ 15, 5500, 20, 2, 5000, 3, 15368, 15362 },
		{ 10, 6000, 15, 2, 4000, 5, 15370, 15364 }
	};

	public static int[][] level3 = new int[][]
	{
		{ 25, 5500, 15, 3, 1500, 0, 15366, 15360 },
		{ 25, 5500, 15, 2, 3000, 1, 15366, 15360 },
		{ 20, 5000, 20, 2, 4000, 3, 15368, 15362 },
		{ 30, 4000, 15, 2, 5000, 4, 15369, 15363 },
		{ 15, 5500, 15, 2, 4000, 5, 15370, 15364 }
	};

	public static int[][] level4 = new int[][]
	{
		{ 30, 5000, 15, 3, 1500, 0, 15366, 15360 },
		{ 30, 5000, 15, 2, 3000, 1, 15366, 15360 },
		{ 30, 6000, 20, 2, 4000, 2, 15367, 15361 },
		{ 25, 4500, 20, 2, 4000, 3, 15368, 15362 },
		{ 40, 4000, 20, 2, 5000, 4, 15369, 15363 },
		{ 20, 5000, 15, 2, 4000, 5, 15370, 15364 }
	};

	public static int[][] LEVEL_0 = level0;
	public static int[][] LEVEL_1 = level1;
	public static int[][] LEVEL_2 = level2;
	public static int[][] LEVEL_3 = level3;
	public static int[][] LEVEL_4 = level4;

	// level-1 boss minions: rows 0, 1, 2 and 4 are used
	public static int[][] ENEMY_TABLE = new int[][]
	{
		{ 15, 6000, 10, 2, 0, 0, 15366, 15360 },
		{ 15, 6000, 10, 1, 0, 1, 15366, 15360 },
		{ 20, 7000, 15, 1, 0, 2, 15367, 15361 },
		{ 0, 5000, 0, 0, 0, 0, -1, -1 },
		{ 15, 5000, 20, 1, 0, 3, 15368, 15362 }
	};

	// level-4 boss: exactly five rows with a kind other than 4
	public static int[][] STAGE_TABLE = new int[][]
	{
		{ 30, 5000, 15, 1, 0, 0, 15366, 15360 },
		{ 30, 5000, 15, 1, 0, 1, 15366, 15360 },
		{ 30, 6000, 20, 1, 0, 2, 15367, 15361 },
		{ 25, 4500, 20, 1, 0, 3, 15368, 15362 },
		{ 20, 5000, 15, 1, 0, 5, 15370, 15364 }
	};
}
