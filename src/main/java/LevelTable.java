/**
 * Five level rows, each holding a pair of integer values.
 */
public interface LevelTable {
    public static final int[][] levels = new int[][]{new int[]{50, 3}, new int[]{60, 3}, new int[]{70, 3}, new int[]{80, 4}, new int[]{100, 4}};
}
