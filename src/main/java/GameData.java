/**
 * The play's tables.
 */
public final class GameData {
    /**
     * Seven weights per difficulty choice: the bonus for every target destroyed, the bonus per
     * percent of targets otherwise, per point of armour left, per enemy plane downed, an unused
     * weight, the bonus for a mission without a hit, and the percent the mission score counts.
     */
    public static int[] scoreWeights = {
        1000, 8, 2, 50, 0, 500, 100,
        1500, 12, 3, 75, 0, 750, 125,
        2000, 16, 4, 100, 0, 1000, 150,
        3000, 24, 6, 150, 0, 1500, 200
    };
    /** Continues per difficulty choice; -1 shows the unlimited text. */
    public static int[] startValues = {-1, 5, 3, 1};
    /** For kinds 8 and 54: every (n+1)th child of a group keeps its marker. */
    public static int[] spawnMax = {2, 2, 2, 2};
    /** Three rank thresholds per level, on the mission score. */
    public static int[] rankThresholds = {
        900, 1300, 1700,
        1000, 1500, 2000,
        1100, 1600, 2100,
        1200, 1700, 2200,
        1300, 1800, 2300,
        1400, 1900, 2400,
        1500, 2000, 2500,
        1600, 2100, 2600,
        1700, 2200, 2700
    };
    /** The player's plane's health per game difficulty. */
    public static int[] healthTable = {100, 80, 60, 40};
    /** Per kind, the params index of the number of children; the two after it hold their offsets. */
    public static int[] countIndex = new int[64];
    /** Bottom edges (px) for kind 23 by its params[2]. */
    public static int[] boundsTable = new int[256];

    static {
        countIndex[11] = 4;
    }
}
