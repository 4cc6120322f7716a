import java.util.TimerTask;

/**
 * Timer task that updates the display of a form.
 */
final class CleanupTask extends TimerTask {
    private final CommandForm form;
    
    /**
     * Create a new cleanup task.
     * 
     * @param form   form to update 
     */
    CleanupTask(CommandForm form) {
        this.form = form;
    }

    /**
     * Updates the display.
     * 
     * @see java.util.TimerTask#run()
     */
    public final void run() {
        // Runs on the Timer's background thread and passes the stored form to the static
        // updateDisplay.
        CommandForm.updateDisplay(form);
    }
}
