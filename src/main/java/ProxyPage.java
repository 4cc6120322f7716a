/**
 * Operation with code 0. Callers test for code 0 before casting to this class.
 */
public final class ProxyPage extends Operation {

    ProxyPage(final ConnectionManager owner) {
        super(0, owner);
    }

    /**
     * Ends startup and routes to the connected menu while connected, otherwise to the main menu.
     */
    public final Operation proceed() {
        this.owner.setStartup(false);
        Operation startOp;
        if (this.owner.getResources().isConnected()) {
            startOp = this.owner.getConnectedMenu();
        } else {
            startOp = this.owner.getMainMenu();
        }
        return this.owner.route(this, startOp);
    }

    public final Operation finish() {
        this.owner.setStartup(false);
        return this.owner.route(this, this.owner.getConnectionLostItem());
    }

    /**
     * Marks startup, then picks the first page in this order: connected menu if connected, the game
     * without opt-in, recent list, connect to the stored controller, search.
     */
    public final Operation start() {
        this.owner.setStartup(true);
        Operation startOp;
        if (owner.getResources().isConnected()) {
            startOp = owner.getConnectedMenu();
        } else if (!this.owner.isOptIn()) {
            startOp = owner.getProxyOperation();
        } else if (owner.hasSettingItems()) {
            startOp = owner.getRecentMenu();
        } else if (owner.hasSettingsConnection()) {
            startOp = owner.getStoredConnectTask();
        } else {
            startOp = owner.getSearchTask();
        }
        return this.owner.route(this, startOp);
    }
}
