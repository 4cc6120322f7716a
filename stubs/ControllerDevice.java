import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in for the controller device, which only the real hardware provides. It is a small desktop
 * program (run with java, never inside the MIDlet) that offers the controller's service over
 * BlueCove's emulated radio, accepts the game's connection and sends one frame for each line typed
 * on its input:
 *
 *   x y     stick position, -128..127 each, 0 0 = centre, negative = left or up
 *   b bits  buttons held, bit i = button i (1 = fire/select, 2 = bomb, 4 and 8 = soft keys)
 *
 * Frames are [length][type][data...]: type 1 = buttons (one byte of bits), type 2 = stick (x and y
 * as signed bytes). After the game disconnects it waits for the next connection; the end of its
 * input closes everything. Its name and peripheral device class come from
 * bluecove.emulator.properties, keyed by the address below.
 */
public class ControllerDevice implements Runnable {
    public static final String ADDRESS = "0B10000000C0";
    private static final String URL = "btspp://localhost:8e1f0cf7508f4875b62cfbb67fd34812;name=Controller";

    private final InputStream input;
    private StreamConnectionNotifier notifier;
    private volatile StreamConnection connection;
    private volatile InputStream received;
    private volatile OutputStream output;
    private volatile boolean closed;

    public ControllerDevice(InputStream input) {
        this.input = input;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("bluecove.deviceAddress", ADDRESS);
        final ControllerDevice device = new ControllerDevice(System.in);
        device.open();
        // Stopping the program drops the link first, so the game sees it go
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                device.close();
            }
        });
        new Thread(device).start();
        device.serve();
    }

    /**
     * Makes the device discoverable and offers the service. Must run on the thread whose
     * Bluetooth stack is the device's.
     */
    public void open() throws IOException {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        notifier = (StreamConnectionNotifier)Connector.open(URL);
    }

    /**
     * Accepts one connection after another until the input ends. The game never writes, so a read
     * returns only when it closes the link.
     */
    public void serve() throws IOException {
        while (!closed) {
            StreamConnection link;
            try {
                link = notifier.acceptAndOpen();
            } catch (IOException e) {
                if (closed)
                    return;
                throw e;
            }
            System.out.println("connected");
            received = link.openInputStream();
            output = link.openOutputStream();
            connection = link;
            try {
                while (received.read() >= 0)
                    ;
            } catch (IOException e) {
            }
            closeLink();
            System.out.println("disconnected");
        }
    }

    /**
     * Reads the typed lines and sends their frames; the end of the input closes the service and
     * any open link.
     */
    public void run() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                byte[] frame;
                try {
                    if (words.length == 2 && words[0].equals("b"))
                        frame = new byte[] { 2, 1, (byte)Integer.parseInt(words[1]) };
                    else
                        frame = new byte[] { 3, 2, (byte)Integer.parseInt(words[0]), (byte)Integer.parseInt(words[1]) };
                } catch (RuntimeException e) {
                    System.out.println("lines are \"x y\" or \"b bits\"");
                    continue;
                }
                OutputStream out = output;
                if (out == null) {
                    System.out.println("not connected");
                    continue;
                }
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    System.out.println("not connected");
                }
            }
        } catch (IOException e) {
        }
        close();
    }

    public void close() {
        closed = true;
        closeLink();
        try {
            notifier.close();
        } catch (IOException e) {
        }
    }

    /**
     * The link only goes down once its streams are closed as well.
     */
    private synchronized void closeLink() {
        try {
            if (connection != null) {
                output.close();
                received.close();
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
        output = null;
    }
}
