/*
 * Shows a MenuItem as an implicit LCDUI list whose entries are the item's labels, and turns the
 * select and back commands into the next Operation for the ScreenController. showPage rebuilds the
 * entries on every call but replaces a command only when its localized label has changed, so equal
 * labels keep the same Command objects.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class PageList extends List implements CommandListener {
    private ScreenController controller;
    private MenuItem currentPage;
    private Command selectCommand;
    private Command returnCommand;

    public PageList(ScreenController controller) {
        super("", List.IMPLICIT);
        this.controller = controller;
        this.setCommandListener(this);
    }

    public final void showPage(MenuItem page) {
        currentPage = page;

        this.setTitle(page.label);
        this.deleteAll();
        for (int i = 0; i < page.labels.length; ++i)
            this.append(page.labels[i], null);

        // If the select label has changed, for example after the message language changes, the old
        // command is removed and a new one becomes the list's select command.
        if (selectCommand == null || !selectCommand.getLabel().equals(MenuItem.getSelectLabel())) {
            if (selectCommand != null)
                this.removeCommand(selectCommand);
            selectCommand = new Command(MenuItem.getSelectLabel(),
                    Command.SCREEN, 0);
            this.setSelectCommand(selectCommand);
        }

        if (returnCommand == null || !returnCommand.getLabel().equals(page.backLabel())) {
            if (returnCommand != null)
                this.removeCommand(returnCommand);
            returnCommand = new Command(page.backLabel(),
                    Command.BACK, 1);
            this.addCommand(returnCommand);
        }
    }

    public final void commandAction(Command command, Displayable screen) {
        Operation nextOperation = null;
        if (command == returnCommand) {
            nextOperation = currentPage.resolve();
        }
        else if (command == selectCommand) {
            // getSelectedIndex gives -1 for an empty list, in which case no child is requested and
            // the screen stays as it is.
            int index = this.getSelectedIndex();
            if (index >= 0)
                nextOperation = currentPage.getChild(index);
        }

        if (nextOperation != null)
            controller.show(nextOperation);
    }
}
