/**
 * Callbacks for a page being opened and being closed.
 */
public interface ScreenListener {
    void onOpen(IndexedValue page);
    void onClose(IndexedValue page);
}
