import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The string tables /EN /FR /IT /DE /SP, from strings/LANG.txt: one "slot text" line per string
 * (slot 0 to 265); slots the file leaves out, or a missing file, give empty strings. A table is a
 * big-endian short count, then that many readUTF strings. GameCanvas.readStringTable drops file
 * entry 243 and stores entry s + 1 in slot s from there on, so a dummy goes in at 243.
 * Also /cm2 in its smallest form: an int, an empty frame table (u16 0 and 111 empty groups), an
 * int, an empty word table (u16 0), an int and no byte arrays (s16 0), all zero bytes.
 */
class StringTables {

    static final String[] LANGUAGES = {"EN", "FR", "IT", "DE", "SP"};
    static final int SLOTS = 266;

    static void write() throws IOException {
        for (String language : LANGUAGES) {
            String[] slots = new String[SLOTS];
            File source = new File(ResourceGenerator.data, "strings/" + language + ".txt");
            if (source.exists()) {
                for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
                    int space = line.indexOf(' ');
                    if (space > 0) {
                        slots[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
                    }
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream table = new DataOutputStream(bytes);
            table.writeShort(SLOTS + 1);
            for (int entry = 0; entry <= SLOTS; entry++) {
                String text = entry < 243 ? slots[entry] : entry == 243 ? null : slots[entry - 1];
                table.writeUTF(text == null ? "" : text);
            }
            ResourceGenerator.writePacked(language, bytes.toByteArray());
        }
        ResourceGenerator.writePacked("cm2", new byte[4 + 2 + 111 + 4 + 2 + 4 + 2]);
    }
}
