import java.lang.reflect.Field;

/**
 * Steps shared by the play tests: from the main menu into mission 1, and the play's state read
 * through the MIDlet's class loader.
 */
public class Play {

    /** Starts the game and goes main menu -> play -> mission map -> mission 1, into the play. */
    public static void startMission() throws Exception {
        Emulator.start("game.jad", null);
        while (state() != 3) {
            if (state() == 21 || state() == 1) {
                Emulator.press(Emulator.KEY_FIRE);
            }
            Thread.sleep(200);
        }
        // A key leaves the title for the menu; play is the item it starts on, and opens the map.
        Thread.sleep(500);
        Emulator.press(Emulator.KEY_FIRE);
        Thread.sleep(500);
        Emulator.press(Emulator.KEY_FIRE);
        waitForState(16, 5000);
        Thread.sleep(1500);
        Emulator.press(Emulator.KEY_FIRE);
        waitForState(4, 5000);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "currentLevelIndex") >= 100;
            }
        }, 30000);
        Emulator.press('5');
        waitForState(5, 5000);
    }

    public static int state() throws Exception {
        return Emulator.getInt("GameCanvas", "screenState");
    }

    public static void waitForState(final int state, long millis) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        }, millis);
    }

    /** A field of an Entity object. */
    public static int field(Object entity, String name) throws Exception {
        Field f = Emulator.gameClass("Entity").getField(name);
        return ((Number) f.get(entity)).intValue();
    }

    public static Object entity(int slot) throws Exception {
        return ((Object[]) Emulator.get("GameCanvas", "entities"))[slot];
    }

    /** Holds a key down until release is called. */
    public static void hold(int key) {
        Emulator.display().keyPressed(key);
    }

    public static void release(int key) {
        Emulator.display().keyReleased(key);
    }
}
