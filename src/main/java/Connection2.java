import java.io.IOException;

/**
 * Device connection with address and URL; read returns one frame at a time.
 */
public interface Connection2 {

  String getAddress();

  String getUrl() throws IOException;

  void open() throws IOException;

  byte[] read(byte[] input) throws IOException;

  boolean isOpen();

  void close() throws IOException;

}
