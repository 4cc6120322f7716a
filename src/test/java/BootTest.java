/*
 * Starts the game fresh in the emulator and follows its static screenState through the splash, the
 * language choice and the menu. It then compares texts returned by getString with the slots of the
 * English source file. Ids above 1000 are expected to resolve to the slot id minus 1000, and the
 * slots on both sides of 243 must still match.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A first start: loading screen, splash, the language choice, the title and the main menu; and
 * the string table behind them, whose count is big-endian and whose entry 243 is dropped.
 */
public class BootTest {

    /**
     * Polls the static int field of GameCanvas until it equals the value, giving up after the
     * given milliseconds.
     */
    static void waitFor(final String field, final int value, long millis) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", field) == value;
            }
        }, millis);
    }

    static String string(int id) throws Exception {
        return (String) Emulator.gameClass("GameCanvas").getMethod("getString", int.class).invoke(null, id);
    }

    /** The text of one slot in a language's source file. */
    static String source(String language, int slot) throws Exception {
        for (String line : Files.readAllLines(new File("src/main/data/strings/" + language + ".txt").toPath(),
                StandardCharsets.UTF_8)) {
            // A matching line reads "<slot> <text>", so the text starts after the first space; an
            // absent slot yields an empty string.
            if (line.startsWith(slot + " ")) {
                return line.substring(line.indexOf(' ') + 1);
            }
        }
        return "";
    }

    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        Emulator.start("game.jad", null);
        waitFor("screenState", 1, 10000);
        assertEquals(source("EN", 3), Emulator.get("GameCanvas", "splashText"));
        waitFor("screenState", 21, 20000);
        assertEquals(0, Emulator.getInt("GameCanvas", "languageIndex"));
        // Key code -2 moves the language cursor from 0 to 1, and -1 moves it back before fire
        // confirms, which the English string check below relies on.
        Emulator.press(-2);
        assertEquals(1, Emulator.getInt("GameCanvas", "languageIndex"));
        Emulator.press(-1);
        Emulator.press(Emulator.KEY_FIRE);
        waitFor("screenState", 3, 10000);
        assertEquals(0, Emulator.getInt("GameCanvas", "pauseMenuIndex"));
        assertEquals(source("EN", 6), string(6));
        // The pause gives the menu time to take input before key '5' moves the selection.
        Thread.sleep(500);
        Emulator.press('5');
        waitFor("pauseMenuIndex", 1, 2000);
        assertEquals(3, Emulator.getInt("GameCanvas", "currentNode"));
        assertEquals(2, Emulator.getInt("GameCanvas", "cursorY"));
        assertEquals(source("EN", 230), string(1230));

        // 267 entries are left in the table once entry 243 is dropped.
        assertEquals(267, ((String[]) Emulator.get("GameCanvas", "stringTable")).length);
        assertEquals(source("EN", 242), string(242));
        assertEquals(source("EN", 244), string(244));
        assertEquals(source("EN", 265), string(1265));
    }
}
