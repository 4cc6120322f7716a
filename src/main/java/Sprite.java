import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite record, all big-endian, as the resource generator writes it:
 * u8 paletteCount; paletteCount x i32 ARGB colour; u16 frameCount; frameCount x (u16 w, u16 h,
 * s16 x, s16 y: the frame's top-left relative to the point it is painted at); u16 animCount;
 * animCount x (u8 n; n x u16 frame index). A frame is drawn as a rectangle of its size in the
 * current palette's colour with a darker outline. The font sprite (20) draws text with the
 * MIDP font in the colour of the palette given as the mode.
 */
public final class Sprite {
    /** Width of the last string given to measureText. */
    public static int textWidth;
    /** Sprites queued by queueImages, and the mode each was queued with. */
    private static Vector pending = new Vector();
    /** Sprites whose images clearCache frees. */
    private static Vector registered = new Vector();
    public int frameCount;
    public int paletteCount;
    public Image[][] paletteImages;
    private int[] colours;
    private int[] frames;
    private int[][] anims;
    private int currentPalette;
    private int cacheMode;

    public Sprite() {
    }

    /** Reads the sprite from its own packed file, /s followed by the id. */
    public Sprite(int id) {
        load(new DataInputStream(GameCanvas.openCompressedStream("/s" + id)));
    }

    public Sprite(DataInputStream in) {
        load(in);
    }

    public static void register(Sprite sprite) {
        registered.addElement(sprite);
    }

    /** Builds the images of every palette of the sprites queued with this mode. */
    public static void finishLoading(int mode, int delay) {
        for (int i = pending.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) pending.elementAt(i);
            if (sprite.cacheMode == mode) {
                for (int p = 0; p < sprite.paletteCount; p++) {
                    sprite.prepare(p, 0, -1, -1, p == sprite.paletteCount - 1);
                }
                pending.removeElementAt(i);
            }
        }
    }

    /** Frees the images of the registered sprites queued with this mode; they paint without. */
    public static void clearCache(int mode) {
        for (int i = registered.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) registered.elementAt(i);
            if (sprite.cacheMode == mode) {
                sprite.unload();
                registered.removeElementAt(i);
            }
        }
    }

    public void load(DataInputStream in) {
        // Text is drawn in the MIDP font, so its height is the line height the screens lay out with.
        GameCanvas.fontHeight = getFont(false).getHeight();
        try {
            paletteCount = in.readUnsignedByte();
            colours = new int[paletteCount];
            for (int i = 0; i < paletteCount; i++) {
                colours[i] = in.readInt();
            }
            frameCount = in.readUnsignedShort();
            frames = new int[frameCount * 4];
            for (int i = 0; i < frameCount; i++) {
                frames[i * 4] = in.readUnsignedShort();
                frames[i * 4 + 1] = in.readUnsignedShort();
                frames[i * 4 + 2] = in.readShort();
                frames[i * 4 + 3] = in.readShort();
            }
            anims = new int[in.readUnsignedShort()][];
            for (int i = 0; i < anims.length; i++) {
                anims[i] = new int[in.readUnsignedByte()];
                for (int j = 0; j < anims[i].length; j++) {
                    anims[i][j] = in.readUnsignedShort();
                }
            }
            paletteImages = new Image[paletteCount][];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unload() {
        paletteImages = new Image[paletteCount][];
    }

    /** Queues the sprite for finishLoading with the same mode. */
    public void queueImages(int mode) {
        cacheMode = mode;
        pending.addElement(this);
    }

    /** Builds the frame images of one palette; the other arguments are kept for the callers. */
    public void prepare(int palette, int frame, int first, int last, boolean done) {
        if (palette >= paletteCount) {
            return;
        }
        paletteImages[palette] = new Image[frameCount];
        for (int f = 0; f < frameCount; f++) {
            int w = frames[f * 4];
            int h = frames[f * 4 + 1];
            if (w > 0 && h > 0) {
                int[] rgb = new int[w * h];
                int edge = (colours[palette] & 0xff000000) | (colours[palette] >> 1 & 0x7f7f7f);
                for (int i = 0; i < rgb.length; i++) {
                    int x = i % w;
                    int y = i / w;
                    rgb[i] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? edge : colours[palette];
                }
                paletteImages[palette][f] = Image.createRGBImage(rgb, w, h, true);
            }
        }
    }

    public void setCurrentPalette(int palette) {
        currentPalette = palette;
    }

    /** Sets the alpha of a palette's colour; images built after this use it. */
    public void setPaletteAlpha(int palette, int alpha) {
        colours[palette] = alpha << 24 | (colours[palette] & 0xffffff);
    }

    /** The number of frames in an animation. */
    public int getAnimLength(int anim) {
        return anims[anim].length;
    }

    /** Paints frame f at x, y; the flip bits in flags do not change a plain rectangle. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        x += frames[frame * 4 + 2];
        y += frames[frame * 4 + 3];
        Image[] images = paletteImages[currentPalette];
        if (images != null && images[frame] != null) {
            g.drawImage(images[frame], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(colours[currentPalette]);
            g.fillRect(x, y, frames[frame * 4], frames[frame * 4 + 1]);
        }
    }

    /** Paints the given frame (taken modulo its length) of an animation at x, y. */
    public void paintFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        paintFrame(g, anims[anim][frame % anims[anim].length], x + dx, y + dy, flags);
    }

    /** Sets textWidth to the width of the widest line of the text. */
    public void measureText(String text) {
        Vector lines = splitLines(text, 65535, getFont(false));
        textWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            textWidth = Math.max(textWidth, getFont(false).stringWidth((String) lines.elementAt(i)));
        }
    }

    /** The height of the text once wrapped to the width. */
    public int getTextHeight(String text, int width) {
        return splitLines(text, width, getFont(false)).size() * getFont(false).getHeight();
    }

    /**
     * Draws the text from y down, lines broken at '^' and wrapped to the width. The style places
     * each line in x..x+width like the Graphics anchors: 4 left, 1 centre, 8 right. bold picks the
     * bold face and mode the palette whose colour the text takes. Returns the bottom y of the text
     * in the high 16 bits and the right end of its last line in the low 16 bits, or that right
     * end alone while it is negative (the text has moved off the left edge).
     */
    public int drawString(String text, int x, int y, int width, int style, boolean bold, int mode) {
        Graphics g = GameCanvas.mainGraphics;
        Font font = getFont(bold);
        Vector lines = splitLines(text, width, font);
        g.setFont(font);
        g.setColor(colours[mode < paletteCount ? mode : 0]);
        int right = x;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lineX = x;
            if ((style & Graphics.RIGHT) != 0) {
                lineX = x + width - font.stringWidth(line);
            } else if ((style & Graphics.HCENTER) != 0) {
                lineX = x + (width - font.stringWidth(line)) / 2;
            }
            g.drawString(line, lineX, y, Graphics.TOP | Graphics.LEFT);
            right = lineX + font.stringWidth(line);
            y += font.getHeight();
        }
        if (right < 0) {
            return right;
        }
        return y << 16 | right;
    }

    private static Font getFont(boolean bold) {
        return Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /** Splits the text at '^' and then between words so that no line is wider than width. */
    private static Vector splitLines(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('^', start);
            if (end < 0) {
                end = text.length();
            }
            String rest = text.substring(start, end);
            while (font.stringWidth(rest) > width && rest.indexOf(' ') > 0) {
                int cut = rest.indexOf(' ');
                for (int next = cut; next > 0 && font.stringWidth(rest.substring(0, next)) <= width; next = rest.indexOf(' ', next + 1)) {
                    cut = next;
                }
                lines.addElement(rest.substring(0, cut));
                rest = rest.substring(cut + 1);
            }
            lines.addElement(rest);
            start = end + 1;
        }
        return lines;
    }
}
