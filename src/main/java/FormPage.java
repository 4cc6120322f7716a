/**
 * Represents one page of a flow as an Operation with code 2, holding a title, a loaded flag and at
 * most one PageListener that is told about both. setListener replays the current title and, if
 * already loaded, the page itself, so a listener attached late misses nothing. getParent and
 * getNext detach the listener before asking the owning manager to route to the parent or next
 * operation.
 */
public abstract class FormPage extends Operation {
    private volatile String title;
    private volatile boolean loaded;
    Operation parentPage;
    Operation nextPage;
    private volatile PageListener listener;

    FormPage(ConnectionManager manager) {
        super(2, manager);
    }

    synchronized void setTitle(String title) {
        this.title = title;
        if (listener != null)
            listener.setStatus(title);
    }

    final synchronized void setLoaded(boolean value) {
        loaded = value;
        if (listener != null && value)
            listener.showPage(this);
    }

    public final boolean hasParent() {
        return (parentPage != null);
    }

    public synchronized final Operation getParent() {
        if (hasParent()) {
            setListener(null);

            return super.owner.route(this, parentPage);
        }
        // A page without a parent cannot go back, so callers check hasParent first.
        throw new IllegalStateException();
    }

    public final Operation getNext() {
        if (!loaded)
            throw new IllegalStateException();

        setListener(null);
        return super.owner.route(this, nextPage);
    }

    public synchronized final void setListener(PageListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.setStatus(title);

            if (loaded)
                listener.showPage(this);
        }
    }

    public static String getBackLabel() {
        return Messages.getInstance().get(17);
    }
}
