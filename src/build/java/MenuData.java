import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The menu node table from menu.txt: a big-endian u16 node count, then seven bytes per node.
 * Each line holds a node id (in order from 0) and its seven fields; '#' starts a comment.
 */
class MenuData {

    static byte[] nodeTable() throws IOException {
        List<String> lines = Files.readAllLines(new File(ResourceGenerator.data, "menu.txt").toPath());
        lines.replaceAll(line -> line.replaceAll("#.*", "").trim());
        lines.removeIf(String::isEmpty);
        byte[] table = new byte[2 + lines.size() * 7];
        table[0] = (byte) (lines.size() >> 8);
        table[1] = (byte) lines.size();
        for (int node = 0; node < lines.size(); node++) {
            String[] fields = lines.get(node).split("\\s+");
            if (Integer.parseInt(fields[0]) != node || fields.length != 8) {
                throw new IOException("menu.txt: node " + node + " expected, got: " + lines.get(node));
            }
            for (int i = 0; i < 7; i++) {
                table[2 + node * 7 + i] = (byte) Integer.parseInt(fields[i + 1]);
            }
        }
        return table;
    }
}
