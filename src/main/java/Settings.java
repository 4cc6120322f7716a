import java.util.Vector;

/**
 * Indexed store of Connection2 items. isEnabled is the controller's on/off flag.
 */
public interface Settings {
    public abstract Connection2 getItem(final int key);

    public abstract void setItem(final int key, final Connection2 item);

    public abstract Vector getItems();

    public abstract boolean isEnabled();

    public abstract void setEnabled(final boolean enabled);
}
