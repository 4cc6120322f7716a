/*
 * Owns one list, one form and one alert screen and switches the MIDlet's display among them by the
 * code of each Operation. showCurrent remembers the screen it was given and asks the
 * ConnectionManager for its current page, unwrapping a proxy first; show then fills the matching
 * screen and makes it current. A code 0 operation returns to the remembered screen, which stays
 * null until showCurrent has run.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ScreenController {
    MIDlet midlet;

    public ConnectionManager navigator;
    private PageList listScreen;
    private PageForm formScreen;
    private CommandForm alertScreen;
    public Displayable displayable;

    public ScreenController(Resources resources, MIDlet midlet) {
        this(resources, midlet, SettingsLoader.loadSettings(midlet));
    }

    private ScreenController(Resources resources, MIDlet midlet, Settings settings) {
        this.midlet = midlet;
        navigator = ConnectionManager.getInstance(resources, settings);
        listScreen = new PageList(this);
        formScreen = new PageForm(this);
        alertScreen = new CommandForm(this);
    }

    public final void showCurrent(Displayable screen) {
        displayable = screen;
        Operation operation = navigator.currentPage();
        // code 0: a proxy that resolves to the actual next step
        if (operation.code == 0)
            operation = ((ProxyPage)operation).proceed();
        show(operation);
    }

    public final void show(Operation operation) {
        Displayable nextScreen;
        // codes: 0 = return to the stored screen, 1 = list, 2 = form, 3 = transient alert
        if (operation.code == 0) {
            nextScreen = displayable;
        }
        else if (operation.code == 3) {
            TimedItem alert = (TimedItem)operation;

            // The alert is filled before the display switch and its timeout started. Type 0 plays
            // the info sound, 1 the warning sound, and any other type is silent.
            alertScreen.showPage(alert);
            nextScreen = alertScreen;
            alertScreen.scheduleTimeout();

            if (alert.alertType == 0)
                AlertType.INFO.playSound(Display.getDisplay(midlet));
            else if (alert.alertType == 1)
                AlertType.WARNING.playSound(Display.getDisplay(midlet));
        }
        else if (operation.code == 2) {
            FormPage page = (FormPage)operation;

            formScreen.currentPage = page;
            formScreen.setTitle(page.label);

            // The back command is always removed and added again only when the page has a parent,
            // so a root page shows no back button; a new Command is built only when none exists or
            // the localized back label changed.
            if (formScreen.backCommand != null)
                formScreen.removeCommand(formScreen.backCommand);
            if (formScreen.backCommand == null || !formScreen.backCommand.getLabel().equals(FormPage.getBackLabel()))
                formScreen.backCommand = new Command(FormPage.getBackLabel(),
                        Command.CANCEL, 1);
            if (page.hasParent())
                formScreen.addCommand(formScreen.backCommand);

            // Attaching the listener last makes setListener replay the title and, if the page is
            // already loaded, call PageForm.showPage at once.
            page.setListener(formScreen);
            nextScreen = formScreen;
        }
        else if (operation.code == 1) {
            MenuItem item = (MenuItem)operation;

            listScreen.showPage(item);
            nextScreen = listScreen;
        }
        else {
            // Any code outside 0 to 3 is rejected before the display changes.
            throw new IllegalArgumentException();
        }

        Display.getDisplay(midlet).setCurrent(nextScreen);
    }
}
