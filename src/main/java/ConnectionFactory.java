/**
 * Connection factory.  Also holds the shared discoverer.
 */
public final class ConnectionFactory {
    // Don't allow instantiation
    private ConnectionFactory() {}
    
    /**
     * Create a Bluetooth connection to a device.
     * 
     * @param address  address of the device
     * @param url  URL to connect to
     * @return Connection to the given URL
     */
    public static Connection2 create(String address, String url) {
        // The URL is non-null, so getUrl returns it as given and no service search runs.
        return new BluetoothConnection(address, url);
    }

    /**
     * Null until assigned.
     */
    public static Discoverer discoverer;
}
