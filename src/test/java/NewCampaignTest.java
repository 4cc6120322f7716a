import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Main menu -> new campaign -> confirm -> difficulty -> plane choice (right once: the second
 * plane) -> no training -> map -> mission 1 loads with the chosen plane.
 */
public class NewCampaignTest {

    @Test
    public void newCampaignLeadsThroughThePlaneChoice() throws Exception {
        Emulator.start("game.jad", null);
        Play.toMainMenu();
        MenusTest.press(-1, "cursorY", 1);
        MenusTest.press(-1, "cursorY", 0);
        assertEquals(BootTest.source("EN", 248), BootTest.string(248));
        MenusTest.press(Emulator.KEY_FIRE, "screenState", 16);
        assertEquals(0, Emulator.getInt("GameCanvas", "screenStep"));
        MenusTest.press(Emulator.KEY_SOFT_LEFT, "screenStep", 1);
        Emulator.press(Emulator.KEY_FIRE);
        BootTest.waitFor("screenStep", 3, 10000);
        // The chosen plane slides in and is drawn with its pointer before keys are read.
        Thread.sleep(1000);
        MenusTest.press(-4, "selectedPlane", 1);
        MenusTest.press(Emulator.KEY_FIRE, "screenStep", 4);
        MenusTest.press(Emulator.KEY_SOFT_RIGHT, "screenStep", 6);
        Thread.sleep(1500);
        MenusTest.press(Emulator.KEY_FIRE, "screenState", 4);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "screenStep") >= 100;
            }
        }, 30000);
        Emulator.press('5');
        Play.waitForState(5, 5000);
        assertEquals(1, Emulator.getInt("GameCanvas", "selectedPlane"));
        byte[] planes = (byte[]) Emulator.get("GameCanvas", "planeTypes");
        assertEquals(planes[1], Play.field(Emulator.get("GameCanvas", "playerEntity"), "type"));
    }
}
