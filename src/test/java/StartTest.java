import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The MIDlet starts in the emulator and its canvas paints the first screen: the first paint
 * moves the game from its boot state to the loading screen.
 */
public class StartTest {

    @Test
    public void canvasPaintsTheLoadingScreen() throws Exception {
        Emulator.start("game.jad", null);
        assertEquals("GameCanvas", Emulator.current().getClass().getName());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "screenState") == 17;
            }
        }, 10000);
    }
}
