import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * The controller part of the real MIDlet (ZEEMOTE: YES) over BlueCove's emulated radio, with the
 * controller stand-in in the same JVM on a Bluetooth stack of its own. The game's stack is the
 * default one, since the game makes its own threads.
 */
public class ControllerTest {

    private PipedOutputStream typed;

    @Test
    public void searchConnectPlayDisconnectAndRestart() throws Exception {
        // A private home directory, emptied first, makes this a first start with nothing stored,
        // and the restarts later in the test keep what the game saved there.
        System.setProperty("user.home", new File("target/home-controller").getAbsolutePath());
        deleteAll(new File("target/home-controller"));
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        // With thread-local stacks on, getting the local device creates this thread's stack;
        // making its id the default lets the threads the game starts use it, while the pad thread
        // sets up a stack of its own.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        LocalDevice.getLocalDevice();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());

        // First start, nothing stored: a search, which finds nothing while the pad is off
        Emulator.start("game-controller.jad", "file");
        waitShown("Searching for controllers...");
        waitShown("No controllers found.");
        command("OK");
        startPad();
        // The pad is started only after the first search has failed, so this second search finds
        // exactly one device.
        choose("Search for controllers");
        waitShown("Found 1 device(s)...");
        choose("Pad 1");
        waitShown("Connected to Pad 1.");
        waitGame();
        assertTrue(flag("zeemoteEnabled"));

        // The stick sets the direction flags that paint turns into keypad presses while playing
        type("-128 -100");
        waitTrue("leftPressed");
        waitTrue("upPressed");
        type("0 0");
        waitFalse("leftPressed");
        // Button 0 presses fire/select: keyPressed stores the key minus '2'
        type("b 1");
        waitKey('5' - '2');
        type("b 0");

        // In a mission the stick held left moves the plane left through keypad 4; up and left
        // together press 1
        Play.toMainMenu();
        Play.enterMission();
        // Movement is checked on the player entity's own fields rather than on the screen.
        final Object plane = Emulator.get("GameCanvas", "playerEntity");
        final int x = Play.field(plane, "posX");
        type("-128 0");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Play.field(plane, "posX") < x;
            }
        }, 5000);
        type("-128 -100");
        waitKey('1' - '2');
        type("0 0");
        // Down and right together press 9 alone, which moves the plane right and down
        final int x2 = Play.field(plane, "posX");
        // The y position is taken relative to cameraPosY, so scrolling of the camera does not hide
        // the plane's own downward movement.
        final int y2 = Play.field(plane, "posY") - Emulator.getInt("GameCanvas", "cameraPosY");
        type("127 100");
        // The array keeps the last pressedKeys snapshot, so the mask check after the wait tests
        // the same value that ended it.
        final int[] keys = new int[1];
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                keys[0] = Emulator.getInt("GameCanvas", "pressedKeys");
                return (keys[0] & 0x20000) != 0;
            }
        }, 5000);
        assertEquals(0, keys[0] & 0x14000);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Play.field(plane, "posX") > x2
                        && Play.field(plane, "posY") - Emulator.getInt("GameCanvas", "cameraPosY") > y2;
            }
        }, 5000);
        type("0 0");

        // The game's controller option: disconnect from the connected menu, then connect to the
        // last one from the main menu
        controllerOption();
        // After Disconnect the controller stays turned on until Turn controller off; OK and Back
        // then return to the game with the flag cleared.
        choose("Disconnect");
        waitShown("Disconnected from Pad 1.");
        choose("Turn controller off");
        waitShown("Controller is now off.");
        command("OK");
        command("Back");
        waitGame();
        assertTrue(!flag("zeemoteEnabled"));
        controllerOption();
        choose("Connect to last controller");
        waitShown("Connected to Pad 1.");
        waitGame();

        // The pad goes away during play
        typed.close();
        waitShown("Connection to the controller was lost.");
        command("OK");
        waitShown("Search for controllers");

        // Restart: the choice "off" is kept, so the game comes at once
        restart();
        waitGame();
        controllerOption();
        choose("Turn controller on");
        command("OK");
        // Restart with the controller on: the recent list, and behind it connect to last
        restart();
        // With the controller on and Pad 1 remembered, the restart shows the recent list; the pad
        // starts only after that, and Cancel leaves the list for the menu that holds Connect to
        // last controller.
        waitShown("Pad 1");
        startPad();
        command("Cancel");
        choose("Connect to last controller");
        waitShown("Connected to Pad 1.");
        waitGame();
    }

    private void startPad() throws Exception {
        // Each call makes a new pipe and replaces typed, so nothing is written to the pad from an
        // earlier call.
        typed = new PipedOutputStream();
        final ControllerDevice pad = new ControllerDevice(new PipedInputStream(typed));
        final Object ready = new Object();
        // The pad thread sets up its own Bluetooth stack at the pad's address, opens the pad and
        // then signals ready; the pad runs as a Runnable on one more thread while serve blocks
        // this one.
        Thread thread = new Thread() {
            public void run() {
                try {
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                    BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", ControllerDevice.ADDRESS);
                    pad.open();
                    synchronized (ready) {
                        ready.notify();
                    }
                    new Thread(pad).start();
                    pad.serve();
                    // Frees the pad's address for the next one
                    BlueCoveImpl.shutdownThreadBluetoothStack();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // The lock is taken before the thread starts, so the pad thread cannot notify until wait
        // has released the lock, and the signal cannot be missed; wait gives up after ten seconds.
        synchronized (ready) {
            thread.start();
            ready.wait(10000);
        }
    }

    private void restart() throws Exception {
        // Keeping the old instance lets the wait below tell when the emulator holds a new MIDlet
        // rather than the destroyed one.
        final MIDlet old = Emulator.midlet();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Emulator.start("game-controller.jad", "file");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.midlet() != old;
            }
        }, 10000);
    }

    private void type(String line) throws Exception {
        typed.write((line + "\n").getBytes());
        // flush makes the line available to the pad's reading end at once.
        typed.flush();
    }

    private static boolean flag(String name) throws Exception {
        // Reads a public boolean field of the MIDlet or, when it has none, the static field of the
        // same name in the other game class.
        Object midlet = Emulator.midlet();
        try {
            return ((Boolean) midlet.getClass().getField(name).get(midlet)).booleanValue();
        } catch (NoSuchFieldException e) {
            return ((Boolean) Emulator.get("GloftHAWX", name)).booleanValue();
        }
    }

    private static void waitTrue(final String name) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return flag(name);
            }
        }, 5000);
    }

    private static void waitFalse(final String name) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !flag(name);
            }
        }, 5000);
    }

    private static void waitKey(final int keyCode) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameCanvas", "keyCode") == keyCode;
            }
        }, 5000);
    }

    /** The game's controller option: options node 17 chosen in the game's menu. */
    private static void controllerOption() throws Exception {
        Class game = Emulator.gameClass("GameCanvas");
        Field node = game.getDeclaredField("currentNode");
        node.setAccessible(true);
        int was = node.getInt(null);
        // The node is set to 17 minus one minus the cursor row, e.g. 14 for cursorY 2, so that
        // adding the cursor row plus one gives 17; the old node is put back after the call.
        node.setInt(null, 17 - 1 - Emulator.getInt("GameCanvas", "cursorY"));
        Method action = game.getDeclaredMethod("handleNodeAction", new Class[] { Boolean.TYPE });
        action.setAccessible(true);
        action.invoke(null, new Object[] { Boolean.TRUE });
        node.setInt(null, was);
    }

    private static void waitGame() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current().getClass().getName().equals("GameCanvas");
            }
        }, 10000);
    }

    /** Waits until the current screen shows the text as its title, a line or a list entry. */
    private static Displayable waitShown(final String text) throws Exception {
        final Displayable[] shown = new Displayable[1];
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Displayable d = Emulator.current();
                // A List matches on any of its entries, and a Form matches only when the text of
                // its first item equals the text exactly.
                if (d instanceof List) {
                    for (int i = 0; i < ((List) d).size(); i++) {
                        if (((List) d).getString(i).equals(text)) {
                            shown[0] = d;
                        }
                    }
                } else if (d instanceof Form && ((Form) d).size() > 0) {
                    if (text.equals(((StringItem) ((Form) d).get(0)).getText())) {
                        shown[0] = d;
                    }
                }
                return shown[0] != null;
            }
        }, 15000);
        return shown[0];
    }

    private static void choose(String entry) throws Exception {
        List list = (List) waitShown(entry);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Every entry equal to the text is selected in turn, so the last one stays
                // selected when fire confirms.
                list.setSelectedIndex(i, true);
            }
        }
        Emulator.press(Emulator.KEY_FIRE);
    }

    private static void command(final String label) throws Exception {
        final Command[] found = new Command[1];
        // getCommands is not part of the public MIDP API, so it is called by reflection, and the
        // current screen's commands are searched again on each poll until one with the label
        // appears.
        final Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                Vector all = (Vector) commands.invoke(Emulator.current(), new Object[0]);
                for (int i = 0; i < all.size(); i++) {
                    if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                        found[0] = (Command) all.elementAt(i);
                    }
                }
                return found[0] != null;
            }
        }, 10000);
        // The command goes to the display's commandAction together with the current screen, as if
        // the user had chosen it.
        Emulator.display().commandAction(found[0], Emulator.current());
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there;
        // delete then removes the entry itself, and a failed delete is ignored.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteAll(files[i]);
        }
        file.delete();
    }
}
