/*
 * Finds nearby Bluetooth devices and resolves a display name for each, blocking the calling thread
 * for the whole scan. startDiscovery starts a general inquiry with this object as the listener,
 * and then waits in waitForInquiry. Meanwhile the stack calls deviceDiscovered to collect devices
 * and inquiryCompleted to record the result and wake the waiter. Each collected device is then
 * named, with retries, and wrapped in a BluetoothConnection that getNamedDevices exposes. The
 * scanning flag stops overlapping scans, and one DiscoveryAgent is cached for all instances.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Discovers Bluetooth devices using the JSR-82 API and resolves their names.
 */
public final class BluetoothScanner implements Discoverer, DiscoveryListener {

    /**
     * Created lazily by getDiscoveryAgent on first use, then shared by every scanner.
     */
    private static DiscoveryAgent discoveryAgent = null;

    /**
     * Receives progress text during both the inquiry and the name lookups; replaced on each
     * startDiscovery call.
     */
    private Stoppable listener = null;
    private Vector discoveredDevices = null;
    /**
     * Replaced with an empty Vector at the start of each scan, so a reader during a scan sees a
     * partial list.
     */
    private Vector namedDevices = null;

    private volatile boolean scanning = false;

    /**
     * Written by inquiryCompleted on the stack's thread and read by the scanning thread; an
     * inquiryResult of -1 means no completion was reported.
     */
    private volatile boolean inquiryDone = true;
    private volatile int inquiryResult = -1;

    public final boolean isScanning() {
        return scanning;
    }

    public final void startDiscovery(Stoppable stoppable) throws IOException
        {
            // Only one scan per instance at a time; a second call throws before any state changes.
            if(scanning)
                throw new IllegalStateException();
            listener = stoppable;
            scanning = true;
            int devicesKnown = 0;
            Enumeration devicesEnum = null;
            try {
                // deviceDiscovered appends to discoveredDevices, so it must exist before the
                // inquiry starts.
                discoveredDevices = new Vector();
                namedDevices = new Vector();
                // Reset before startInquiry so that a fast completion callback is not overwritten
                // afterwards.
                inquiryDone = false;
                inquiryResult = -1;
                {
                        if(!getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC,
                                                             this))
                        throw new IOException();
                }
                waitForInquiry();
                // -1 means the wait ended with no callback; other completion types, including a
                // cancelled inquiry, go on with the devices collected so far.
                if(inquiryResult == -1 || inquiryResult
                                          == DiscoveryListener.INQUIRY_ERROR
                   )
                    throw new IOException();
                devicesKnown = 0;
                // Fixed before the loop, so three devices report progress as 1 of 3, 2 of 3, 3 of
                // 3.
                int devicesTotal = discoveredDevices.size();
                devicesEnum = discoveredDevices.elements();
                while(devicesEnum.hasMoreElements()) {
                    devicesKnown++;
                    listener
                         .report(Messages
                                .getInstance()
                                .formatInts(7,
                                            new int[] {
                                                      devicesKnown,
                                                      devicesTotal}));
                    RemoteDevice remote;
                    remote = (RemoteDevice)devicesEnum
                                            .nextElement();
                    String deviceAddr;
                    deviceAddr = remote.getBluetoothAddress();
                    String deviceName;
                    deviceName = null;
                    // Name lookups may fail transiently, so retry with a growing delay
                    for(int attempt = 0;
                            deviceName == null && attempt < 3;
                            attempt++) {
                            try {
                                // Attempts 0, 1 and 2 sleep 0, 1000 and 2000 ms first, so a silent
                                // device costs at least 3 s; interrupts are ignored.
                                if(attempt > 0)
                                    try {
                                        Thread.sleep(attempt * 1000);
                                    } catch(InterruptedException interrupt) {
                                            ;
                                    }
                                // true asks the remote device again rather than using a cached
                                // name.
                                deviceName = remote.getFriendlyName(true);
                            } catch(IOException e) {
                                    ;
                            }
                    }
                    // A blank or whitespace-only name counts as missing, and the address is used
                    // instead, so every device gets an entry.
                    if(deviceName != null && (deviceName = deviceName.trim())
                                                 .length() <= 0)
                        deviceName = null;
                    if(deviceName == null)
                        deviceName = deviceAddr;
                    namedDevices.addElement(new BluetoothConnection(deviceName, remote));
                }
            } finally {
                // Cleared even when an IOException escapes, so another scan can be started.
                scanning = false;
            }
    }

    public final void stopDiscovery() throws IOException {
        // A cancelled inquiry is still reported through inquiryCompleted, which wakes
        // waitForInquiry.
        getDiscoveryAgent().cancelInquiry(this);
    }

    public final Vector getNamedDevices() {
        // Returns the live field, which is null before the first scan.
        return namedDevices;
    }


    /**
     * Waits for the inquiry to finish, cancelling it after a timeout.
     */
    private synchronized void waitForInquiry()

    {
        if(!inquiryDone) {
            try {
                // Woken by notify in inquiryCompleted, or after 60 s; on timeout the inquiry is
                // cancelled and 5 s more are allowed for its callback.
                wait(60000L);
            } catch(InterruptedException e) {
                    ;
            }
            if(!inquiryDone) {
                try {
                    stopDiscovery();
                    try {
                        wait(5000L);
                    } catch(InterruptedException f) {
                            ;
                    }
                } catch(IOException e) {
                        ;
                }
            }
        }
        if(!inquiryDone) {
            // Forcing done while inquiryResult is still -1 makes startDiscovery treat the scan as
            // failed.
            inquiryDone = true;
        }
    }

    public final void deviceDiscovered(RemoteDevice device,
                                       DeviceClass deviceClass)
        {
            switch(deviceClass.getMajorDeviceClass()) {
                // computers, phones and network access points are ignored
                case 256:
                case 512:
                case 768:
                    break;
                default:
                    // Runs on the stack's thread; the progress report shows the running count of
                    // accepted devices.
                    discoveredDevices.addElement(device);
                    listener
                         .report(Messages
                                .getInstance()
                                .formatInts(6,
                                            new int[] {
                                                      discoveredDevices
                                                           .size()}));
            }
    }

    /**
     * Synchronized so notify holds the same monitor that waitForInquiry waits on; the result is
     * stored before the done flag is set.
     */
    public final synchronized void inquiryCompleted(int discType) {
        inquiryResult = discType;
        inquiryDone = true;
        notify();
    }

    public final void servicesDiscovered(int transID,
                                         ServiceRecord[] servRecord) {
        // Only device inquiry is started, never a service search, so this callback is not
        // expected.
        throw new IllegalStateException();
    }

    public final void serviceSearchCompleted(int transID,
                                             int respCode) {
        throw new IllegalStateException();
    }

    private static DiscoveryAgent getDiscoveryAgent() throws IOException
        {
            if(discoveryAgent == null) {
                LocalDevice localDevice;
                // Without a local adapter the scan fails with IOException.
                if((localDevice = LocalDevice.getLocalDevice()) == null)
                    throw new IOException();
                discoveryAgent = localDevice.getDiscoveryAgent();
            }
            return discoveryAgent;
    }

}
