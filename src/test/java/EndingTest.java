import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the other eight missions done, winning mission 1 completes the campaign: the results lead
 * to the ending, whose credits close with the extra content's line and prompt; 5 opens the
 * catalogue, and a key brings back the main menu.
 */
public class EndingTest {

    @Test
    public void theLastMissionWonPlaysTheEnding() throws Exception {
        Emulator.start("game.jad", null);
        Play.toMainMenu();
        byte[] progress = (byte[]) Emulator.get("GameCanvas", "optionFlags");
        for (int i = 1; i < 9; i++) {
            progress[i] |= 0x21;
        }
        Play.enterMission();
        Play.hold(Emulator.KEY_FIRE);
        Play.waitForState(8, 60000);
        Play.release(Emulator.KEY_FIRE);
        Emulator.press('5');
        Thread.sleep(300);
        Emulator.press('5');
        Play.waitForState(19, 5000);
        // The right soft key (Skip) cuts each text's fade and hold; the credits then scroll to
        // their end.
        for (int i = 0; i < 40 && Emulator.getInt("GameCanvas", "screenStep") < 9; i++) {
            Emulator.press(Emulator.KEY_SOFT_RIGHT);
            Thread.sleep(300);
        }
        BootTest.waitFor("screenStep", 10, 30000);
        assertTrue(((String) Emulator.get("GameCanvas", "creditsText")).endsWith(BootTest.string(1042)));
        MenusTest.press('5', "screenState", 15);
        assertEquals(BootTest.string(1056), Emulator.get("Options", "title"));
        MenusTest.press(Emulator.KEY_FIRE, "screenState", 3);
        assertEquals(3, Emulator.getInt("GameCanvas", "currentNode"));
    }
}
