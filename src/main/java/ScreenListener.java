/**
 * Callbacks for a controller button or direction being pressed and being released.
 */
public interface ScreenListener {
    void onPress(IndexedValue value);
    void onRelease(IndexedValue value);
}
