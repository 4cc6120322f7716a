/*
 * Drives the Bluetooth connection screens. There is one manager per Resources object. It holds the
 * current operation and switches to another only through route, which requires the caller to name
 * the operation that is current. Menus and Bluetooth tasks are created lazily and reused. Notices
 * and error pages are new TimedItem objects on each call, and each points through parent to the
 * operation that follows it. The chosen device is stored in Settings under resources.settingsKey,
 * or in a fallback field when no Settings were given; the opt-in flag follows the same split.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;

public final class ConnectionManager {
  private Resources resources;
  private Settings settings;
  private Discoverer discoverer;
  private Operation currentOperation;
  private ProxyPage proxyPage;
  private OptionsMenu mainMenu;
  private OptionsMenu connectedMenu;
  private OptionsMenu recentMenu;
  private BluetoothTask searchTask;
  private BluetoothTask stopSearchTask;
  private OptionsMenu resultsMenu;
  private BluetoothTask disconnectTask;
  private BluetoothTask connectTask;
  /**
   * Maps each Resources key to its manager and is filled only by getInstance.
   */
  private static Hashtable instances = new Hashtable(1);
  private boolean startup = true;
  private Connection2 connection = null;
  private boolean optIn = true;
  private Connection2 fallbackConnection = null;
  /**
   * Set by storeConnection when it switched opt-in on; getConnectedItem reads it to add the extra
   * notice.
   */
  private boolean turnedOn = false;

  final boolean isStartup() {
    return this.startup;
  }

  /**
   * Changing the startup flag also drops the live connection, so hasConnection returns false until
   * setConnection runs again.
   */
  final void setStartup(boolean startup) {

    this.startup = startup;
    connection = null;
  }

  final boolean hasConnection() {
    if (connection != null) {
      return true;
    }
    return false;
  }

  final void setConnection(Connection2 connection) {
    this.connection = connection;
  }

  final Connection2 getConnection() {
    return connection;
  }

  // one manager per resources object
  public static ConnectionManager getInstance(Resources resources, Settings settings) {
    ConnectionManager manager;
    // The first request for these resources creates and registers a manager. Later calls return
    // that manager and ignore their settings argument.
    if ((manager = (ConnectionManager) instances.get(resources)) == null) {
      manager = new ConnectionManager(resources, settings);
      instances.put(resources, manager);
    }
    return manager;
  }

  /**
   * Routing happens during construction, so the proxy page's onStart already runs inside the first
   * getInstance call.
   */
  private ConnectionManager(Resources resources, Settings settings) {
    this.resources = resources;
    this.settings = settings;
    // currentOperation starts null, so passing null satisfies route's check.
    route(null, getProxyOperation());
  }

  final Resources getResources() {
    return resources;
  }

  /**
   * One scanner is shared across managers through ConnectionFactory.discoverer, and a
   * BluetoothScanner is created only if none exists yet. The result is then cached in this
   * manager.
   */
  final Discoverer getDiscoverer() {
    if (discoverer == null) {
      if (ConnectionFactory.discoverer == null) {
        ConnectionFactory.discoverer = new BluetoothScanner();
      }
      discoverer = ConnectionFactory.discoverer;
    }

    return discoverer;
  }

  public final Operation currentPage() {
    return this.currentOperation;
  }

  /**
   * With settings present, the answer comes from settings.isEnabled(); otherwise the local flag is
   * used.
   */
  public final boolean isOptIn() {

    if (settings != null) {
      return settings.isEnabled();
    }

    return optIn;
  }

  public final void setOptIn(boolean optIn) {

    if (settings != null) {
      settings.setEnabled(optIn);
    } else {
      this.optIn = optIn;
    }
  }

  /**
   * Reads settings under resources.settingsKey, or the fallback field when there are no settings;
   * either path can return null.
   */
  final Connection2 getSettingsConnection() {
    
    if (settings != null) {
      return this.settings.getItem(resources.settingsKey);
    }
    
    return fallbackConnection;
  }

  /**
   * Stores under resources.settingsKey, or in the fallback field when there are no settings.
   * turnedOn becomes true only when the controller was off and the new name differs,
   * ignoring case, from the old one (or there was no old one).
   */
  final void storeConnection(Connection2 storedConnection) {
   
    Connection2 oldConnection;
    
    if (settings != null) {
      oldConnection = this.settings.getItem(resources.settingsKey);
      settings.setItem(resources.settingsKey, storedConnection);
    } else {
      oldConnection = this.fallbackConnection;
      fallbackConnection = storedConnection;
    }

    this.turnedOn = false;
    
    if (!isOptIn()) {
        
      if (oldConnection != null) {
        // The old and new connections are compared by getAddress. An unchanged address returns
        // here with opt-in still off and turnedOn still false.
        if (oldConnection.getAddress().equalsIgnoreCase(storedConnection.getAddress())) {
          return;
        }
      }

      setOptIn(true);
        
      this.turnedOn = true;
    }
  }

  final boolean hasSettingsConnection() {
    
    if (getSettingsConnection() != null) {
      return true;
    }
    
    return false;
  }

  /**
   * Returns null when there are no settings; hasSettingItems treats null and an empty vector
   * alike.
   */
  final Vector getSettingItems() {
    
    if (settings != null) {
      return settings.getItems();
    }
    
    return null;
  }

  final boolean hasSettingItems() {
    
    Vector items;
    
    if ((items = getSettingItems()) != null && items.size() > 0) {
      return true;
    }
    
    return false;
  }

  final Operation getProxyOperation() {
    if (proxyPage == null) {
      proxyPage = new ProxyPage(this);
    }
    return proxyPage;
  }

  /**
   * Each menu and task getter builds its object once and returns the same instance afterwards.
   * Instances of one class differ only in the integer passed to OptionsMenu or BluetoothTask.
   */
  final Operation getMainMenu() {
    if (mainMenu == null) {
      mainMenu = new OptionsMenu(this, 1);
    }
    return mainMenu;
  }

  final Operation getConnectedMenu() {
    if (connectedMenu == null) {
      connectedMenu = new OptionsMenu(this, 0);
    }
    return connectedMenu;
  }

  final Operation getRecentMenu() {
    if (recentMenu == null) {
      recentMenu = new OptionsMenu(this, 3);
    }
    return recentMenu;
  }

  final Operation getSearchTask() {
    if (searchTask == null) {
      searchTask = new BluetoothTask(this, 3);
    }
    return searchTask;
  }

  final Operation getStopSearchTask() {
    if (stopSearchTask == null) {
      stopSearchTask = new BluetoothTask(this, 0);
    }
    return stopSearchTask;
  }

  final Operation getResultsMenu() {
    if (resultsMenu == null) {
      resultsMenu = new OptionsMenu(this, 2);
    }
    return resultsMenu;
  }

  final Operation getDisconnectTask() {
    if (disconnectTask == null) {
      disconnectTask = new BluetoothTask(this, 2);
    }
    return disconnectTask;
  }

  // switches to the next operation; the caller must pass the operation that is current
  final Operation route(Operation expected, Operation next) {
    // The check compares identity, so the exact instance must match. Because menus are cached,
    // passing getMainMenu() works while the main menu is current.
    if (expected != this.currentOperation) {
      // On a mismatch nothing changes. If onStart throws, the current operation also stays as it
      // was.
      throw new IllegalStateException();
    }
    // onStart runs before currentOperation changes, so within onStart currentPage still returns
    // the previous operation.
    next.onStart();
    this.currentOperation = next;
    return next;
  }

  /**
   * One shared task: each call overwrites returnPage and connection for every holder of it.
   */
  final Operation getConnectTask(Connection2 connection, Operation source) {
    
    if (connectTask == null) {
      connectTask = new BluetoothTask(this, 1);
    }

    connectTask.returnPage = source;
    connectTask.connection = connection;
    
    return connectTask;
  }

  final Operation getStoredConnectTask() {
    // Connects to whatever is stored, which may be null, and returns to the main menu afterwards.
    return getConnectTask(getSettingsConnection(), getMainMenu());
  }

  /**
   * Expects a stored connection, since its address is formatted into message 11. The notice times
   * out after 2000 ms. With turnedOn it leads to a message-31 notice with no timeout (-1)
   * before the proxy page.
   */
  final Operation getConnectedItem() {
    
    TimedItem notice = new TimedItem(this);
    
    notice.timeoutMillis = 2000L;
    notice.alertType = 0;
    notice.label = Messages.getInstance().get(0);
    
    notice.text = Messages.getInstance().format(11, new String[] {getSettingsConnection().getAddress()});
    
    if (turnedOn) {
      
      TimedItem wrapper = new TimedItem(this);

      wrapper.timeoutMillis = -1L;
      wrapper.alertType = 0;
      wrapper.label = Messages.getInstance().get(0);
      wrapper.text = Messages.getInstance().get(31);
      wrapper.parent = getProxyOperation();

      // Resulting chain: the 2000 ms notice, then the wrapper, then the proxy page.
      notice.parent = wrapper;
    
    } else {
      
      notice.parent = getProxyOperation();
      
    }

    return notice;
  }

  final Operation getConnectErrorPage(Throwable error, Operation source) {
    
    int id;
    
    TimedItem item = new TimedItem(this);
    
    item.timeoutMillis = -1L;
    item.alertType = 1;
    // Messages: 27 for security, 29 for Bluetooth state, 12 otherwise.
    item.label = Messages.getInstance().get(0);

    if (error instanceof SecurityException) {
      id = 27;
    } else if (error instanceof BluetoothStateException) {
      id = 29;
    } else {
      id = 12;
    }

    item.text = Messages.getInstance().get(id);
    // The error alert leads back to the operation the caller passed in.
    item.parent = source;

    return item;
  }

  final Operation getDisconnectedItem() {
  
    TimedItem item = new TimedItem(this);
    
    item.timeoutMillis = 2000L;
    item.alertType = 0;
    item.label = Messages.getInstance().get(0);
    
    // Like getConnectedItem, this needs a stored connection to fill message 14. It times out after
    // 2000 ms into the main menu.
    item.text = Messages.getInstance().format(14, new String[] {getSettingsConnection().getAddress()});
    item.parent = getMainMenu();

    return item;
  }

  final Operation getDisconnectFailedItem() {
    
    TimedItem item = new TimedItem(this);
    
    item.timeoutMillis = -1L;
    item.alertType = 1;
    item.label = Messages.getInstance().get(0);
    item.text = Messages.getInstance().get(15);
    // A failed disconnect returns to the connected menu rather than the main menu.
    item.parent = getConnectedMenu();

    return item;
  }

  final Operation getNoDevicesItem() {

    TimedItem item = new TimedItem(this);
    
    item.timeoutMillis = -1L;
    item.alertType = 1;
    item.label = Messages.getInstance().get(0);
    item.text = Messages.getInstance().get(9);
    item.parent = getMainMenu();

    return item;
  }

  final Operation getSearchErrorPage(Throwable error) {
    
    int id;
    
    TimedItem item = new TimedItem(this);
    
    item.timeoutMillis = -1L;
    item.alertType = 1;
    item.label = Messages.getInstance().get(0);
    item.parent = getMainMenu();
    
    // Same mapping as getConnectErrorPage but with search messages 26, 28 and 25; it always
    // returns to the main menu.
    if (error instanceof SecurityException) {
      id = 26;
    } else if (error instanceof BluetoothStateException) {
      id = 28;
    } else {
      id = 25;
    }

    item.text = Messages.getInstance().get(id);

    return item;
  }

  /**
   * Shared builder for plain notices: alert type 0, no timeout, title from message 0.
   */
  private Operation buildTextItem(String text, Operation source) {
    TimedItem item = new TimedItem(this);
    item.timeoutMillis = -1L;
    item.alertType = 0;
    item.label = Messages.getInstance().get(0);
    item.text = text;
    item.parent = source;
    return item;
  }

  final Operation getConfirmItem(boolean positive, Operation source) {
    int index;
    if (positive) {
      // Message 21 when positive, 22 otherwise, both built through buildTextItem.
      index = 21;
    } else {
      index = 22;
    }

    return buildTextItem(Messages.getInstance().get(index), source);
  }

  final Operation getConnectionLostItem() {
    return buildTextItem(Messages.getInstance().get(30), getMainMenu());
  }

}
