import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The main menu's entries as a user walks them: options (music, sound, controller, language),
 * help, high scores, about and quit. The cursor steps over hidden rows and back returns to the
 * node that opened a submenu. The console, kept in log, shows the addresses the emulator is asked
 * to open.
 */
public class MenusTest {

    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static int get(String field) throws Exception {
        return Emulator.getInt("GameCanvas", field);
    }

    static boolean flag(String className, String field) throws Exception {
        return ((Boolean) Emulator.get(className, field)).booleanValue();
    }

    static void press(int key, String field, int value) throws Exception {
        Emulator.press(key);
        BootTest.waitFor(field, value, 5000);
    }

    /**
     * From the main menu: quit, confirm, and leave the buy screen with the given key (the right
     * soft key goes without the address).
     */
    static void quit(int key) throws Exception {
        press(-1, "cursorY", 1);
        press(-1, "cursorY", 0);
        press(-1, "cursorY", 8);
        press(Emulator.KEY_FIRE, "screenState", 7);
        confirmQuit(key);
    }

    /** From the quit question: yes, then leave the buy screen with the given key. */
    static void confirmQuit(int key) throws Exception {
        press(Emulator.KEY_SOFT_LEFT, "screenState", 9999);
        final Class midlet = Emulator.gameClass("GloftHAWX");
        Emulator.display().keyPressed(key);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return midlet.getField("instance").get(null) == null;
            }
        }, 5000);
    }

    @Test
    public void everyMainMenuEntryWorks() throws Exception {
        final PrintStream console = System.out;
        PrintStream both = new PrintStream(new OutputStream() {
            public void write(int b) {
                log.write(b);
                console.write(b);
            }
        }, true);
        System.setOut(both);
        System.setErr(both);
        Emulator.start("game.jad", null);
        BootTest.waitFor("screenState", 21, 30000);
        Emulator.press(Emulator.KEY_FIRE);
        BootTest.waitFor("screenState", 3, 10000);
        Thread.sleep(500);
        press('5', "pauseMenuIndex", 1);

        press(-1, "cursorY", 1);
        press(-1, "cursorY", 0);
        press(-1, "cursorY", 8);
        press(-2, "cursorY", 0);
        press(-2, "cursorY", 1);
        press(-2, "cursorY", 2);

        press(-2, "cursorY", 3);
        press(Emulator.KEY_FIRE, "currentNode", 13);
        int volume = get("musicVolume");
        press(Emulator.KEY_FIRE, "musicVolume", 0);
        press(Emulator.KEY_FIRE, "musicVolume", volume);
        press(-2, "cursorY", 1);
        Emulator.press(Emulator.KEY_FIRE);
        assertFalse(flag("GameCanvas", "soundEnabled"));
        Emulator.press(Emulator.KEY_FIRE);
        assertTrue(flag("GameCanvas", "soundEnabled"));
        // Without the controller part the controller row stays off and does nothing.
        press(-2, "cursorY", 3);
        Emulator.press(Emulator.KEY_FIRE);
        assertFalse(flag("GloftHAWX", "zeemoteEnabled"));
        press(-2, "cursorY", 4);
        press(Emulator.KEY_FIRE, "currentLanguage", 1);
        assertEquals(BootTest.source("FR", 234), BootTest.string(1234));
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.KEY_FIRE);
        }
        assertEquals(0, get("currentLanguage"));
        assertEquals(BootTest.source("EN", 234), BootTest.string(1234));
        press(Emulator.KEY_SOFT_RIGHT, "currentNode", 3);

        press(-2, "cursorY", 3);
        press(-2, "cursorY", 4);
        press(Emulator.KEY_FIRE, "screenState", 12);
        press(Emulator.KEY_SOFT_RIGHT, "screenState", 3);

        press(-2, "cursorY", 3);
        press(-2, "cursorY", 4);
        press(-2, "cursorY", 5);
        press(-2, "cursorY", 6);
        press(Emulator.KEY_FIRE, "screenState", 14);
        BootTest.waitFor("screenStep", 90, 2000);
        press(Emulator.KEY_SOFT_RIGHT, "screenState", 3);

        press(-1, "cursorY", 1);
        press(-1, "cursorY", 0);
        press(-1, "cursorY", 8);
        press(-1, "cursorY", 7);
        press(Emulator.KEY_FIRE, "screenState", 13);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return get("screenStep") > 40;
            }
        }, 5000);
        press(Emulator.KEY_SOFT_RIGHT, "screenState", 3);

        // Quit asks first, then leaves through the full-version notice: 5 there opens the
        // descriptor's full-version address and ends the MIDlet.
        String url = Emulator.midlet().getAppProperty("MIDLET-FULLVERSION-URL");
        quit('5');
        assertTrue(log.toString().contains("URL: " + url));
    }
}
