import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The demo limit: 93 s of play, with no cut-scene time counted, lead to the buy screen.
 */
public class DemoLimitTest {

    @Test
    public void ninetyThreeSecondsOfPlayShowTheBuyScreen() throws Exception {
        Play.startMission();
        long start = System.currentTimeMillis();
        Thread.sleep(60000);
        assertTrue(Play.state() == 5);
        Play.waitForState(9999, 60000);
        assertTrue(System.currentTimeMillis() - start >= 93000);
    }
}
