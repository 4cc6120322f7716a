/*
 * Shows a TimedItem's label and text with a single OK command, optionally returning to another
 * page when the item's timeout expires. showPage must run before commandAction or scheduleTimeout,
 * because both read pageInfo and timeoutTask. Each showPage makes a fresh CleanupTask, and
 * scheduleTimeout queues it on a Timer shared by all forms unless the timeout is -1. OK goes back
 * only if there is no timeout or the task is cancelled before it runs, so once the timer task has
 * fired, OK is ignored.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final class CommandForm extends Form implements CommandListener {

    private ScreenController controller;
    private StringItem messageItem;
    private Command okCommand = null;
    private TimedItem pageInfo;
    /**
     * A single static Timer serves every CommandForm instance.
     */
    private static Timer timer = new Timer();
    private TimerTask timeoutTask;

    public CommandForm(final ScreenController controller) {
        super("");
        this.controller = controller;
        this.messageItem = new StringItem(null, null);
        this.messageItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
        this.append(this.messageItem);
        this.setCommandListener(this);
    }

    public final void showPage(final TimedItem pageInfo) {
        this.pageInfo = pageInfo;
        if (this.okCommand != null) {
            this.removeCommand(this.okCommand);
        }
        // The command is rebuilt only when the OK label has changed since it was created;
        // otherwise the same Command object is removed and added again.
        if (this.okCommand == null || !this.okCommand.getLabel().equals(TimedItem.getOkLabel())) {
            this.okCommand = new Command(TimedItem.getOkLabel(), Command.OK, 0);
        }
        // A new task is needed for each page because a TimerTask can be scheduled only once.
        this.timeoutTask = new CleanupTask(this);
        this.addCommand(this.okCommand);
        this.setTitle(pageInfo.label);
        this.messageItem.setText(pageInfo.text);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (displayable == this && command.getCommandType() == Command.OK) {
            // TimerTask.cancel returns false if the task has already run or was never scheduled,
            // so with a timeout set, OK does nothing until scheduleTimeout has been called.
            if (this.pageInfo.timeoutMillis == -1L || this.timeoutTask.cancel()) {
                this.goBack();
            }
        }
    }

    public final void scheduleTimeout() {
        final long timeoutMillis;
        if ((timeoutMillis = this.pageInfo.timeoutMillis) != -1L) {
            CommandForm.timer.schedule(this.timeoutTask, timeoutMillis);
        }
    }

    private void goBack() {
        // resolve on the current item supplies the operation to show next.
        Operation operation = this.pageInfo.resolve();
        this.controller.show(operation);
    }

    static void updateDisplay(final CommandForm commandForm) {
        // callSerially runs the UiRunnable later on the display's event thread; these static
        // helpers give other classes access to the controller's midlet and the private goBack.
        Display.getDisplay(commandForm.controller.midlet).callSerially(new UiRunnable(commandForm));
    }

    static void triggerBack(final CommandForm commandForm) {
        commandForm.goBack();
    }
}
