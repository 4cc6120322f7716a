/*
 * Device search: start with a listener, stop, list named devices, report scanning.
 */
import java.io.IOException;
import java.util.Vector;

public interface Discoverer {

  void stopDiscovery() throws IOException;

  void startDiscovery(Stoppable listener) throws IOException;

  Vector getNamedDevices();

  boolean isScanning();

}
