/**
 * Sets the status line of a PageForm; posted with callSerially so it runs on the UI thread.
 */
final class StatusUpdate implements Runnable {
    private final PageForm form;
    private final String text;

    StatusUpdate(PageForm form, String text) {
        this.form = form;
        this.text = text;
    }

    public final void run() {
        form.statusItem.setText(text);
    }
}
