import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Main menu -> play -> map -> mission 1 loads -> 5 -> fly and fight holding fire: the level's
 * music plays, the camera moves, enemies spawn as the view reaches them, shots take their health
 * with their sound, every target is destroyed, the results screen shows and the map then has
 * mission 2 open, which loads and is flown; with the record store kept in files, it is still
 * open after a restart.
 */
public class MissionWinTest {

    @Test
    public void holdingFireWinsMissionOne() throws Exception {
        System.setProperty("user.home", new File("target/win-" + System.currentTimeMillis()).getAbsolutePath());
        Emulator.start("game.jad", "file");
        Play.toMainMenu();
        Play.enterMission();
        // The level name "/C_ground" selects music slot 1.
        SoundTest.waitForTrack(1);
        Object player = Emulator.get("GameCanvas", "playerEntity");
        // The player's record gives its box; the targets are not yet in view, so not spawned.
        assertEquals(-10, ((int[]) Emulator.gameClass("Entity").getField("bounds").get(player))[0]);
        byte[] spawned = (byte[]) Emulator.get("GameCanvas", "actorFlags");
        int last = spawned.length - 1;
        assertEquals(0, spawned[last] & 1);
        int cameraY = Emulator.getInt("GameCanvas", "cameraPosY");
        Play.hold(Emulator.KEY_FIRE);
        // Each shot plays effect slot 7 through its pooled player.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return SoundTest.pooled(7) != null;
            }
        }, 3000);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "currentValue") > 0;
            }
        }, 30000);
        assertTrue(Emulator.getInt("GameCanvas", "cameraPosY") < cameraY);
        assertEquals(1, spawned[last] & 1);
        Play.waitForState(8, 30000);
        Play.release(Emulator.KEY_FIRE);
        assertEquals(100, Emulator.getInt("GameCanvas", "currentValue"));
        assertTrue(Emulator.getInt("GameCanvas", "levelScore") > 0);
        // Five saved scores, all above the total: the sixth place is free for it.
        byte[] scores = (byte[]) Emulator.get("GameCanvas", "highscoreData");
        for (int r = 0; r < 10; r++) {
            scores[r * 12] = (byte) (r < 5 ? 1 : 0);
            scores[r * 12 + 8] = 0x7f;
        }
        assertEquals(Boolean.TRUE, SoundTest.invoke(Emulator.gameClass("GameCanvas"), null,
                "qualifiesForRank", boolean.class, Boolean.FALSE));
        // The rows count up; 5 skips to the last, then leaves for the map.
        Emulator.press('5');
        Thread.sleep(300);
        Emulator.press('5');
        Play.waitForState(16, 5000);
        assertEquals(1, Emulator.getInt("GameCanvas", "currentLevel"));
        byte[] progress = (byte[]) Emulator.get("GameCanvas", "optionFlags");
        assertEquals(0x21, progress[0] & 0x21);
        assertEquals(0x20, progress[1] & 0x20);

        // The map goes on to mission 2, which loads and is flown; quit from its pause menu ends
        // the MIDlet through the buy screen.
        Play.enterMission();
        assertEquals(1, Emulator.getInt("GameCanvas", "currentLevel"));
        PauseMenuTest.pause();
        PauseMenuTest.select(5, "screenState", 7);
        MenusTest.confirmQuit(Emulator.KEY_SOFT_RIGHT);

        // After the restart the map opens on mission 1 and right moves to mission 2.
        Emulator.start("game.jad", "file");
        Play.toMainMenu();
        MenusTest.press(Emulator.KEY_FIRE, "screenState", 16);
        Thread.sleep(1500);
        MenusTest.press(-4, "currentLevel", 1);
        MenusTest.press(Emulator.KEY_FIRE, "screenState", 4);
    }
}
