import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MIDlet in the emulator's headless mode inside the test's JVM. The MIDlet's
 * classes are loaded by the emulator's own class loader, so the game's fields are read through
 * that loader.
 */
public class Emulator {

    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;

    /**
     * Starts the MIDlet with the given descriptor ("game.jad" or "game-controller.jad") and
     * waits until it is current on the display.
     */
    public static void start(String jad, String rms) throws Exception {
        List args = new ArrayList(Arrays.asList(new String[] {
                "--device", "device/device.xml", "--propertiesjad", "emulator/" + jad }));
        if (rms != null) {
            args.add(0, rms);
            args.add(0, "--rms");
        }
        args.add("GloftHAWX");
        Headless.main((String[]) args.toArray(new String[args.size()]));
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != null && current() != null;
            }
        }, 20000);
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static Class gameClass(String name) throws Exception {
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    public static Object get(String className, String field) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static int getInt(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    public static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(120);
        display().keyReleased(key);
        Thread.sleep(120);
    }

    /** The pixels of the emulated display as it stands now, row by row. */
    public static int[] screen() {
        return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(50);
        }
    }
}
