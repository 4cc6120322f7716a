import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Main menu -> more games (shown, as the catalogue reports extra content) -> the catalogue's
 * screen with the title it was launched with -> any key -> back to the main menu.
 */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheCatalogueAndReturns() throws Exception {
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
    }
}
