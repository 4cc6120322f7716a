/**
 * Abstract operation, built by passing 1 and the manager to Operation, whose subclasses supply
 * child operations by index, labels and a back label; resolve hands this item and backPage to the
 * owner's route.
 */
public abstract class MenuItem extends Operation
    {
        Operation backPage;
        public String[] labels;

        MenuItem(ConnectionManager mgr) {
            super(1, mgr);
        }

        public abstract Operation getChild(int index);

        /**
         * The owner resolves this item together with backPage.
         */
        public final Operation resolve() {
            return super.owner.route(this, backPage);
        }

        public abstract String backLabel();

        public static String getSelectLabel() {
            return Messages.getInstance().get(23);
        }

    }
