import java.util.Vector;

/**
 * Device discovery source; startDiscovery reports to a Stoppable listener.
 */
public interface Discoverer {

  void stopDiscovery();

  void startDiscovery(Stoppable listener);

  Vector getNamedDevices();

  boolean isScanning();

}
