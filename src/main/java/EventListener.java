import javax.microedition.lcdui.Canvas;

/**
 * Feeds controller events to the game. Directions set the MIDlet's direction flags, which the
 * canvas turns into keypad presses while playing; buttons press and release the keys they stand
 * for.
 */
final class EventListener implements ScreenListener {
    private final GloftHAWX midlet;

    EventListener(GloftHAWX midlet) {
        this.midlet = midlet;
    }

    public final void onPress(IndexedValue value) {
        switch (value.index) {
            case Canvas.UP:
                midlet.upPressed = true;
                break;
            case Canvas.DOWN:
                midlet.downPressed = true;
                break;
            case Canvas.LEFT:
                midlet.leftPressed = true;
                break;
            case Canvas.RIGHT:
                midlet.rightPressed = true;
                break;
            default:
                GloftHAWX.gameCanvas.keyPressed(value.index);
        }
    }

    /**
     * The canvas presses a direction's key on every paint while it is held, so its release is sent
     * here. Diagonal keys are released after each paint.
     */
    public final void onRelease(IndexedValue value) {
        switch (value.index) {
            case Canvas.UP:
                midlet.upPressed = false;
                GloftHAWX.gameCanvas.keyReleased(Canvas.KEY_NUM2);
                break;
            case Canvas.DOWN:
                midlet.downPressed = false;
                GloftHAWX.gameCanvas.keyReleased(Canvas.KEY_NUM8);
                break;
            case Canvas.LEFT:
                midlet.leftPressed = false;
                GloftHAWX.gameCanvas.keyReleased(Canvas.KEY_NUM4);
                break;
            case Canvas.RIGHT:
                midlet.rightPressed = false;
                GloftHAWX.gameCanvas.keyReleased(Canvas.KEY_NUM6);
                break;
            default:
                GloftHAWX.gameCanvas.keyReleased(value.index);
        }
    }
}
