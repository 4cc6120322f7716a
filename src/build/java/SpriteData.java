/*
 * Builds the sprite resource files from one text source. write creates an ordered record map per
 * target file, read parses sprites.txt into sprite records through sprite and files them with put,
 * and write then serialises each map: cm and spr as id-tagged records closed by a 0xff byte, spr5
 * as tagged records only, S.bs and H.bs as the bare sprite under id 0, and each s entry as its own
 * file. LevelData.tileSet reuses sprite for its tile sets.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The sprite files from sprites.txt (its head describes the lines): /cm (tagged sprites, then
 * the -1 tag and the menu node table), /spr5, /S.bs, /H.bs, the /spr pack, the /s<id> files, and
 * the blank /lock.png. Each sprite is written in the record format described at the top of
 * Sprite.java.
 */
class SpriteData {

    /** Record ids per file, in the order they are written. */
    static Map<String, Map<Integer, byte[]>> files = new LinkedHashMap<>();

    static void write() throws IOException {
        for (String file : new String[] {"cm", "spr5", "S.bs", "H.bs", "s"}) {
            // Insertion-ordered maps write records in the order their ids first appear in
            // sprites.txt; putting an id again keeps its place.
            files.put(file, new LinkedHashMap<>());
        }
        // The spr pack is written in ascending id order instead.
        files.put("spr", new TreeMap<>());
        read(new File(ResourceGenerator.data, "sprites.txt"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream cm = new DataOutputStream(bytes);
        for (Map.Entry<Integer, byte[]> sprite : files.get("cm").entrySet()) {
            record(cm, sprite.getKey(), sprite.getValue());
        }
        // The 0xff byte closes the cm records, and the menu node table follows straight after it.
        cm.writeByte(-1);
        cm.write(MenuData.nodeTable());
        ResourceGenerator.writePacked("cm", bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> sprite : files.get("spr5").entrySet()) {
            // A fresh DataOutputStream per record works because it writes straight through to the
            // byte stream.
            record(new DataOutputStream(bytes), sprite.getKey(), sprite.getValue());
        }
        ResourceGenerator.writePacked("spr5", bytes.toByteArray());

        // Both files need a sprite at id 0 and hold only that sprite's bytes, with no id or
        // length.
        ResourceGenerator.writePacked("S.bs", files.get("S.bs").get(0));
        ResourceGenerator.writePacked("H.bs", files.get("H.bs").get(0));
        for (Map.Entry<Integer, byte[]> sprite : files.get("s").entrySet()) {
            // Each s entry becomes a file named s plus its id, so id 4 gives s4.
            ResourceGenerator.writePacked("s" + sprite.getKey(), sprite.getValue());
        }

        // The level loader reads at most 68 records from the pack, the closing -1 included.
        if (files.get("spr").size() > 67) {
            throw new IOException("/spr holds more than 67 sprites");
        }
        bytes = new ByteArrayOutputStream();
        DataOutputStream spr = new DataOutputStream(bytes);
        for (Map.Entry<Integer, byte[]> sprite : files.get("spr").entrySet()) {
            record(spr, sprite.getKey(), sprite.getValue());
        }
        spr.writeByte(-1);
        ResourceGenerator.writePacked("spr", bytes.toByteArray());

        // A new ARGB image has every pixel zero, so this 12x14 image is fully transparent; it goes
        // out through ImageIO, not writePacked.
        BufferedImage lock = new BufferedImage(12, 14, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(lock, "png", new File(ResourceGenerator.out, "lock.png"));
    }

    /** A pack record: the id byte, the payload's size as an int, the payload. */
    static void record(DataOutputStream out, int id, byte[] payload) throws IOException {
        out.writeByte(id);
        out.writeInt(payload.length);
        out.write(payload);
    }

    static void read(File source) throws IOException {
        List<String[]> targets = new ArrayList<>();
        ByteArrayOutputStream frames = null;
        ByteArrayOutputStream anims = null;
        int[] palette = null;
        int frameCount = 0;
        int animCount = 0;
        List<String> lines = new ArrayList<>(Files.readAllLines(source.toPath()));
        // A sprite is built only when the next sprite line arrives, so this appended line flushes
        // the last one.
        lines.add("sprite");
        for (String line : lines) {
            // Blank and comment-only lines split to one empty word and pass through the default
            // case without effect.
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            switch (words[0]) {
                case "sprite":
                    // A block with no palette line is dropped, as is the empty block before the
                    // first sprite line.
                    if (palette != null) {
                        byte[] sprite = sprite(palette, frameCount, frames.toByteArray(), animCount, anims.toByteArray());
                        for (String[] target : targets) {
                            put(target[0], target[1], sprite);
                        }
                    }
                    targets.clear();
                    // The words after sprite pair up as file and id or id range; an unpaired last
                    // word is ignored.
                    for (int i = 1; i + 1 < words.length; i += 2) {
                        targets.add(new String[] {words[i], words[i + 1]});
                    }
                    frames = new ByteArrayOutputStream();
                    anims = new ByteArrayOutputStream();
                    palette = null;
                    frameCount = 0;
                    animCount = 0;
                    break;
                case "palette":
                    palette = new int[words.length - 1];
                    for (int i = 1; i < words.length; i++) {
                        // Colours of six or fewer hex digits get full alpha, so ff0000 becomes
                        // ffff0000; longer ones keep their own alpha byte.
                        palette[i - 1] = (int) Long.parseLong(words[i], 16) | (words[i].length() > 6 ? 0 : 0xff000000);
                    }
                    break;
                case "frames":
                    int w = Integer.parseInt(words[2]);
                    int h = Integer.parseInt(words[3]);
                    // Words are count, width, height and an optional offset; the default centres
                    // the frame, so 16x24 gives -8,-12, and width 15 gives -7 since integer
                    // division rounds toward zero.
                    int x = words.length > 4 ? Integer.parseInt(words[4]) : -w / 2;
                    int y = words.length > 5 ? Integer.parseInt(words[5]) : -h / 2;
                    // The same frame is appended count times; frames and anims lines need an
                    // earlier sprite line to have streams to write to.
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        DataOutputStream frame = new DataOutputStream(frames);
                        frame.writeShort(w);
                        frame.writeShort(h);
                        frame.writeShort(x);
                        frame.writeShort(y);
                        frameCount++;
                    }
                    break;
                case "anims":
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        DataOutputStream anim = new DataOutputStream(anims);
                        // An animation is its index count as one byte, then the frame indices as
                        // shorts; "anims 2 0 1 2" appends two copies of a three-frame animation.
                        anim.writeByte(words.length - 2);
                        for (int j = 2; j < words.length; j++) {
                            anim.writeShort(Integer.parseInt(words[j]));
                        }
                        animCount++;
                    }
                    break;
                default:
                    if (!words[0].isEmpty()) {
                        throw new IOException("sprites.txt: " + line);
                    }
            }
        }
    }

    /** A sprite: the palette, then the frames and the animations, each behind its count. */
    static byte[] sprite(int[] palette, int frameCount, byte[] frames, int animCount, byte[] anims) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream sprite = new DataOutputStream(bytes);
        // The record takes 1 + 4 per colour + 2 + 8 per frame + 2 + the animation bytes, and the
        // palette length must fit one byte.
        sprite.writeByte(palette.length);
        for (int colour : palette) {
            sprite.writeInt(colour);
        }
        sprite.writeShort(frameCount);
        sprite.write(frames);
        sprite.writeShort(animCount);
        sprite.write(anims);
        return bytes.toByteArray();
    }

    /** Puts a sprite into a file under one id, or under every free id of a range a-b. */
    static void put(String file, String ids, byte[] sprite) {
        Map<Integer, byte[]> records = files.get(file);
        // A single id always replaces what is there; a range a-b fills only ids free in both this
        // file and cm, so spr 10-12 with 11 taken fills 10 and 12.
        String[] range = ids.split("-");
        int last = Integer.parseInt(range[range.length - 1]);
        for (int id = Integer.parseInt(range[0]); id <= last; id++) {
            if (range.length == 1 || !records.containsKey(id) && !files.get("cm").containsKey(id)) {
                records.put(id, sprite);
            }
        }
    }
}
