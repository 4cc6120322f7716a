/**
 * Runnable that calls CommandForm.triggerBack with the form given at construction.
 */
final class UiRunnable implements Runnable {
    private final CommandForm form;

    UiRunnable(CommandForm form) {
        this.form = form;
    }

    public final void run() {
        CommandForm.triggerBack(form);
    }
}
