/*
 * Wraps a Bluetooth connection to one remote device, opened from a known URL or from a URL found
 * by a service search, and reads packets from it. getUrl runs discovery only when no URL was
 * given, and this object serves as its DiscoveryListener. discoverUrl starts a search and blocks
 * in waitForSearch until serviceSearchCompleted sets searchDone and notifies, while
 * servicesDiscovered collects records into the shared vector. open resolves the URL through
 * getUrl, then picks stream or L2CAP mode by the connection's type. read and close then work on
 * whichever fields open set.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothConnection implements Connection2, DiscoveryListener {
    /**
     * UUIDs of the services searched for by default.
     */
    private static final UUID[] serviceUuids = new UUID[] {
        new UUID("8e1f0cf7508f4875b62cfbb67fd34812", false),
    };
    
    /**
     * UUIDs searched for instead when the address has the link prefix.
     */
    private static final UUID[] fallbackUuids = new UUID[] {
      new UUID(0x1101), // Serial Port
    };

    /**
     * URL prefixes that mark a Bluetooth connection URL.
     */
    private static final String[] protocolPrefixes = new String[] {
        "btspp:",
        "btl2cap:",
    };

    /**
     * Created on first use by getDiscoveryAgent and then shared by every instance.
     */
    private static DiscoveryAgent discoveryAgent;
    
    private String address = null;
    private String url = null;
    private RemoteDevice remoteDevice = null;
    
    private Connection connection = null;
    private StreamConnection streamConnection;
    private InputStream input;
    private OutputStream output;
    private L2CAPConnection l2capConnection;
    
    /**
     * Written by serviceSearchCompleted on the callback thread and read by the discovering thread,
     * hence volatile; waitForSearch also checks it under the instance monitor.
     */
    private volatile boolean searchDone = false;
    /**
     * Error code of the last reported search completion; -1 means no completion has arrived for
     * the current attempt.
     */
    private volatile int searchError = -1;
    private int searchId;
    /**
     * Records collected by servicesDiscovered for the current search attempt; a new vector is
     * created before every attempt.
     */
    private Vector records;
    
    
    /**
     * Used when the URL is already known, so getUrl never starts a search.
     */
    public BluetoothConnection(String address, String url) {
        this.address = address;
        this.url = url;
    }
    
    /**
     * Used when only the device is known; the URL is found by service discovery on the first
     * getUrl call.
     */
    protected BluetoothConnection(String address, RemoteDevice remoteDevice) {
        this.address = address;
        this.remoteDevice = remoteDevice;
    }
    
    /**
     * A found URL is cached in url, so later calls return it without searching. A null result is
     * not cached, so the next call searches again. With neither a URL nor a device, the call
     * throws IllegalStateException.
     */
    public final String getUrl() throws IOException {
		if (this.url != null) {
		    return this.url;
		} else if (this.remoteDevice != null) {
		    this.url = discoverUrl();
		    return this.url;
		} else {
		    throw new IllegalStateException();
		}
    }
    
    public final void open() throws IOException {
    	try {
    		String target;
    		if ((target = getUrl()) == null)
    			throw new IOException();
    		
    		// Malformed URLs (IllegalArgumentException) and other runtime failures become
    		// IOException, so callers see one failure type. SecurityException is passed on
    		// unchanged.
    		try {
    			// Make sure bluetooth is started
    			if (isBluetoothUrl(target))
    				LocalDevice.getLocalDevice();
    
    			// Open connection to the device
    			connection = Connector.open(target);
    
    			// Initialize streams or connection
    			if (connection instanceof StreamConnection)
    			{
    				// Stream mode: reads go through the wrapped input and l2capConnection stays
    				// null, which is how read tells the two modes apart.
    				streamConnection = (StreamConnection)connection;
    				input = new BufferedByteStream(streamConnection.openInputStream(), (byte)0);
    				output = streamConnection.openOutputStream();
    			}
    			else
    				l2capConnection = (L2CAPConnection)connection;
    		} catch (IllegalArgumentException e) {
    			throw new IOException();
    		} catch (SecurityException e) {
    			throw e;
    		} catch (RuntimeException e) {
    			throw new IOException();
    		}
    	} catch (IOException e) {
    		throw e;
    	}
    }

    /**
     * The finally block nulls every field even when a close throws, so isOpen reports false
     * afterwards and open can be called again.
     */
    public final void close() throws IOException {
    	try {
    		try {
    			// Close input
    			if (input != null) {
    				input.close();
    				input = null;
    			}
    			if (output != null) {
    				output.close();
    				output = null;
    			}
    			if (connection != null) {
    				connection.close();
    				connection = null;
    			}
    		} finally {
    			// Reset objects
    			input = null;
    			output = null;
    			connection = null;
    			streamConnection = null;
    			l2capConnection = null;
    		}
        } catch (IOException e) {
            throw e;
        }
    }
    
    /**
     * Reflects only whether open succeeded and close has not run since, not the state of the
     * remote link.
     */
    public final boolean isOpen() {
        return connection != null;
    }
    
    public final String getAddress() {
        return this.address;
    }
    
    /**
     * Makes up to three attempts, sleeping i*1000 ms before each retry: 1 s before the second
     * attempt and 2 s before the third. A further attempt is made only when a search found no URL
     * and ended with SERVICE_SEARCH_DEVICE_NOT_REACHABLE. Any other empty outcome returns null at
     * once.
     */
    private String discoverUrl() throws IOException {
        try {
            // Try discovery three times before giving up
            for (int i = 0; url == null && i < 3; i++) {
                // Wait longer before each retry
                if (i > 0) {
                    try {
                        Thread.sleep(i * 1000);
                    } catch(InterruptedException e) {}
                }
                
                // These fields are reset before each attempt because the listener callbacks write
                // into them.
                records = new Vector();
                searchId = -1;
                searchDone = false;
                searchError = -1;
    
                UUID[] uuids = serviceUuids;
                // An address with the link prefix searches for the Serial Port UUID instead of the
                // default service UUID.
                if (address != null && address.startsWith("ZeemoteLink"))
                	uuids = fallbackUuids;
    
                // Start discovery
                searchId = getDiscoveryAgent().searchServices(null, uuids, remoteDevice, this);
                // A negative transaction id is treated as a failure to start the search.
                if (searchId < 0)
                    throw new IOException();
    
                waitForSearch();
        
                // Figure out the URL to the discovered service
                url = null;
                // Only the first record found is used, asking for a URL with no authentication or
                // encryption and without requiring the master role.
                if (records.size() > 0)
                    url = ((ServiceRecord)records.elementAt(0)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                
                // Retry only if no URL was found because the device was not reachable
                if (url == null && searchError != DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE)
                    break;
            }
            
            return url;
        } catch (SecurityException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Only service searches are started with this listener, so device inquiry callbacks are not
     * expected and throw.
     */
    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        throw new IllegalStateException();
    }
    
    public final void inquiryCompleted(int discType) {
        throw new IllegalStateException();
    }
    
    /**
     * May be called several times per search; each call appends to the vector of the current
     * attempt.
     */
    public final void servicesDiscovered(int transId, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++)
            this.records.addElement(records[i]);
    }
    
    /**
     * Sets the error before searchDone, so a waiter that sees searchDone also sees the error;
     * notify wakes waitForSearch.
     */
    public final synchronized void serviceSearchCompleted(int transId, int errorCode) {
        searchError = errorCode;
        searchDone = true;
        notify();
    }
    
    /**
     * Waits up to 60 s for completion. If none arrives, it cancels the search and waits up to 5 s
     * more for the callback. searchDone is checked under the same monitor that
     * serviceSearchCompleted holds, so a completion reported before the wait is not missed.
     * Interrupts just end a wait early.
     */
    private synchronized void waitForSearch() {
        if (!searchDone) {
            try {
                wait(60000);
            } catch (InterruptedException e) {}
            
            if (!searchDone) {
                try {
                    if (getDiscoveryAgent().cancelServiceSearch(searchId)) {
                        try {
                            // Give the cancellation time to be reported
                            wait(5000);
                        } catch (InterruptedException e) {}
                    }
                } catch (IOException e) {}
            }
        }
        
        // Mark the search as done even if completion was never reported
        if (!searchDone)
            searchDone = true;
    }
    
    /**
     * Throws IOException when no local device is returned; getLocalDevice itself may also throw
     * BluetoothStateException, a subclass of IOException.
     */
    private static DiscoveryAgent getDiscoveryAgent() throws IOException {
        try {
            if (discoveryAgent == null) {
                LocalDevice device;
                if ((device = LocalDevice.getLocalDevice()) == null)
                    throw new IOException();
                discoveryAgent = device.getDiscoveryAgent();
            }
            
            return discoveryAgent;
        } catch (IOException e) {
            throw e;
        }
    }
    
    /**
     * Case-insensitive prefix test, so "BTL2CAP:..." matches "btl2cap:"; null or a shorter string
     * returns false.
     */
    private static boolean isBluetoothUrl(String url) {
        if (url != null) {
            for (int i = 0; i < protocolPrefixes.length; i++)
                if (url.length() >= protocolPrefixes[i].length() && url.substring(0, protocolPrefixes[i].length()).equalsIgnoreCase(protocolPrefixes[i]))
                    return true;
        }
        
        return false;
    }
    
    /**
     * In stream mode a packet is one length byte n followed by n bytes, and the result is [n,
     * b1..bn]. For example, input 02 0A 0B gives {2, 0x0A, 0x0B}. A reused buffer longer than n+1
     * keeps stale bytes after the packet. End of stream at any point returns null.
     */
    public final byte[] read(byte[] reuse) throws IOException {
		try {
			byte[] data;
			int byteCount;
			
			// Read from socket
			if (streamConnection != null) {
				// Read length
				data = reuse;
				if ((byteCount = input.read()) < 0)
					return null;
				
				// Make sure the data buffer is large enough for the length + 1
				if (data == null || data.length < byteCount + 1)
					data = new byte[byteCount + 1];
				// The stored length is 0..255 in a signed byte, so lengths above 127 read back
				// negative unless masked with 0xFF.
				data[0] = (byte)byteCount;
				
				// Read data
				for (int i = 1; i <= byteCount; i++) {
					int temp;
					if ((temp = input.read()) < 0)
						return null;
					data[i] = (byte)temp;
				}
			// Read from l2cap
			} else {
				// Make sure the data buffer is large enough for the MTU
				byteCount = l2capConnection.getReceiveMTU();
				// In L2CAP mode one packet is received into a buffer of at least the receive MTU;
				// the number of bytes received is not returned to the caller.
				data = reuse;
				if (data == null || data.length < byteCount)
					data = new byte[byteCount];

				// Read from l2cap
				if (l2capConnection.receive(data) < 0)
					return null;
			}
			
			return data;
	    } catch (IOException e) {
	    	throw e;
	    }
    }
}
