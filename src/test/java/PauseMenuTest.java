import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The pause menu, opened with the left soft key during a mission: resume, options, help and quit
 * (answered no) each return to the play or to the pause menu; restart leads to the main menu,
 * from where the mission loads again, and quit answered yes ends at the buy screen.
 */
public class PauseMenuTest {

    static void pause() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.get("GameCanvas", "canAnimate")).booleanValue();
            }
        }, 10000);
        MenusTest.press(Emulator.KEY_SOFT_LEFT, "currentNode", 19);
        assertEquals(3, Play.state());
    }

    /** Moves the cursor down to the row and selects it, then waits for the field's value. */
    static void select(int row, String field, int value) throws Exception {
        for (int i = 0; i < 6 && Emulator.getInt("GameCanvas", "cursorY") != row; i++) {
            Emulator.press(-2);
        }
        MenusTest.press(Emulator.KEY_FIRE, field, value);
    }

    @Test
    public void everyPauseMenuEntryWorks() throws Exception {
        Play.startMission();
        pause();
        select(1, "screenState", 5);

        pause();
        select(3, "currentNode", 13);
        MenusTest.press(Emulator.KEY_SOFT_RIGHT, "currentNode", 19);
        select(4, "screenState", 12);
        MenusTest.press(Emulator.KEY_SOFT_RIGHT, "screenState", 3);
        assertEquals(19, Emulator.getInt("GameCanvas", "currentNode"));
        select(5, "screenState", 7);
        MenusTest.press(Emulator.KEY_SOFT_RIGHT, "screenState", 3);
        assertEquals(19, Emulator.getInt("GameCanvas", "currentNode"));

        select(2, "screenState", 7);
        MenusTest.press(Emulator.KEY_SOFT_LEFT, "currentNode", 3);
        Thread.sleep(500);
        Play.enterMission();
        assertEquals(0, Emulator.getInt("GameCanvas", "currentLevel"));

        pause();
        select(5, "screenState", 7);
        MenusTest.press(Emulator.KEY_SOFT_LEFT, "screenState", 9999);
    }
}
