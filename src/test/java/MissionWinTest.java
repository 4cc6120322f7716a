import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu -> play -> map -> mission 1 loads -> 5 -> fly and fight holding fire: the camera
 * moves, enemies spawn as the view reaches them, shots take their health, every target is
 * destroyed, the results screen shows and the map then has mission 2 open.
 */
public class MissionWinTest {

    @Test
    public void holdingFireWinsMissionOne() throws Exception {
        Play.startMission();
        Object player = Emulator.get("GameCanvas", "playerEntity");
        // The player's record gives its box; the targets are not yet in view, so not spawned.
        assertEquals(-10, ((int[]) Emulator.gameClass("Entity").getField("bounds").get(player))[0]);
        byte[] spawned = (byte[]) Emulator.get("GameCanvas", "actorFlags");
        int last = spawned.length - 1;
        assertEquals(0, spawned[last] & 1);
        int cameraY = Emulator.getInt("GameCanvas", "cameraX2");
        Play.hold(Emulator.KEY_FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "currentValue") > 0;
            }
        }, 30000);
        assertTrue(Emulator.getInt("GameCanvas", "cameraX2") < cameraY);
        assertEquals(1, spawned[last] & 1);
        Play.waitForState(8, 30000);
        Play.release(Emulator.KEY_FIRE);
        assertEquals(100, Emulator.getInt("GameCanvas", "currentValue"));
        assertTrue(Emulator.getInt("GameCanvas", "levelScore") > 0);
        // The rows count up; 5 skips to the last, then leaves for the map.
        Emulator.press('5');
        Thread.sleep(300);
        Emulator.press('5');
        Play.waitForState(16, 5000);
        assertEquals(1, Emulator.getInt("GameCanvas", "currentLevel"));
        byte[] progress = (byte[]) Emulator.get("GameCanvas", "optionFlags");
        assertEquals(0x21, progress[0] & 0x21);
        assertEquals(0x20, progress[1] & 0x20);
    }
}
