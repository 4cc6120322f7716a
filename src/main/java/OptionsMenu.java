/*
 * A MenuItem whose labels and actions depend on its mode. onStart rebuilds the label array from
 * Messages and the owner's state, reusing the existing array when the length matches. getChild
 * maps a choice back to an action by comparing its label text with the same Messages entries, so
 * selection depends on onStart having run with the current locale. In modes 0 and 1 the chosen
 * Operation goes through owner.route. Modes 2 and 3 list Connection2 addresses from the discoverer
 * or the stored settings and connect to the one picked. The opt-in entries change the owner's flag
 * before the confirmation page is returned.
 */
import java.util.Vector;

/**
 * Menu whose entries depend on mode. Modes 0 and 1 set backPage to the proxy page; modes 2 and 3 set
 * it to the main page.
 */
final class OptionsMenu extends MenuItem {

    // 0 and 1: fixed option menus, 2: catalog items, 3: recent items
    private int mode;
    /**
     * Set by onStart in mode 1 and read by getChild, so a selection reflects the state at the last
     * start.
     */
    private boolean hasStoredOption = false;
    private boolean hasRecentOption = false;

    protected OptionsMenu(final ConnectionManager owner, final int mode) {
        super(owner);
        this.mode = mode;
        // Any mode outside 0 to 3 is rejected at construction.
        switch (mode) {
            case 0:
            case 1: {
                this.backPage = this.owner.getProxyOperation();
                return;
            }
            case 2:
            case 3: {
                this.setParentToMain();
                return;
            }
            default: {
                throw new IllegalStateException();
            }
        }
    }

    protected final void onStart() {
        switch (this.mode) {
            case 0: {
                super.label = Messages.getInstance().get(0);
                String[] labels;
                // The previous array is reused only when it already holds exactly two entries.
                if ((labels = this.labels) == null || labels.length != 2) {
                    labels = new String[2];
                }
                labels[0] = Messages.getInstance().get(4);
                // The second entry reads 20 when opted in and 19 otherwise; getChild turns 20 into
                // opting out and 19 into opting in, so the entry toggles the setting.
                if (this.owner.isOptIn()) {
                    labels[1] = Messages.getInstance().get(20);
                } else {
                    labels[1] = Messages.getInstance().get(19);
                }
                this.labels = labels;
                return;
            }
            case 1: {
                super.label = Messages.getInstance().get(0);
                // Starts at 2 for message 3 and the opt-in toggle. It adds 1 for the retry entry,
                // or otherwise for stored, and 1 for recent. With stored and recent that is 4 entries:
                // 1, 2, 3, then 19 or 20. The flags are found again on each start.
                this.hasStoredOption = false;
                this.hasRecentOption = false;
                int count = 2;
                // An existing connection takes precedence, so hasStoredOption stays false whenever
                // hasConnection is true; for example, a connection with no setting items gives 3
                // labels: 24, 3, then 19 or 20.
                if (this.owner.hasConnection()) {
                    ++count;
                } else if (this.owner.hasSettingsConnection()) {
                    this.hasStoredOption = true;
                    ++count;
                }
                if (this.owner.hasSettingItems()) {
                    this.hasRecentOption = true;
                    ++count;
                }
                String[] labels;
                if ((labels = this.labels) == null || labels.length != count) {
                    labels = new String[count];
                }
                // index is the next free slot after the optional retry or stored entry.
                int index = 0;
                // Slot 0 is reserved only when the retry or stored entry is present.
                if (this.owner.hasConnection()) {
                    ++index;
                    labels[0] = Messages.getInstance().get(24);
                } else if (this.hasStoredOption) {
                    ++index;
                    labels[0] = Messages.getInstance().get(1);
                }
                if (this.hasRecentOption) {
                    labels[index++] = Messages.getInstance().get(2);
                }
                // With stored and recent entries, index is 2 here, so message 3 fills slot 2 and
                // the opt-in toggle fills slot 3.
                labels[index++] = Messages.getInstance().get(3);
                if (this.owner.isOptIn()) {
                    labels[index] = Messages.getInstance().get(20);
                } else {
                    labels[index] = Messages.getInstance().get(19);
                }
                this.labels = labels;
                return;
            }
            case 2:
            case 3: {
                this.buildItemList();
                return;
            }
            default: {
                throw new IllegalStateException();
            }
        }
    }

    public final String backLabel() {
        // Mode 2 always reports message 18. Other modes report 17 only during startup.
        if (this.mode != 2) {
            if (this.owner.isStartup()) {
                return Messages.getInstance().get(17);
            }
        }
        return Messages.getInstance().get(18);
    }

    public final Operation getChild(final int n) {
        Operation operation;
        switch (this.mode) {
            case 0: {
                // The bound is the label array built by the last onStart.
                if (n < 0 || n > super.labels.length - 1) {
                    throw new IllegalArgumentException();
                }
                String entry;
                // Entries are matched by text, not position, so getChild works for any label order
                // as long as the messages are unchanged.
                if ((entry = super.labels[n]).equals(Messages.getInstance().get(4))) {
                    operation = this.owner.getDisconnectTask();
                } else if (entry.equals(Messages.getInstance().get(20))) {
                    operation = this.confirmOptIn(false, this.owner.getConnectedMenu());
                } else {
                    if (!entry.equals(Messages.getInstance().get(19))) {
                        throw new IllegalArgumentException();
                    }
                    operation = this.confirmOptIn(true, this.owner.getConnectedMenu());
                }
                return this.owner.route(this, operation);
            }
            case 1: {
                if (n < 0 || n > super.labels.length - 1) {
                    throw new IllegalArgumentException();
                }
                String entry;
                // Both the label text and the flag must match; label 1 alone does not select the
                // stored connection.
                if ((entry = super.labels[n]).equals(Messages.getInstance().get(1)) && this.hasStoredOption) {
                    operation = this.owner.getStoredConnectTask();
                } else {
                    // Retry connects to the current connection and passes the main menu, where
                    // selectByIndex passes this menu; the result is routed here and returned at
                    // once.
                    if (entry.equals(Messages.getInstance().get(24)) && this.owner.hasConnection()) {
                        final Connection2 current = this.owner.getConnection();
                        operation = this.owner.getConnectTask(current, this.owner.getMainMenu());
                        return this.owner.route(this, operation);
                    }
                    if (entry.equals(Messages.getInstance().get(2)) && this.hasRecentOption) {
                        operation = this.owner.getRecentMenu();
                    } else if (entry.equals(Messages.getInstance().get(3))) {
                        operation = this.owner.getSearchTask();
                    } else if (entry.equals(Messages.getInstance().get(20))) {
                        operation = this.confirmOptIn(false, this.owner.getMainMenu());
                    } else {
                        if (!entry.equals(Messages.getInstance().get(19))) {
                            // Any label that matches no known message is rejected.
                            throw new IllegalArgumentException();
                        }
                        operation = this.confirmOptIn(true, this.owner.getMainMenu());
                    }
                }
                return this.owner.route(this, operation);
            }
            // Modes 2 and 3 both connect to the item at the given position in their list.
            case 2: {
                return this.selectByIndex(n);
            }
            case 3: {
                return this.selectByIndex(n);
            }
            default: {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * The owner's opt-in flag changes as soon as the entry is chosen, before the confirmation page
     * is returned.
     */
    private Operation confirmOptIn(final boolean optIn, final Operation source) {
        this.owner.setOptIn(optIn);
        return this.owner.getConfirmItem(optIn, source);
    }

    private void setParentToMain() {
        this.backPage = this.owner.getMainMenu();
    }

    private void buildItemList() {
        // Labels are the items' addresses in list order; an empty list gives an empty menu under
        // title message 0.
        super.label = Messages.getInstance().get(0);
        final Vector itemsForMode;
        final String[] labels = new String[(itemsForMode = this.getItemsForMode()).size()];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = ((Connection2) itemsForMode.elementAt(i)).getAddress();
        }
        this.labels = labels;
    }

    private Operation selectByIndex(final int index) {
        final Vector itemsForMode = this.getItemsForMode();
        // The index is checked against the list as it is now, not against the label array built in
        // onStart.
        if (index < 0 || index > itemsForMode.size() - 1) {
            throw new IllegalArgumentException();
        }
        final Connection2 connection;
        // A null entry in the list is rejected rather than connected to.
        if ((connection = (Connection2) itemsForMode.elementAt(index)) == null) {
            throw new IllegalArgumentException();
        }
        // This menu is passed with the connection, where the retry entry in mode 1 passes the main
        // menu.
        final Operation operation = this.owner.getConnectTask(connection, this);
        return this.owner.route(this, operation);
    }

    /**
     * Only modes 2 and 3 have an item list; other modes throw.
     */
    private Vector getItemsForMode() {
        switch (this.mode) {
            case 2: {
                return this.owner.getDiscoverer().getNamedDevices();
            }
            case 3: {
                return this.owner.getSettingItems();
            }
            default: {
                throw new IllegalStateException();
            }
        }
    }
}
