import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Build-time tool: turns the readable sources under src/main/data into the game's resource
 * files. Every file the game opens through GameCanvas.openFile is a 4-byte big-endian length
 * followed by an LZMA "alone" block whose header carries the real size.
 * Usage: ResourceGenerator DATA_DIR OUTPUT_DIR
 */
public class ResourceGenerator {

    static File data;
    static File out;

    public static void main(String[] args) throws IOException {
        data = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        SoundBanks.write();
        StringTables.write();
        SpriteData.write();
        LevelData.write();
    }

    /** Writes bytes as a packed resource file, in the wrapping GameCanvas.openFile reads. */
    static void writePacked(String name, byte[] bytes) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        LZMAOutputStream lzma = new LZMAOutputStream(block, new LZMA2Options(), bytes.length);
        lzma.write(bytes);
        lzma.finish();
        byte[] packed = block.toByteArray();
        OutputStream file = new FileOutputStream(new File(out, name));
        try {
            file.write(new byte[] {(byte) (packed.length >>> 24), (byte) (packed.length >>> 16),
                    (byte) (packed.length >>> 8), (byte) packed.length});
            file.write(packed);
        } finally {
            file.close();
        }
    }
}
