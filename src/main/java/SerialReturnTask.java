/**
 * Runnable that, when run, has the given form's controller show the stored operation, on whichever
 * thread runs it.
 */
final class SerialReturnTask implements Runnable
{

    private final Operation operation;
    private final PageForm form;

    SerialReturnTask(final PageForm form, final Operation operation) {
        this.form = form;
        this.operation = operation;
    }

    public final void run() {
        this.form.controller.show(this.operation);
    }
}
