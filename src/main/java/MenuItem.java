public abstract class MenuItem extends Operation
    {
        Operation owner2;
        public String[] labels;

        MenuItem(ConnectionManager mgr) {
            // Passes kind 1 to Operation; TimedItem uses 3.
            super(1, mgr);
        }

        public abstract Operation getChild(int index);

        /**
         * The owner resolves this item together with owner2.
         */
        public final Operation resolve() {
            MenuItem result;
            result = this;

            return super.owner.route(result, owner2);
        }

        public abstract String describe();

        public static String getTitle() {
            return Messages.getInstance().get(23);
        }

    }
