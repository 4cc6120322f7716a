/*
 * Checks that settings chosen in one run of the MIDlet are read back in the next. The first run
 * uses a record store kept in files under a fresh home folder, picks the second language, turns
 * sound off in the options and quits. A second start in the same folder must then show that
 * language's text and keep sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/**
 * The language and the sound setting chosen in one run are in force in the next, with the record
 * store kept in files (which round-trips the save record).
 */
public class SettingsKeptTest {

    static boolean soundEnabled() throws Exception {
        return ((Boolean) Emulator.get("GameCanvas", "soundEnabled")).booleanValue();
    }

    @Test
    public void languageAndSoundSurviveARestart() throws Exception {
        // A new user.home per run, named by the clock, keeps this run's file record store apart
        // from those of earlier runs.
        System.setProperty("user.home", new File("target/settings-" + System.currentTimeMillis()).getAbsolutePath());
        Emulator.start("game.jad", "file");
        BootTest.waitFor("screenState", 21, 30000);
        // Down, then fire, on the language screen (state 21) picks the entry below the first; the
        // second run expects currentLanguage 1.
        Emulator.press(-2);
        Emulator.press(Emulator.KEY_FIRE);
        BootTest.waitFor("screenState", 3, 10000);
        Thread.sleep(500);
        MenusTest.press('5', "pauseMenuIndex", 1);
        MenusTest.press(-2, "cursorY", 3);
        MenusTest.press(Emulator.KEY_FIRE, "currentNode", 13);
        MenusTest.press(-2, "cursorY", 1);
        Emulator.press(Emulator.KEY_FIRE);
        assertFalse(soundEnabled());
        MenusTest.press(Emulator.KEY_SOFT_RIGHT, "currentNode", 3);
        MenusTest.quit(Emulator.KEY_SOFT_RIGHT);

        Emulator.start("game.jad", "file");
        BootTest.waitFor("screenState", 2, 30000);
        assertEquals(1, Emulator.getInt("GameCanvas", "currentLanguage"));
        assertEquals(BootTest.source("FR", 230), BootTest.string(1230));
        assertFalse(soundEnabled());
    }
}
