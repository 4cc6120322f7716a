/*
 * Shows a FormPage as an LCDUI form with a status line above an indefinite, continuously running
 * gauge, acting as the page's listener. Status text and page-ready callbacks can arrive off the UI
 * thread, so both are queued with Display.callSerially. When the page reports it is loaded, the
 * form takes its next operation and queues it; the back command routes to the parent through the
 * controller.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final class PageForm extends Form implements PageListener, CommandListener {
    ScreenController controller;
    StringItem statusItem;
    private Gauge progressGauge;
    FormPage currentPage;
    Command backCommand;

    public PageForm(ScreenController controller) {
        super("");
        this.controller = controller;

        statusItem = new StringItem(null, null);
        statusItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER
                | Item.LAYOUT_2);
        this.append(statusItem);

        progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_BOTTOM
                | Item.LAYOUT_EXPAND | Item.LAYOUT_2);
        this.append(progressGauge);

        this.setCommandListener(this);
    }

    public final void setStatus(String text) {
        Display.getDisplay(controller.midlet).callSerially(new StatusUpdate(this, text));
    }

    public final void showPage(FormPage page) {
        Operation nextOperation;
        // getNext throws IllegalStateException unless the page is loaded, and it also detaches
        // this form as the page's listener.
        nextOperation = currentPage.getNext();
        Display.getDisplay(controller.midlet).callSerially(new SerialReturnTask(this, nextOperation));
    }

    public final void commandAction(Command command, Displayable screen) {
        Operation nextOperation = null;
        if (command == backCommand)
            nextOperation = currentPage.getParent();

        if (nextOperation != null) {
            controller.show(nextOperation);
        }
    }

}
