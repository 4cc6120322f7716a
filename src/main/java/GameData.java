/**
 * Members the game uses; the behaviour is filled in by the resources/play work.
 */
public final class GameData {
    /** Seven weights per difficulty choice. */
    public static int[] scoreWeights = new int[28];
    /** Starting lives per difficulty choice; -1 shows the unlimited text. */
    public static int[] startValues = new int[4];
    public static int[] spawnMax = new int[4];
    /** Three rank thresholds per level. */
    public static int[] rankThresholds = new int[27];
    public static int[] healthTable = new int[4];
    public static int[] countIndex = new int[64];
    public static int[] boundsTable = new int[256];
}
