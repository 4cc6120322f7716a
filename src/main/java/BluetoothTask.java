/*
 * Runs one Bluetooth operation chosen at construction: stopping a device search, connecting,
 * disconnecting or searching. It runs as a form page that shows progress while a background thread
 * does the work. onStart sets the title, marks the page as loading, picks a default nextPage and
 * starts a thread on this object. run then performs the operation and may replace nextPage with a
 * success or error page. Each branch's finally block calls setLoaded(true), so the loading state
 * ends however run exits.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;

/**
 * Task for stopping a search, and for Bluetooth connection, disconnection and discovery
 * operations.
 */
final class BluetoothTask extends FormPage implements Runnable, Stoppable {
	/**
	 * Operation codes; any other value makes the constructor and both switches throw
	 * IllegalStateException.
	 */
	private static final int OP_STOP_SEARCH = 0;
    private static final int OP_CONNECT = 1;
    private static final int OP_DISCONNECT = 2;
    private static final int OP_SEARCH = 3;

    private int mode;
    
    /**
     * Page that connect error pages lead back to; set by the caller before a connect page starts.
     */
    Operation returnPage;
    /**
     * Connection opened in OP_CONNECT mode; its address goes into the title, so it must be set
     * before onStart.
     */
    Connection2 connection;
    
    public BluetoothTask(ConnectionManager owner, int op) {
        super(owner);

        this.mode = op;
        switch (op) {
	        case OP_STOP_SEARCH:
	        case OP_CONNECT:
	        case OP_DISCONNECT:
	        	break;
	        case OP_SEARCH:
	            // Back goes to the stop-search task
	            this.parentPage = owner.getStopSearchTask();
	            break;
	        default:
	        	throw new IllegalStateException();
        }
    }
    
    protected final void onStart() {
        switch (mode) {
	        case OP_STOP_SEARCH:
	            // Pick the next page by whether the launch flow is still running
	            if (owner.isStartup())
	                nextPage = owner.getProxyOperation();
	            else
	                nextPage = owner.getMainMenu();
	            
	            //#style Label.title
	            label = Messages.getInstance().get(0);
	            super.setTitle(Messages.getInstance().get(8));
	            
	            // Enable progress
	            setLoaded(false);
	            
	            new Thread(this).start();
	            break;
	        case OP_CONNECT:
	            // Enable progress
	            setLoaded(false);
	            
	            //#style Label.title
	            label = Messages.getInstance().get(0);
	            super.setTitle(Messages.getInstance().format(10,
	                    new String[] { connection.getAddress() }));
	
	            // Default outcome is a generic connect error page; run replaces it on success or
	            // with a page built from the specific exception.
	            nextPage = owner.getConnectErrorPage(null, returnPage);
	            
	            new Thread(this).start();
	            break;
	        case OP_DISCONNECT:
	            // Enable progress
	            setLoaded(false);

	            //#style Label.title
	            label = Messages.getInstance().get(0);
	            super.setTitle(Messages.getInstance().format(13,
	                    new String[] { owner.getSettingsConnection().getAddress() }));
	
	    		// Stays the failure item unless run finds the resources disconnected afterwards.
	    		nextPage = owner.getDisconnectFailedItem();
	    		
	    		new Thread(this).start();
	            break;
	        case OP_SEARCH:
	            // Enable progress
	            setLoaded(false);
	    		
	    		//#style Label.title
	    		label = Messages.getInstance().get(0);
	            super.setTitle(Messages.getInstance().get(5));
	            
	    		// Kept unless the search finds named devices or fails.
	    		nextPage = owner.getNoDevicesItem();

	    		new Thread(this).start();
    		    break;
	        default:
	        	throw new IllegalStateException();
        }
    }
    
    public final void run() {
        switch (mode) {
	        case OP_STOP_SEARCH:
	    	    try {
	    	        // An IOException from stopDiscovery skips the wait and is ignored. Otherwise
	    	        // the loop polls every 250 ms until scanning ends. Any other Throwable returns
	    	        // early, but finally still re-enables the page.
	    	        Discoverer discoverer = owner.getDiscoverer();
	    	        
	    	        // Stop the running search
					discoverer.stopDiscovery();
					
					// Wait for the search to complete
					while (discoverer.isScanning()) {
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {}
					}
	            } catch (IOException e) {
	            } catch (Throwable e) {
	                return;
	            } finally {
	                // Reenable controls
	                setLoaded(true);
	            }
	            break;
	        case OP_CONNECT:
	            try {
	            	Resources res = owner.getResources();
	                
		            try {
		            	// Attempt to connect
		                owner.setConnection(this.connection);
		                Connection2 target = this.connection;
		                // The lock is held from the isConnected check through starting and waiting
		                // on the connect thread, so code that also holds res.lock cannot start a
		                // second connect in between. IllegalStateException and
		                // NullPointerException thrown here reach the outer catch and the generic
		                // error page.
		                synchronized (res.lock) {
		                    if (res.isConnected())
		                        throw new IllegalStateException();
		                    if (target == null)
		                        throw new NullPointerException();
		                    res.connectThread = new ConnectThread(res, target);
		                    res.connectThread.thread.start();
		                    try {
		                        // Blocks this task's thread until the connect thread is done; an
		                        // interrupt only prints a trace before the result is checked.
		                        res.connectThread.waitUntilDone();
		                    } catch (InterruptedException e) {
		                        e.printStackTrace();
		                    }
		                    // Pass on the error the connect thread ran into
		                    Throwable error;
		                    // Only SecurityException and IOException are rethrown as they are. Any
		                    // other error falls through to the connected check, which turns a
		                    // failed connect into an IOException.
		                    if ((error = res.connectThread.error) != null) {
		                        if (error instanceof SecurityException)
		                            throw (SecurityException) error;
		                        if (error instanceof IOException)
		                            throw (IOException) error;
		                    }
		                    if (!res.connectThread.connected)
		                        throw new IOException();
		                }
		            // Handle errors
		            } catch (SecurityException e) {
	            	    nextPage = owner.getConnectErrorPage(e, this.returnPage);
		            } catch (BluetoothStateException e) {
	            	    nextPage = owner.getConnectErrorPage(e, this.returnPage);
		            } catch (IOException e) {
	            	    nextPage = owner.getConnectErrorPage(e, this.returnPage);
		            }
		            
		            // Success is judged by the resources' state; only then is the connection
		            // stored and the connected item chosen.
		            if (res.isConnected()) {
		                owner.storeConnection(this.connection);
		                
		                this.nextPage = owner.getConnectedItem();
		            }
	            } catch (Throwable e) {
	                // Switch to error screen
	        	    this.nextPage = owner.getConnectErrorPage(null, this.returnPage);
	        	    return;
	            } finally {
		            // Reenable controls
		            this.setLoaded(true);
	            }
	    	    break;
	        case OP_DISCONNECT:
                try {
                	// Close the connection
                	Resources res = owner.getResources();
                	
                    try {
                        // A failed close is ignored here; the result page is decided by
                        // isConnected right after.
                        res.disconnect();
                    } catch (IOException e) {
                    }
                    
                    if (!res.isConnected()) {
                        nextPage = owner.getDisconnectedItem();
                    }
                } catch (Throwable e) {
                    return;
                } finally {
                    // Reenable controls
                    setLoaded(true);
                }
		    	break;
	        case OP_SEARCH:
                try {
                    Discoverer discoverer = owner.getDiscoverer();
                    try {
    	                // getNamedDevices is read as soon as startDiscovery returns; a null or
    	                // empty vector keeps the no-devices item.
    	                discoverer.startDiscovery(this);
    
    	                // Show the found devices if there are any
    	                Vector detected;
    	                if ((detected = discoverer.getNamedDevices()) != null && detected.size() > 0)
    	                    nextPage = owner.getResultsMenu();
                    } catch (SecurityException e) {
                    	nextPage = owner.getSearchErrorPage(e);
                    } catch (BluetoothStateException e) {
                    	nextPage = owner.getSearchErrorPage(e);
                    } catch (IOException e) {
                    	nextPage = owner.getSearchErrorPage(e);
                    }
                } catch (Throwable e) {
                    // Unlike the other branches, unexpected errors here still get a specific error
                    // page built from the throwable.
                    nextPage = owner.getSearchErrorPage(e);
                    return;
                } finally {
                    // Reenable controls
                    setLoaded(true);
                }
		    	break;
	        default:
	        	throw new IllegalStateException();
        }
    }

	/**
	 * Replaces the title onStart set with the given text.
	 */
	public final void report(String title) {
		super.setTitle(title);
	}
}
