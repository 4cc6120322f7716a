import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

/**
 * Opens the link to a controller under a timeout, then reads its frames until the link ends and
 * passes them on to the listeners of its Resources.
 *
 * Frames are [length][payload...] as BluetoothConnection.read returns them. Payload byte 0 is the
 * type: 1 = buttons, then one byte of button bits (bit i set = button i held); 2 = stick, then x
 * and y as signed bytes (-128..127, 0 = centre, negative = left or up).
 */
final class ConnectThread implements Runnable {
    private static final int FRAME_BUTTONS = 1;
    private static final int FRAME_STICK = 2;

    /**
     * A service search alone may take a minute, so the connect gets 90 s.
     */
    private static final long CONNECT_TIMEOUT = 90000L;

    private static Timer timer = new Timer();

    final Thread thread;
    private final Resources res;
    private final Connection2 target;

    volatile Throwable error;
    volatile boolean connected;
    volatile boolean finished;
    private volatile boolean stopRequested;
    private int buttons;

    ConnectThread(Resources res, Connection2 target) {
        this.res = res;
        this.target = target;
        thread = new Thread(this);
    }

    synchronized void waitUntilDone() throws InterruptedException {
        while (!finished)
            wait();
    }

    /**
     * Called on timeout: the connect counts as failed, and a link that opens later is closed.
     */
    final void abort() {
        synchronized (this) {
            if (finished)
                return;
            stopRequested = true;
            finished = true;
            notifyAll();
        }
        try {
            target.close();
        } catch (IOException e) {
        }
    }

    final void stop() throws IOException {
        stopRequested = true;
        target.close();
    }

    public final void run() {
        TimeoutTask timeout = new TimeoutTask(this);
        timer.schedule(timeout, CONNECT_TIMEOUT);
        try {
            target.open();
        } catch (Throwable e) {
            error = e;
        }
        timeout.cancel();

        synchronized (this) {
            if (error == null && !stopRequested)
                connected = true;
            finished = true;
            notifyAll();
        }

        if (connected) {
            Vector hooks = res.lifecycleHooks;
            for (int i = 0; hooks != null && i < hooks.size(); i++)
                ((LifecycleHook)hooks.elementAt(i)).onConnected();

            byte[] frame = null;
            try {
                while (!stopRequested && (frame = target.read(frame)) != null)
                    decode(frame);
            } catch (IOException e) {
            }
            // Anything still held is let go
            setButtons(0);
            setStick(0, 0);
        }

        try {
            target.close();
        } catch (IOException e) {
        }
        boolean lost = connected && !stopRequested;
        connected = false;

        Vector hooks = res.lifecycleHooks;
        for (int i = 0; hooks != null && i < hooks.size(); i++)
            ((LifecycleHook)hooks.elementAt(i)).onDisconnected(new FlagItem(res, lost));
    }

    private void decode(byte[] frame) {
        int length = frame[0] & 0xFF;
        if (length >= 2 && frame[1] == FRAME_BUTTONS)
            setButtons(frame[2] & 0xFF);
        else if (length >= 3 && frame[1] == FRAME_STICK)
            setStick(frame[2], frame[3]);
    }

    /**
     * Newly set bits are presses and cleared bits releases.
     */
    private void setButtons(int bits) {
        int changed = bits ^ buttons;
        buttons = bits;
        Vector listeners = res.eventListeners;
        for (int i = 0; i < res.declaration.indexes.length; i++) {
            if ((changed & (1 << i)) == 0)
                continue;
            IndexedValue value = new IndexedValue(res, i);
            for (int j = 0; listeners != null && j < listeners.size(); j++) {
                ScreenListener listener = (ScreenListener)listeners.elementAt(j);
                if ((bits & (1 << i)) != 0)
                    listener.onPress(value);
                else
                    listener.onRelease(value);
            }
        }
    }

    private void setStick(int x, int y) {
        PlainStep step = new PlainStep(res, x, y, 256, 256);
        Vector listeners = res.taskListeners;
        for (int i = 0; listeners != null && i < listeners.size(); i++)
            ((TaskListener)listeners.elementAt(i)).onMove(step);
    }
}
