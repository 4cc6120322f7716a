import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Flying into the hills destroys the plane: the mission is lost (state 7); back in the main
 * menu, play leads to the map and mission 1 is flown again.
 */
public class MissionLossTest {

    @Test
    public void crashingLosesAndTheMissionCanBeFlownAgain() throws Exception {
        Play.startMission();
        Play.hold('4');
        Play.waitForState(7, 20000);
        Play.release('4');
        assertTrue(Play.field(Emulator.get("GameCanvas", "playerEntity"), "health") <= 0);
        assertEquals(0, Emulator.getInt("GameCanvas", "currentValue"));
        Emulator.press(Emulator.KEY_SOFT_RIGHT);
        Play.waitForState(3, 5000);
        Thread.sleep(500);
        Play.enterMission();
        assertEquals(0, Emulator.getInt("GameCanvas", "currentLevel"));
    }
}
