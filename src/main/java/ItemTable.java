/**
 * Builds, once at class initialisation, a table of seven item rows, each nine ints wide, and
 * exposes it through the static field; unset columns stay zero.
 */
public class ItemTable {
    public static final int[][] items = createItems();

    /**
     * Each call returns a new table, and each row is a new int[9], so unassigned entries read 0;
     * row 0, for example, never sets column 5, giving price 0.
     */
    public static int[][] createItems() {
        /** Columns of one item:
         *   0 -- shot damage
         *   1 -- fire cooldown in ms
         *   3 -- hits per shot (-1 if unlimited)
         *   4 -- movement speed class
         *   5 -- price
         *   6 -- shot tile index
         *   7 -- shot animation
         *   8 -- shot animation with damage upgrade
         */
        int[][] items = new int[7][];

        items[0] = new int[9];
        items[0][0] = 5;
        items[0][1] = 500;
        items[0][2] = 1;
        items[0][3] = 1;
        items[0][7] = 3;
        items[0][8] = 12;
        items[1] = new int[9];
        items[1][0] = 10;
        items[1][1] = 300;
        items[1][2] = 1;
        items[1][3] = 1;
        items[1][5] = 2;
        items[1][6] = 3;
        items[1][7] = 3;
        items[1][8] = 12;
        items[2] = new int[9];
        items[2][0] = 5;
        items[2][1] = 400;
        items[2][2] = 2;
        items[2][3] = -1;
        items[2][5] = 3;
        items[2][6] = 6;
        items[2][7] = 3;
        items[2][8] = 12;
        // Array literals list values in column order: row 3 is damage 20, cooldown 800 ms,
        // unlimited hits (-1), price 4.
        items[3] = new int[]{20, 800, 2, -1, 1, 4, 9, 6, 15};
        items[4] = new int[]{40, 600, 1, 1, 2, 5, 12, 6, 15};
        items[5] = new int[9];
        items[5][0] = 15;
        items[5][1] = 400;
        items[5][2] = 3;
        items[5][3] = 1;
        items[5][4] = 1;
        items[5][5] = 5;
        items[5][6] = 15;
        items[5][8] = 9;
        // Like row 5, row 6 leaves column 7 at 0 and sets only column 8.
        items[6] = new int[9];
        items[6][0] = 40;
        items[6][1] = 800;
        items[6][2] = 1;
        items[6][3] = -1;
        items[6][4] = 2;
        items[6][5] = 6;
        items[6][6] = 18;
        items[6][8] = 9;
        return items;
    }
}
