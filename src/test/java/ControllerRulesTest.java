/*
 * Checks the controller classes without the emulator, and each test builds its own collaborators:
 * a scripted link run through ConnectThread, a BluetoothConnection whose private stream fields are
 * replaced by reflection, the message tables of five locales, and a ConnectionManager over
 * settings kept in memory. Events are recorded as text, so a single string comparison checks both
 * their kind and their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

/**
 * The rules the controller jobs rest on, on the controller classes alone: frames in, events out;
 * the stream framing; the message files; the first page start() picks.
 */
public class ControllerRulesTest {

    @Test
    public void framesBecomeButtonAndDirectionEvents() throws Exception {
        // The link's read hands out these frames in order and then null, which ends the connection
        // as lost.
        final Vector frames = new Vector();
        frames.addElement(new byte[] { 2, 1, 5 });
        frames.addElement(new byte[] { 3, 2, -128, 127, 0, 0 });
        final StringBuffer events = new StringBuffer();
        Resources res = new Resources(1);
        res.eventListeners = new Vector();
        // One Recorder listens for button events from Resources and another for direction events
        // from the TaskListener, and both write to the same buffer, so all events land in one
        // ordered string.
        res.eventListeners.addElement(new Recorder(events));
        TaskListener stick = new TaskListener();
        stick.addListener(new Recorder(events));
        res.taskListeners = new Vector();
        res.taskListeners.addElement(stick);
        res.lifecycleHooks = new Vector();
        res.lifecycleHooks.addElement(new LifecycleHook() {
            public void onConnected() {
                events.append("start ");
            }

            public void onDisconnected(FlagItem end) {
                events.append("lost=" + end.lost);
            }
        });
        Connection2 link = new Connection2() {
            public String getAddress() {
                return "pad";
            }

            public String getUrl() {
                return "btspp://pad";
            }

            public void open() {
            }

            public byte[] read(byte[] input) {
                return frames.isEmpty() ? null : (byte[]) frames.remove(0);
            }

            public boolean isOpen() {
                return true;
            }

            public void close() {
            }
        };
        ConnectThread thread = new ConnectThread(res, link);
        // run is called on the test thread, so every event has been recorded when it returns; once
        // the frames run out, each held input is released before onDisconnected reports the loss.
        thread.run();
        // Buttons 0 and 2 are fire/select and the left soft key; x -128 is left, y 127 down
        assertEquals("start +53 +-6 +2 +6 -53 --6 -2 -6 lost=true", events.toString());
    }

    @Test
    public void streamFramesKeepTheirLengthAndEndOnATruncatedFrame() throws Exception {
        // Each frame is led by its length byte: 200 data bytes follow index 0, then a frame of 2
        // bytes, and the last length byte, 5, has only one byte after it.
        byte[] bytes = new byte[200 + 1 + 3 + 2];
        bytes[0] = (byte) 200;
        // 0xFF as the last data byte of the first frame must come back as plain data, read as -1.
        bytes[200] = (byte) 0xFF;
        bytes[201] = 2;
        bytes[202] = (byte) 0xFF;
        bytes[203] = 7;
        bytes[204] = 5;
        BluetoothConnection link = new BluetoothConnection("pad", "btspp://pad");
        set(link, "input", new BufferedByteStream(new ByteArrayInputStream(bytes), (byte) 0));
        set(link, "streamConnection", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { StreamConnection.class }, new InvocationHandler() {
                    // Every call on this StreamConnection returns null, so the link can use it
                    // without a real connection behind it.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                }));
        byte[] frame = link.read(null);
        assertEquals(200, frame[0] & 0xFF);
        assertEquals(-1, frame[200]);
        // The first frame's array is passed back in, and the result must keep that 201-byte
        // length, with only its first three bytes holding the new frame.
        frame = link.read(frame);
        assertEquals(201, frame.length);
        assertEquals(2, frame[0]);
        assertEquals(-1, frame[1]);
        assertEquals(7, frame[2]);
        // The truncated third frame makes read return null.
        assertNull(link.read(frame));
    }

    @Test
    public void everyLocaleHasAllMessages() throws Exception {
        String[] locales = { "en-US", "fr-FR", "it-IT", "de-DE", "es-ES" };
        // Message ids whose texts must all differ from one another in every locale.
        int[] entries = { 1, 2, 3, 4, 19, 20, 24 };
        for (int i = 0; i < locales.length; i++) {
            // The same instance is used for every locale, and setLocale switches the table that
            // get and format read.
            Messages messages = Messages.getInstance();
            messages.setLocale(locales[i]);
            // get(32) is null, so ids 0 to 31 are the full set checked below.
            assertNull(locales[i], messages.get(32));
            for (int id = 0; id < 32; id++) {
                // The placeholder arguments show whether a message inserts its first argument;
                // only ids 6, 7, 10, 11, 13 and 14 may contain "<0>".
                String text = messages.format(id, new String[] { "<0>", "<1>" });
                assertEquals(locales[i] + " " + id, id == 6 || id == 7 || id == 10 || id == 11 || id == 13 || id == 14,
                        text.indexOf("<0>") >= 0);
            }
            for (int a = 0; a < entries.length; a++) {
                for (int b = a + 1; b < entries.length; b++) {
                    assertEquals(false, messages.get(entries[a]).equals(messages.get(entries[b])));
                }
            }
        }
    }

    @Test
    public void startOffersTheRecentListOrGoesToTheGameWhenOff() throws Exception {
        // Labels are compared with English texts, so the locale is fixed first.
        Messages.getInstance().setLocale("en-US");
        StoredSettings settings = new StoredSettings();
        // One remembered controller makes start offer the recent list, with that controller's name
        // as its first label.
        settings.recent.addElement(ConnectionFactory.create("Pad 1", "btspp://0B10000000C0:1"));
        ProxyPage proxy = (ProxyPage) ConnectionManager.getInstance(new Resources(1), settings).currentPage();
        MenuItem recent = (MenuItem) proxy.start();
        assertEquals("Pad 1", recent.labels[0]);

        // With the controller turned off, start must return an item with code 0, which the test's
        // name calls going to the game.
        settings.enabled = false;
        proxy = (ProxyPage) ConnectionManager.getInstance(new Resources(1), settings).currentPage();
        assertEquals(0, proxy.start().code);

        // The controller menu finds its rows again on each start: "Recent controllers" goes with
        // the recent list
        MenuItem menu = (MenuItem) ConnectionManager.getInstance(new Resources(1), settings).getMainMenu();
        // onStart rebuilds the labels from the current settings, so emptying the recent list
        // changes the first row and leaves two rows.
        menu.onStart();
        assertEquals("Recent controllers", menu.labels[0]);
        settings.recent.removeAllElements();
        menu.onStart();
        assertEquals("Search for controllers", menu.labels[0]);
        assertEquals(2, menu.labels.length);
    }

    /**
     * getDeclaredField looks only at the target's own class, not its superclasses, and
     * setAccessible lets the test write private fields.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Writes each press as "+index " and each release as "-index ", so the expected string shows
     * the key code or Canvas direction each event carries.
     */
    private static class Recorder implements ScreenListener {
        private final StringBuffer events;

        Recorder(StringBuffer events) {
            this.events = events;
        }

        public void onPress(IndexedValue value) {
            events.append("+" + value.index + " ");
        }

        public void onRelease(IndexedValue value) {
            events.append("-" + value.index + " ");
        }
    }

    /**
     * Only the recent list and the enabled flag carry state here: getItem always returns null and
     * setItem discards its argument.
     */
    private static class StoredSettings implements Settings {
        boolean enabled = true;
        Vector recent = new Vector();

        public Connection2 getItem(int key) {
            return null;
        }

        public void setItem(int key, Connection2 item) {
        }

        public Vector getItems() {
            return recent;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
