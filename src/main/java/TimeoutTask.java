import java.util.TimerTask;

/**
 * Timer task that aborts a connect thread that has not finished in time.
 */
final class TimeoutTask extends TimerTask {
    private final ConnectThread thread;
    
    /**
     * Create a new timeout task.
     * 
     * @param thread  connect thread this task is counting down for 
     */
    TimeoutTask(ConnectThread thread) {
        this.thread = thread;
    }

    /**
     * Aborts the thread if it has not finished yet.
     * 
     *  @see java.util.TimerTask#run()
     */
    public final void run() {
        // Does nothing once the connect thread has finished. It runs on the Timer's thread.
        if (!thread.finished)
            thread.abort();
    }
}
