/*
 * MIDlet entry point that always creates the GameCanvas and, when the ZEEMOTE app property is
 * "YES", also sets up a Resources and ScreenController pair for an external controller. In that
 * branch it restores the saved language, then adds listeners and itself as a lifecycle hook to the
 * lists on Resources under its lock. On the first startApp with the controller enabled, it shows
 * the page the navigator picks; later starts only refresh the canvas. The connect and disconnect
 * callbacks update zeemoteEnabled and switch the display back to the canvas. Public direction and
 * diagonal flags are shared state, and onPaintFinished releases any diagonal key that a paint
 * pressed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GloftHAWX extends MIDlet implements LifecycleHook, CommandListener {

    /**
     * Static canvas shared by the whole app; destroyApp sets it to null, which is why pauseApp
     * checks it.
     */
    public static GameCanvas gameCanvas;
    public boolean upPressed = false;
    public static String appVersion;
    public static GloftHAWX instance;
    public boolean leftPressed = false;
    public static boolean zeemoteEnabled = false;
    public static int displayMode;
    public static boolean showSoftKeys = true;
    public boolean downPressed = false;
    public boolean rightPressed = false;
    /**
     * Each *Sent flag records that a paint pressed that diagonal key on the canvas;
     * onPaintFinished clears the flag and sends the matching release.
     */
    public boolean upLeftSent = false;
    public boolean upRightSent = false;
    public boolean downLeftSent = false;
    public boolean downRightSent = false;
    /**
     * Guards the one-time navigator setup in startApp, so a resumed app only refreshes the canvas.
     */
    private boolean started = false;
    /**
     * controller and navigator are created only in the ZEEMOTE branch of the constructor.
     */
    private Resources controller;
    private ScreenController navigator;
    private static long PROFILE_VERSION = 2306987691549659413L;
    public static boolean active = true;
    /**
     * Index of the saved language; values 0 to 4 select a locale in the constructor.
     */
    private static int language = 0;

    public GloftHAWX() {
        PROFILE_VERSION++;
        instance = this;
        // The assignment stores the property check in the static flag and uses it as the branch
        // condition.
        if ((zeemoteEnabled = "YES".equals(getAppProperty("ZEEMOTE")))) {
            // A negative saved value falls back to 0, which selects en-US; a saved value above 4
            // matches no case, so no locale is set.
            if ((language = GameCanvas.loadSaveValue(GameCanvas.languageSlot)) < 0) {
                language = 0;
            }
            try {
                Thread.sleep(40L);
            } catch (Exception ex) {
            }
            switch (language) {
                case 0:
                    Messages.getInstance().setLocale("en-US");
                    break;
                case 1:
                    Messages.getInstance().setLocale("fr-FR");
                    break;
                case 2:
                    Messages.getInstance().setLocale("it-IT");
                    break;
                case 3:
                    Messages.getInstance().setLocale("de-DE");
                    break;
                case 4:
                    Messages.getInstance().setLocale("es-ES");
                    break;
            }
            this.controller = new Resources(1);
            this.navigator = new ScreenController(this.controller, this);
            TaskListener taskListener = new TaskListener();
            // Each listener list is created lazily and appended to while holding controller.lock,
            // so concurrent registrations share one Vector.
            synchronized (controller.lock) {
                if (controller.taskListeners == null) {
                    controller.taskListeners = new Vector(1);
                }
                controller.taskListeners.addElement(taskListener);
            }
            EventListener eventListener = new EventListener(this);
            synchronized (controller.lock) {
                if (controller.eventListeners == null) {
                    controller.eventListeners = new Vector(1);
                }
                controller.eventListeners.addElement(eventListener);
            }
            // The task listener gets its own EventListener, separate from the one added to the
            // Resources list.
            taskListener.addListener(new EventListener(this));
            synchronized (controller.lock) {
                if (controller.lifecycleHooks == null) {
                    controller.lifecycleHooks = new Vector(1);
                }
                controller.lifecycleHooks.addElement(this);
            }
        }
        // The canvas is created whether or not the controller branch ran.
        gameCanvas = new GameCanvas();
    }

    public void pauseApp() {
        GameCanvas.pause();
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
        notifyPaused();
    }

    public void startApp() {
        // startGame runs on every startApp call, including each resume after pauseApp.
        gameCanvas.startGame();
        if (zeemoteEnabled) {
            if (!this.started) {
                this.started = true;
                appVersion = getAppProperty("MIDlet-Version");
                navigator.displayable = gameCanvas;
                Operation operation = navigator.navigator.currentPage();
                // Code 0 is the operation code ProxyPage passes to its superclass, which makes the
                // cast valid; start then picks the first real page.
                if (operation.code == 0) {
                    operation = ((ProxyPage) operation).start();
                }
                navigator.show(operation);
            } else {
                gameCanvas.refresh();
            }
        } else {
            gameCanvas.refresh();
        }
        // appVersion is read again on every start, in every branch.
        appVersion = getAppProperty("MIDlet-Version");
    }

    public final void connectZeemote() {
        this.navigator.showCurrent(gameCanvas);
        zeemoteEnabled = true;
    }

    public final void disconnectZeemote() {
        try {
            this.navigator.showCurrent(gameCanvas);
            // The flag is cleared only when Resources reports it is no longer running; exceptions
            // from the switch are swallowed.
            if (!this.controller.isRunning()) {
                zeemoteEnabled = false;
            }
        } catch (Exception ex) {
        }
    }

    public final void restoreGame() {
        try {
            // stop is called only while running, and then the display returns to the canvas.
            if (this.controller.isRunning()) {
                this.controller.stop();
                this.navigator.showCurrent(gameCanvas);
            }
        } catch (Exception ex) {
        }
    }

    public final void onConnected() {
        // Mirrors Resources' running state into the static flag.
        if (!this.controller.isRunning()) {
            zeemoteEnabled = false;
        } else {
            zeemoteEnabled = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        // In debug mode, 0 is stored as the save value before exit.
        if (GameCanvas.debugMode) {
            GameCanvas.storeSaveValue(0);
        }
        // A pending URL is opened once, then cleared so it is not opened again.
        if (GameCanvas.appUrl != null) {
            GameCanvas.openUrl(GameCanvas.appUrl);
            GameCanvas.appUrl = null;
        }
        try {
            this.controller.stop();
        } catch (Exception ex) {
        }
        // The display is cleared and the canvas dropped before notifyDestroyed; instance is reset
        // last.
        Display.getDisplay(this).setCurrent(null);
        if (gameCanvas != null) {
            gameCanvas = null;
        }
        notifyDestroyed();
        instance = null;
    }

    /**
     * Called at the end of every paint. The diagonal keys that paint pressed are released here, so
     * the next paint can press whichever diagonal the controller then holds.
     */
    public final void onPaintFinished() {
        // Keypad 1, 3, 7 and 9 are the up-left, up-right, down-left and down-right keys; each flag
        // is cleared before its release is sent.
        if (upLeftSent) {
            upLeftSent = false;
            gameCanvas.keyReleased(Canvas.KEY_NUM1);
        }
        if (upRightSent) {
            upRightSent = false;
            gameCanvas.keyReleased(Canvas.KEY_NUM3);
        }
        if (downLeftSent) {
            downLeftSent = false;
            gameCanvas.keyReleased(Canvas.KEY_NUM7);
        }
        if (downRightSent) {
            downRightSent = false;
            gameCanvas.keyReleased(Canvas.KEY_NUM9);
        }
    }

    public void commandAction(Command c, Displayable d) {
    }

    /**
     * zeemoteEnabled is cleared first, whatever the result. A finish page is shown only when the
     * link was lost and the current page is a ProxyPage.
     */
    public final void onDisconnected(FlagItem param) {
        zeemoteEnabled = false;
        if (param.lost) {
            Operation startOp = navigator.navigator.currentPage();
            if (startOp.code == 0) {
                navigator.displayable = gameCanvas;
                navigator.show(((ProxyPage) startOp).finish());
            }
        }
    }
}
