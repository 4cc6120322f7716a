import java.util.Vector;

/**
 * Indexed store of Connection2 items. isEmpty is the controller's on/off flag.
 */
public interface Settings {
    public abstract Connection2 getItem(final int p0);

    public abstract void setItem(final int p0, final Connection2 p1);

    public abstract Vector getItems();

    public abstract boolean isEmpty();

    public abstract void setEnabled(final boolean p0);
}
