import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * One controller slot: its listeners, its connection thread and the table that turns its buttons
 * into the game's keys. Managers are keyed by the object itself, so equals stays identity.
 */
public final class Resources {
    /**
     * Guards the listener vectors and the start of a connection.
     */
    public final Object lock = new Object();
    public Vector taskListeners;
    public Vector eventListeners;
    public Vector lifecycleHooks;
    /**
     * Set by BluetoothTask when it starts a connection.
     */
    ConnectThread connectThread;
    public final int settingsKey;
    public final Declaration declaration;

    /**
     * Button i of the controller presses key indexes[i]: fire/select, bomb, left and right soft
     * keys.
     */
    static final class Declaration {
        final int[] indexes;

        Declaration(int[] indexes) {
            this.indexes = indexes;
        }
    }

    public Resources(int slot) {
        settingsKey = slot;
        declaration = new Declaration(new int[] { Canvas.KEY_NUM5, Canvas.KEY_STAR, -6, -7 });
    }

    public final boolean isConnected() {
        ConnectThread thread = connectThread;
        return thread != null && thread.connected;
    }

    /**
     * True while a connection is being made or is open.
     */
    public final boolean isRunning() {
        ConnectThread thread = connectThread;
        return thread != null && thread.thread.isAlive();
    }

    /**
     * Closes the link and waits for the connection thread to end, so isConnected is false on
     * return.
     */
    public final void disconnect() throws IOException {
        ConnectThread thread = connectThread;
        if (thread != null) {
            try {
                thread.stop();
            } finally {
                try {
                    thread.thread.join();
                } catch (InterruptedException e) {
                }
                connectThread = null;
            }
        }
    }

    public final void stop() {
        try {
            disconnect();
        } catch (IOException e) {
        }
    }
}
