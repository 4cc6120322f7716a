/*
 * Keeps the controller settings in one RecordStore record. loadSettings builds a fresh instance
 * from that record, and each setter changes the in-memory state and then calls save, which
 * rewrites the whole record. The read order and the write order must stay the same: the flag, the
 * count of keyed entries, each with its key and two strings, then the count of recent entries,
 * each with two strings. The public methods are synchronized, and save is only called from inside
 * them, so each save writes one consistent state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Controller settings kept in one record: the on/off flag, the stored controller of each slot and
 * the recent list, newest first. A controller is kept as its name and URL and rebuilt through
 * ConnectionFactory.
 */
final class SettingsLoader implements Settings {
    private static final String STORE_NAME = "controller";

    private boolean enabled = true;
    private Hashtable items = new Hashtable(1);
    private Vector recent = new Vector(1);

    private SettingsLoader() {
    }

    /**
     * A missing or unreadable record gives the defaults: on, nothing stored.
     */
    static Settings loadSettings(MIDlet midlet) {
        SettingsLoader settings = new SettingsLoader();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // Only record 1 is used: save adds it the first time and overwrites it after that.
                // An empty store keeps the defaults.
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    settings.enabled = in.readBoolean();
                    for (int i = in.readInt(); i > 0; i--) {
                        int key = in.readInt();
                        // Java evaluates arguments left to right, so the first readUTF gets the
                        // address and the second gets the URL, the same order save writes them.
                        settings.items.put(new Integer(key), ConnectionFactory.create(in.readUTF(), in.readUTF()));
                    }
                    for (int i = in.readInt(); i > 0; i--)
                        settings.recent.addElement(ConnectionFactory.create(in.readUTF(), in.readUTF()));
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return settings;
    }

    public final synchronized Connection2 getItem(int key) {
        return (Connection2)items.get(new Integer(key));
    }

    /**
     * The controller also moves to the front of the recent list.
     */
    public final synchronized void setItem(int key, Connection2 item) {
        items.put(new Integer(key), item);
        try {
            String url = item.getUrl();
            // The loop walks backwards so that removing an element does not skip the next one.
            // Every entry with the same URL is dropped, so with recent [A, B, C], setting B gives
            // [B, A, C].
            for (int i = recent.size() - 1; i >= 0; i--) {
                if (url.equals(((Connection2)recent.elementAt(i)).getUrl()))
                    recent.removeElementAt(i);
            }
        } catch (Exception e) {
        }
        recent.insertElementAt(item, 0);
        save();
    }

    public final synchronized Vector getItems() {
        // This is the live vector, not a copy, so callers see later changes to it.
        return recent;
    }

    /**
     * The on/off flag.
     */
    public final synchronized boolean isEnabled() {
        return enabled;
    }

    public final synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(enabled);
            out.writeInt(items.size());
            for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
                Integer key = (Integer)keys.nextElement();
                Connection2 item = (Connection2)items.get(key);
                out.writeInt(key.intValue());
                out.writeUTF(item.getAddress());
                out.writeUTF(item.getUrl());
            }
            out.writeInt(recent.size());
            for (int i = 0; i < recent.size(); i++) {
                Connection2 item = (Connection2)recent.elementAt(i);
                out.writeUTF(item.getAddress());
                out.writeUTF(item.getUrl());
            }
            byte[] data = bytes.toByteArray();

            // The store is opened with create set, so the first save creates it.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() > 0)
                    store.setRecord(1, data, 0, data.length);
                else
                    store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
