import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Turns stick positions into the four directions, sent as presses and releases to the listeners
 * added to it. A direction counts once the stick is pushed about half way.
 */
public final class TaskListener {
    private Vector listeners = new Vector(1);
    /**
     * Bit (1 << direction) is set while that direction is held.
     */
    private int held;

    public TaskListener() {
    }

    public final void addListener(ScreenListener listener) {
        listeners.addElement(listener);
    }

    final void onMove(PlainStep step) {
        int dx = BaseStep.mapRange(step.x, -128, 127, -1, 1);
        int dy = BaseStep.mapRange(step.y, -128, 127, -1, 1);
        setDirection(step.getResources(), Canvas.LEFT, dx < 0);
        setDirection(step.getResources(), Canvas.RIGHT, dx > 0);
        setDirection(step.getResources(), Canvas.UP, dy < 0);
        setDirection(step.getResources(), Canvas.DOWN, dy > 0);
    }

    private void setDirection(Resources res, int direction, boolean pressed) {
        int bit = 1 << direction;
        if (pressed == ((held & bit) != 0))
            return;
        held ^= bit;
        IndexedValue value = new IndexedValue(res, 0, direction);
        for (int i = 0; i < listeners.size(); i++) {
            ScreenListener listener = (ScreenListener)listeners.elementAt(i);
            if (pressed)
                listener.onPress(value);
            else
                listener.onRelease(value);
        }
    }
}
