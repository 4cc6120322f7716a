import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Members the game uses; the behaviour is filled in by the resources/play work.
 */
public final class Sprite {
    /** Width of the last string given to measureText. */
    public static int textWidth;
    public int frameCount;
    public int paletteCount;
    public Image[][] paletteImages;

    public Sprite() {
    }

    public Sprite(int id) {
    }

    public Sprite(DataInputStream in) {
    }

    public static void register(Sprite sprite) {
    }

    public static void finishLoading(int mode, int delay) {
    }

    public static void clearCache(int id) {
    }

    public void load(DataInputStream in) {
    }

    public void unload() {
    }

    public void loadImages(int mode) {
    }

    public void prepare(int palette, int frame, int first, int last, boolean done) {
    }

    public void setCurrentPalette(int palette) {
    }

    public void setPaletteAlpha(int palette, int alpha) {
    }

    public int getFrameWidth(int frame) {
        return 0;
    }

    public void paintFrame(Graphics g, int frame, int x, int y, int flags) {
    }

    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int anchor, int dx, int dy) {
    }

    public void measureText(String text) {
    }

    public int getTextHeight(String text, int width) {
        return 0;
    }

    public int drawString(String text, int x, int y, int width, int style, boolean wrap, int mode) {
        return 0;
    }
}
