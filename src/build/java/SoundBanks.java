import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the sound banks /sound.bin (slots 0 to 17) and /sound1.bin (slots 18 and 19) from the
 * sources in DATA_DIR/sound. Slot k comes from the one file whose name starts with its two-digit
 * number: "NN-name.score" is a note score written out as a standard MIDI file, "NN-name.wave"
 * describes a short tone or noise burst written out as a WAV file, and "NN-name.none" gives the
 * one-byte slot that GameThread treats as "no sound".
 * A bank is u16 slot count, one u16 end offset per slot (big-endian, counted from the start of
 * the data) and then the slots back to back.
 */
public class SoundBanks {

    static void write() throws IOException {
        File dir = new File(ResourceGenerator.data, "sound");
        ResourceGenerator.writePacked("sound.bin", bank(dir, 0, 18));
        ResourceGenerator.writePacked("sound1.bin", bank(dir, 18, 2));
    }

    static byte[] bank(File dir, int first, int count) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        putShort(head, count);
        for (int k = first; k < first + count; k++) {
            body.write(slot(dir, k));
            if (body.size() > 0xFFFF) {
                throw new IOException("sound bank too large at slot " + k);
            }
            putShort(head, body.size());
        }
        head.write(body.toByteArray());
        return head.toByteArray();
    }

    static byte[] slot(File dir, int k) throws IOException {
        String prefix = String.format("%02d-", k);
        File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
        if (files == null || files.length != 1) {
            throw new IOException("need exactly one sound source " + prefix + "* in " + dir);
        }
        String name = files[0].getName();
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(files[0].toPath())) {
            int hash = line.indexOf('#');
            String text = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (!text.isEmpty()) {
                lines.add(text.split("\\s+"));
            }
        }
        if (name.endsWith(".score")) {
            return midi(lines);
        } else if (name.endsWith(".wave")) {
            return wave(lines);
        } else if (name.endsWith(".none")) {
            return new byte[1];
        }
        throw new IOException("unknown sound source " + name);
    }

    /**
     * Score lines: "tempo BPM", "voice PROGRAM" (starts a new voice on its own channel with that
     * General MIDI instrument), "repeat N" (plays the whole score N times) and note lines of
     * "PITCH/LENGTH" tokens, PITCH like C4, F#3 or Bb5 (C4 is middle C) or r for a rest, LENGTH
     * in sixteenth notes.
     */
    static byte[] midi(List<String[]> lines) throws IOException {
        int tempo = 120;
        int repeat = 1;
        List<List<int[]>> voices = new ArrayList<>();
        List<Integer> programs = new ArrayList<>();
        for (String[] words : lines) {
            if (words[0].equals("tempo")) {
                tempo = Integer.parseInt(words[1]);
            } else if (words[0].equals("repeat")) {
                repeat = Integer.parseInt(words[1]);
            } else if (words[0].equals("voice")) {
                programs.add(Integer.parseInt(words[1]));
                voices.add(new ArrayList<>());
            } else {
                for (String word : words) {
                    String[] parts = word.split("/");
                    voices.get(voices.size() - 1).add(new int[] {pitch(parts[0]), Integer.parseInt(parts[1]) * 24});
                }
            }
        }
        // events as {tick, order, status, data1, data2}; note-offs sort before note-ons
        List<int[]> events = new ArrayList<>();
        for (int v = 0; v < voices.size(); v++) {
            events.add(new int[] {0, 0, 0xC0 | v, programs.get(v), -1});
            int tick = 0;
            for (int r = 0; r < repeat; r++) {
                for (int[] note : voices.get(v)) {
                    if (note[0] >= 0) {
                        events.add(new int[] {tick, 2, 0x90 | v, note[0], 100});
                        events.add(new int[] {tick + note[1], 1, 0x80 | v, note[0], 0});
                    }
                    tick += note[1];
                }
            }
        }
        events.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int usPerQuarter = 60000000 / tempo;
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (usPerQuarter >> 16), (byte) (usPerQuarter >> 8), (byte) usPerQuarter});
        int last = 0;
        for (int[] e : events) {
            putVarLength(track, e[0] - last);
            last = e[0];
            track.write(e[2]);
            track.write(e[3]);
            if (e[4] >= 0) {
                track.write(e[4]);
            }
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("MThd".getBytes("US-ASCII"));
        putInt(file, 6);
        putShort(file, 0);
        putShort(file, 1);
        putShort(file, 96);
        file.write("MTrk".getBytes("US-ASCII"));
        putInt(file, track.size());
        file.write(track.toByteArray());
        return file.toByteArray();
    }

    static int pitch(String name) {
        if (name.equals("r")) {
            return -1;
        }
        int note = "C D EF G A B".indexOf(name.charAt(0));
        int i = 1;
        if (name.charAt(i) == '#') {
            note++;
            i++;
        } else if (name.charAt(i) == 'b') {
            note--;
            i++;
        }
        return note + 12 * (Integer.parseInt(name.substring(i)) + 1);
    }

    /**
     * Wave lines: "wave sine|square|noise", "freq START END" (Hz, swept linearly), "length MS"
     * and "volume PERCENT". The sound fades out linearly over its length; the file is 8 kHz
     * 8-bit unsigned mono PCM.
     */
    static byte[] wave(List<String[]> lines) throws IOException {
        String shape = "sine";
        double from = 440;
        double to = 440;
        int millis = 100;
        int volume = 80;
        for (String[] words : lines) {
            switch (words[0]) {
                case "wave" -> shape = words[1];
                case "freq" -> {
                    from = Double.parseDouble(words[1]);
                    to = Double.parseDouble(words[words.length - 1]);
                }
                case "length" -> millis = Integer.parseInt(words[1]);
                case "volume" -> volume = Integer.parseInt(words[1]);
                default -> throw new IOException("unknown wave line " + words[0]);
            }
        }
        int rate = 8000;
        int count = rate * millis / 1000;
        byte[] samples = new byte[count];
        double phase = 0;
        int noise = 12345;
        for (int n = 0; n < count; n++) {
            double t = (double) n / count;
            phase += (from + (to - from) * t) / rate;
            double value;
            if (shape.equals("square")) {
                value = (phase % 1.0) < 0.5 ? 1 : -1;
            } else if (shape.equals("noise")) {
                noise = noise * 1103515245 + 12345;
                value = ((noise >>> 16) & 0x7FFF) / 16384.0 - 1;
            } else {
                value = Math.sin(2 * Math.PI * phase);
            }
            samples[n] = (byte) (128 + Math.round(value * (1 - t) * volume * 127 / 100));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("RIFF".getBytes("US-ASCII"));
        putIntLE(file, 36 + count);
        file.write("WAVEfmt ".getBytes("US-ASCII"));
        putIntLE(file, 16);
        putShortLE(file, 1);
        putShortLE(file, 1);
        putIntLE(file, rate);
        putIntLE(file, rate);
        putShortLE(file, 1);
        putShortLE(file, 8);
        file.write("data".getBytes("US-ASCII"));
        putIntLE(file, count);
        file.write(samples);
        return file.toByteArray();
    }

    static void putVarLength(ByteArrayOutputStream out, int value) {
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    static void putShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    static void putInt(ByteArrayOutputStream out, int value) {
        putShort(out, value >>> 16);
        putShort(out, value);
    }

    static void putShortLE(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    static void putIntLE(ByteArrayOutputStream out, int value) {
        putShortLE(out, value);
        putShortLE(out, value >>> 16);
    }
}
