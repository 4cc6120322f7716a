/*
 * Builds the packed tile set and mission files. write turns each tilesets.txt line into a sprite
 * record through tileSet and SpriteData.sprite, then reads lv0.txt to lv8.txt through lines and
 * hands each to level. level first sorts a source into its tiles line, map rows and named records,
 * and registers every record name before any record is encoded, so record and value can resolve
 * names that appear later in the file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The missions /lv0 to /lv8 and the tile sets they name, from levels/ under the data folder.
 * A level source holds the tile sets, the map and the records; Entity's top comment gives the
 * record layout written here, and the file layout is the one GameCanvas.updateLoadState reads.
 */
class LevelData {

    static void write() throws IOException {
        File dir = new File(ResourceGenerator.data, "levels");
        for (String line : lines(new File(dir, "tilesets.txt"))) {
            // Each line is a name, a frame count and one or more hex colours; the name token loses
            // its first character before it names the output file.
            String[] f = line.split("\\s+");
            int[] colours = new int[f.length - 2];
            for (int i = 0; i < colours.length; i++) {
                // Parsing as long and casting keeps the low 32 bits, so eight-digit colours above
                // 7fffffff still fit; ffffffff, for example, becomes -1.
                colours[i] = (int) Long.parseLong(f[i + 2], 16);
            }
            ResourceGenerator.writePacked(f[0].substring(1), tileSet(Integer.parseInt(f[1]), colours));
        }
        // Exactly nine missions are built; a missing lv file makes readAllLines throw and stops
        // the build.
        for (int n = 0; n < 9; n++) {
            ResourceGenerator.writePacked("lv" + n, level(lines(new File(dir, "lv" + n + ".txt"))));
        }
    }

    /** The source's lines without comments and blank lines. */
    static List<String> lines(File file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            int hash = line.indexOf('#');
            // Everything from the first '#' on is cut before trimming, so a line holding only a
            // comment counts as blank.
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (!line.isEmpty()) {
                out.add(line);
            }
        }
        return out;
    }

    /** A sprite record of 16x16 tile frames, one colour per palette, one animation per frame. */
    static byte[] tileSet(int frames, int[] colours) throws IOException {
        ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream animBytes = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(frameBytes);
        DataOutputStream anim = new DataOutputStream(animBytes);
        for (int i = 0; i < frames; i++) {
            // Every frame is a 16x16 box at offset 0,0 and animation i shows only frame i, so
            // three frames give 24 frame bytes and 9 animation bytes.
            frame.writeShort(16);
            frame.writeShort(16);
            frame.writeShort(0);
            frame.writeShort(0);
            anim.writeByte(1);
            anim.writeShort(i);
        }
        return SpriteData.sprite(colours, frames, frameBytes.toByteArray(), frames, animBytes.toByteArray());
    }

    static byte[] level(List<String> src) throws IOException {
        String[] tiles = null;
        List<String> rows = new ArrayList<>();
        List<String[]> records = new ArrayList<>();
        Map<String, Integer> names = new HashMap<>();
        boolean inMap = false;
        for (String line : src) {
            String[] f = line.split("\\s+");
            // Inside a map block a line is a row string plus an optional count token; the text
            // after that token's first character is the repeat count, and end closes the block.
            if (inMap) {
                if (f[0].equals("end")) {
                    inMap = false;
                } else {
                    int times = f.length > 1 ? Integer.parseInt(f[1].substring(1)) : 1;
                    for (int i = 0; i < times; i++) {
                        rows.add(f[0]);
                    }
                }
            } else if (f[0].equals("tiles")) {
                tiles = f;
            } else if (f[0].equals("map")) {
                inMap = true;
            } else {
                // Any other line is a record whose name maps to its index; a repeated name points
                // at the later record.
                names.put(f[0], records.size());
                records.add(f);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(0);
        // Width comes from the first row, so a source with no map rows throws here.
        out.writeShort(rows.get(0).length());
        out.writeShort(rows.size());
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                // flags (low bits: solid), ground layer tile, upper layer tile (255 none)
                out.writeByte(c == '^' ? 1 : 0);
                out.writeByte(c == '~' ? 1 : 0);
                // A '^' cell gives 1,0,0, a '~' cell 0,1,255, an 'o' cell 0,0,0 and any other
                // character 0,0,255.
                out.writeByte(c == 'o' || c == '^' ? 0 : 255);
            }
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        t.writeShort(records.size());
        for (String[] f : records) {
            byte[] body = record(f, names);
            // A body is at most 31 bytes (nine parameters), so its length fits the one byte.
            t.writeByte(body.length);
            t.write(body);
        }
        out.writeInt(0);
        out.writeShort(table.size());
        out.write(table.toByteArray());
        // These are the two names on the tiles line; a source without one fails here on a null
        // array.
        out.writeUTF(tiles[1]);
        out.writeUTF(tiles[2]);
        return bytes.toByteArray();
    }

    /**
     * A flag word's position is its bit, so "hidden target" gives 1 | 16 = 17.
     */
    static final String[] FLAGS = {"hidden", "children", "linked", "first", "target", "cutscene"};

    /** name kind x y [flag words] [box=l,t,r,b] [next=record] [pN=value or record] */
    static byte[] record(String[] f, Map<String, Integer> names) throws IOException {
        int flags = 0;
        int[] box = new int[4];
        int next = -1;
        int[] params = new int[10];
        int count = 0;
        // Words 0 to 3 are name, kind, x and y; the options from word 4 on may come in any order.
        for (int i = 4; i < f.length; i++) {
            String w = f[i];
            if (w.startsWith("box=")) {
                String[] b = w.substring(4).split(",");
                for (int j = 0; j < 4; j++) {
                    box[j] = Integer.parseInt(b[j]);
                }
            } else if (w.startsWith("next=")) {
                next = value(w.substring(5), names);
            } else if (w.startsWith("p")) {
                int k = Integer.parseInt(w.substring(1, w.indexOf('=')));
                // Only parameters 1 to count are written, count being the highest number seen,
                // with unset ones as 0; p3=7 alone writes 0, 0, 7.
                params[k] = value(w.substring(w.indexOf('=') + 1), names);
                count = Math.max(count, k);
            } else {
                int bit = List.of(FLAGS).indexOf(w);
                if (bit < 0) {
                    throw new IOException("unknown word " + w + " in record " + f[0]);
                }
                flags |= 1 << bit;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(Integer.parseInt(f[1]));
        out.writeByte(flags);
        out.writeShort(Integer.parseInt(f[2]));
        out.writeShort(Integer.parseInt(f[3]));
        for (int b : box) {
            out.writeByte(b);
        }
        // With no next= word, -1 goes out as the short ffff.
        out.writeShort(next);
        out.writeByte(count);
        for (int k = 1; k <= count; k++) {
            out.writeShort(params[k]);
        }
        return bytes.toByteArray();
    }

    static int value(String v, Map<String, Integer> names) {
        // Record names win over numbers: if a record is named 3, the word 3 means that record's
        // index, not the number 3.
        return names.containsKey(v) ? names.get(v) : Integer.parseInt(v);
    }
}
