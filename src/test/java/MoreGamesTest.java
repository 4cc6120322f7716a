import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu -> more games (shown, as the catalogue reports extra content) -> the catalogue's
 * screen with the title it was launched with -> any key -> back to the main menu. Then About: at
 * its end the credits show the extra content's line and prompt, and 5 opens the same screen.
 */
public class MoreGamesTest {

    @Test
    public void moreGamesAndAboutsEndOpenTheCatalogue() throws Exception {
        Emulator.start("game.jad", null);
        Play.toMainMenu();
        MenusTest.press(-2, "cursorY", 3);
        MenusTest.press(-2, "cursorY", 4);
        MenusTest.press(-2, "cursorY", 5);
        assertEquals(BootTest.source("EN", 232), BootTest.string(232));
        MenusTest.press(Emulator.KEY_FIRE, "screenState", 15);
        assertEquals(BootTest.string(1056), Emulator.get("Options", "title"));
        Thread.sleep(300);
        assertEquals(0, Emulator.screen()[0] & 0xFFFFFF);
        MenusTest.press(Emulator.KEY_FIRE, "screenState", 3);
        assertEquals(3, Emulator.getInt("GameCanvas", "currentNode"));

        MenusTest.press(-1, "cursorY", 1);
        MenusTest.press(-1, "cursorY", 0);
        MenusTest.press(-1, "cursorY", 8);
        MenusTest.press(-1, "cursorY", 7);
        MenusTest.press(Emulator.KEY_FIRE, "screenState", 13);
        // Down held speeds the scroll up.
        Play.hold(-2);
        Play.waitForState(19, 20000);
        Play.release(-2);
        assertTrue(((String) Emulator.get("GameCanvas", "creditsText")).endsWith(BootTest.string(1042)));
        MenusTest.press('5', "screenState", 15);
        MenusTest.press(Emulator.KEY_FIRE, "screenState", 3);
        assertEquals(3, Emulator.getInt("GameCanvas", "currentNode"));
    }
}
