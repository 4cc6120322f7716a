import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the external "more games" catalogue that the menu launches. The real one is an
 * outside promotional service; this one shows a plain screen with the title it was launched with
 * and ends on any key. It always reports extra content, so the main menu offers its row, and it
 * offers no variant.
 */
public class Options {

    private static int width;
    private static int height;
    private static String title = "";

    public static void init(GloftHAWX midlet, GameCanvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    public static void launch(String name, int language) {
        title = name == null ? "" : name;
    }

    /**
     * Any key code other than 0 ends the screen.
     */
    public static boolean handleKey(int code) {
        return code != 0;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    public static boolean hasExtraContent() {
        return true;
    }

    public static int getVariant() {
        return -1;
    }
}
