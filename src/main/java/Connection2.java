/**
 * Device connection with address and name; transform maps bytes to bytes.
 */
public interface Connection2 {

  String getAddress();

  String getName();

  void connect();

  byte[] transform(byte[] input);

  boolean isConnected();

  void disconnect();

}
