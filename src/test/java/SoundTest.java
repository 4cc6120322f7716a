/*
 * Drives music and effects through the emulator's MMAPI and the game's GameThread, reached by
 * reflection through the MIDlet's loader. One MIDlet is booted for the whole class, and the tests
 * run in name order, so each starts from what the one before left: options toggles in b, then
 * volume and sound flags set by hand in c to f. Helpers read the track player, the static pool of
 * per-slot players and a WAV player's inner Clip, and wait on them with Emulator.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Music and effects through the emulator's MMAPI: the menu music, the options toggles, hiding
 * and showing the MIDlet, then the rules of the real GameThread behind them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    /**
     * The value Player.getState returns while playing (Player.STARTED in MMAPI), compared in
     * waitForTrack.
     */
    static final int STARTED = 400;

    /**
     * Waits for the language screen (state 21), presses fire, then waits for node 3, which the
     * tests treat as the main menu.
     */
    @BeforeClass
    public static void bootToMainMenu() throws Exception {
        Emulator.start("game.jad", null);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "screenState") == 21;
            }
        }, 40000);
        Emulator.press(Emulator.KEY_FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "currentNode") == 3;
            }
        }, 20000);
    }

    @Test
    public void a_menuMusicPlaysAfterTheSplash() throws Exception {
        waitForTrack(18);
        // The class name shows the emulator gave slot 18 its MIDI player.
        assertEquals("javax.microedition.media.MidiAudioPlayer", track().getClass().getName());
    }

    @Test
    public void c_musicStopsWhenHiddenAndResumesWhenShown() throws Exception {
        set("GameCanvas", "musicVolume", Integer.valueOf(90));
        // Volume is raised first, since f shows that volume 0 keeps a track slot silent.
        play(18);
        waitForTrack(18);
        Displayable canvas = Emulator.current();
        // A Form made current hides the canvas, as an incoming call would; the track player must
        // then be gone and playingTrack back at -1.
        Emulator.display().setCurrent(new Form("call"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return track() == null && Emulator.getInt("GameCanvas", "playingTrack") == -1;
            }
        }, 5000);
        // Showing the canvas again must bring slot 18 back without another play call.
        Emulator.display().setCurrent(canvas);
        waitForTrack(18);
    }

    @Test
    public void b_optionTogglesActAtOnceAndAreSaved() throws Exception {
        // Nodes count as currentNode + 1 + cursorY: from main menu node 3, node 7 is the options
        // row, whose node 13 makes 14 the music row and 15 the sound row.
        select(7);
        select(14);
        // The first music toggle sets the volume to 0 and stops the track at once.
        assertEquals(0, Emulator.getInt("GameCanvas", "musicVolume"));
        assertNull(track());
        select(14);
        assertTrue(Emulator.getInt("GameCanvas", "musicVolume") != 0);
        // Turning music back on plays slot 19 through a pooled WAV player.
        waitForWave(19);
        select(15);
        assertFalse(((Boolean) Emulator.get("GameCanvas", "soundEnabled")).booleanValue());
        // With sound off, the music toggles still act, but slot 19 keeps the same pooled object.
        select(14);
        Object jingle = pooled(19);
        select(14);
        assertTrue(jingle == pooled(19));
        select(14);
        // what a restart reads back from the record store
        set("GameCanvas", "soundEnabled", Boolean.TRUE);
        // Loading the record overwrites the true just set: soundEnabled must read false and save
        // byte 181 must be 0, so the toggles were stored when chosen.
        invoke(Emulator.gameClass("GameCanvas"), null, "saveOrLoadRecord", boolean.class, Boolean.FALSE);
        assertFalse(((Boolean) Emulator.get("GameCanvas", "soundEnabled")).booleanValue());
        assertEquals(0, ((byte[]) Emulator.get("GameCanvas", "saveData"))[181]);
    }

    @Test
    public void d_slotsGetTrackOrPooledPlayersOfTheirFormat() throws Exception {
        set("GameCanvas", "soundEnabled", Boolean.TRUE);
        // Here slot 2 gets the track player and slot 9 a pooled WAV player, and the effect leaves
        // playingTrack at 2.
        call("loadSounds", 0);
        play(2);
        waitForTrack(2);
        play(9);
        waitForWave(9);
        assertEquals(2, Emulator.getInt("GameCanvas", "playingTrack"));
        // a kept pooled sound that closed itself at its end plays again
        waitFor(9, false);
        play(9);
        waitForWave(9);
        // stopCurrent must leave no track player.
        call("stopCurrent");
        assertNull(track());
    }

    @Test
    public void e_requestsAreTakenOneAtATimeAndStopsComeFirst() throws Exception {
        // Only slot 4 is awaited; once it plays, requested reads -1, so no request is left
        // waiting.
        call("request", 4);
        call("request", 3);
        waitForTrack(4);
        assertEquals(-1, Emulator.getInt("GameThread", "requested"));
        set("GameThread", "pendingStop", Integer.valueOf(4));
        // The stop set by hand is taken before the new request: pendingStop returns to -1 with no
        // track while 1 still waits in requested, and only then does slot 1 play.
        call("request", 1);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameThread", "pendingStop") == -1;
            }
        }, 2000);
        assertNull(track());
        assertEquals(1, Emulator.getInt("GameThread", "requested"));
        waitForTrack(1);
        call("stopCurrent");
    }

    @Test
    public void f_aOneByteSlotIsDisabledAndTheTogglesGateTheirSlots() throws Exception {
        // A request for slot 6 leaves requested at -1 within 700 ms, and play(6) gives no track
        // player.
        call("request", 6);
        Thread.sleep(700);
        assertEquals(-1, Emulator.getInt("GameThread", "requested"));
        play(6);
        assertNull(track());
        set("GameCanvas", "musicVolume", Integer.valueOf(0));
        // At volume 0, track slot 3 stays silent while effect slot 8 still plays.
        play(3);
        assertNull(track());
        play(8);
        waitForWave(8);
        set("GameCanvas", "musicVolume", Integer.valueOf(90));
        set("GameCanvas", "soundEnabled", Boolean.FALSE);
        // With sound off, play(8) keeps the same pooled object; with volume back at 90, track slot
        // 3 plays again.
        Object zip = pooled(8);
        play(8);
        assertTrue(zip == pooled(8));
        play(3);
        waitForTrack(3);
    }

    /** Moves the menu cursor to the given item node and selects it. */
    static void select(int node) throws Exception {
        // At most 12 presses, so a node that is never reached ends in a failed check rather than a
        // hang.
        for (int i = 0; i < 12 && Emulator.getInt("GameCanvas", "currentNode") + 1
                + Emulator.getInt("GameCanvas", "cursorY") != node; i++) {
            Emulator.press(-2);
        }
        Emulator.press(Emulator.KEY_FIRE);
        Thread.sleep(300);
    }

    static Object audio() throws Exception {
        return Emulator.get("GameCanvas", "audio");
    }

    /** Calls a method of the game's GameThread (static ones too) with one int or none. */
    static void call(String method, int arg) throws Exception {
        // A static method ignores the target given to Method.invoke; the no-argument call passes a
        // null type so invoke looks up the method without parameters.
        invoke(Emulator.gameClass("GameThread"), audio(), method, int.class, Integer.valueOf(arg));
    }

    static void call(String method) throws Exception {
        invoke(Emulator.gameClass("GameThread"), audio(), method, null, null);
    }

    static void play(int slot) throws Exception {
        call("play", slot);
    }

    static Object invoke(Class type, Object target, String name, Class argType, Object arg)
            throws Exception {
        // getDeclaredMethod also finds private methods, which setAccessible then lets the test
        // call.
        Method m = argType == null ? type.getDeclaredMethod(name)
                : type.getDeclaredMethod(name, new Class[] {argType});
        m.setAccessible(true);
        return argType == null ? m.invoke(target) : m.invoke(target, new Object[] {arg});
    }

    static Object field(Object target, String className, String name) throws Exception {
        Field f = Emulator.gameClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(String className, String name, Object value) throws Exception {
        Field f = Emulator.gameClass(className).getDeclaredField(name);
        f.setAccessible(true);
        // The null target means only static fields can be set this way.
        f.set(null, value);
    }

    /** The track player, or null when no track plays. */
    static javax.microedition.media.Player track() throws Exception {
        // Read from the GameThread object that GameCanvas.audio holds.
        return (javax.microedition.media.Player) field(audio(), "GameThread", "currentPlayer");
    }

    static Object pooled(int slot) throws Exception {
        // players is a static array indexed by slot; a null entry means that slot has no player
        // yet.
        return ((Object[]) field(null, "GameThread", "players"))[slot];
    }

    /**
     * A track counts as playing only when playingTrack names the slot and its player reports
     * STARTED.
     */
    static void waitForTrack(final int slot) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "playingTrack") == slot && track() != null
                        && track().getState() == STARTED;
            }
        }, 5000);
    }

    /**
     * Waits until the pooled WAV player of the slot plays, or has played and closed itself at its
     * end (or, with false, has ended).
     */
    static void waitFor(final int slot, final boolean running) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object player = pooled(slot);
                if (player == null) {
                    return false;
                }
                // The WAV player holds a javax.sound Clip in its private clip field; with true,
                // running or already closed counts as played, and with false, not running counts
                // as ended.
                Field field = player.getClass().getDeclaredField("clip");
                field.setAccessible(true);
                javax.sound.sampled.Clip clip = (javax.sound.sampled.Clip) field.get(player);
                return running ? clip.isRunning() || !clip.isOpen() : !clip.isRunning();
            }
        }, 5000);
    }

    static void waitForWave(int slot) throws Exception {
        waitFor(slot, true);
        // The class name shows the slot was given the sampled (WAV) player.
        assertEquals("javax.microedition.media.SampledAudioPlayer", pooled(slot).getClass().getName());
    }
}
