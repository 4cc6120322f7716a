/*
 * Wraps an InputStream with a 500-byte buffer that is refilled by one bulk read only after every
 * buffered byte has been consumed. read returns bytes as unsigned values, available adds the
 * unread buffered bytes to the source's count, and close passes straight to the source.
 */
import java.io.IOException;
import java.io.InputStream;

final class BufferedByteStream extends InputStream {

    private InputStream source;
    private byte[] buffer;
    private int bufferStart = 0;
    private int bytesInBuffer = 0;

    BufferedByteStream(final InputStream source, final byte unused) {
        this(source);
    }

    private BufferedByteStream(final InputStream source) {
        if (source == null) {
            throw new NullPointerException();
        }
        this.source = source;
        this.buffer = new byte[500];
    }

    public final int read() throws IOException {
        // A refill happens only once bufferStart has caught up with bytesInBuffer; the source may
        // return fewer than 500 bytes, so bytesInBuffer records how many are valid.
        if (this.bufferStart >= this.bytesInBuffer) {
            final int n;
            if ((n = this.source.read(this.buffer)) == -1) {
                return -1;
            }
            this.bufferStart = 0;
            this.bytesInBuffer = n;
        }
        // The mask turns a stored byte of -1 into 255, so -1 is returned only at end of stream.
        return this.buffer[this.bufferStart++] & 0xFF;
    }

    public final int available() throws IOException {
        // For example, after a 500-byte fill with 120 bytes consumed, this reports 380 plus
        // whatever the source says is available.
        return this.bytesInBuffer - this.bufferStart + this.source.available();
    }

    public final long skip(final long n) {
        return 0L;
    }

    public final void close() throws IOException {
        this.source.close();
    }
}
