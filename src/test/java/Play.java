import java.lang.reflect.Field;

/**
 * Steps shared by the play tests: from the main menu into mission 1, and the play's state read
 * through the MIDlet's class loader.
 */
public class Play {

    /** Starts the game and goes main menu -> play -> mission map -> mission 1, into the play. */
    public static void startMission() throws Exception {
        Emulator.start("game.jad", null);
        toMainMenu();
        enterMission();
    }

    /** From the start, past the language choice and the splash, to the main menu. */
    public static void toMainMenu() throws Exception {
        while (state() != 3) {
            if (state() == 21 || state() == 1) {
                Emulator.press(Emulator.KEY_FIRE);
            }
            Thread.sleep(200);
        }
        // A key leaves the title for the menu.
        Thread.sleep(500);
        Emulator.press(Emulator.KEY_FIRE);
        Thread.sleep(500);
    }

    /**
     * From the main menu (or the map): play, the item it starts on, opens the map, where fire
     * loads the chosen mission; 5 ends the wait after its progress bar.
     */
    public static void enterMission() throws Exception {
        pressUntil(Emulator.KEY_FIRE, 16);
        pressUntil(Emulator.KEY_FIRE, 4);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "screenStep") >= 100;
            }
        }, 30000);
        Emulator.press('5');
        waitForState(5, 5000);
    }

    /** Presses the key until the screen state follows, as a user does when a screen is not ready yet. */
    static void pressUntil(int key, int state) throws Exception {
        for (int i = 0; i < 10 && state() != state; i++) {
            Emulator.press(key);
            Thread.sleep(500);
        }
        waitForState(state, 5000);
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
