/**
 * Operation built by passing 3 and the manager to Operation, carrying text, an alert type and a
 * timeout that defaults to 2000 ms; resolve passes itself and parent to the owner's route.
 */
public final class TimedItem extends Operation

    {

        public long timeoutMillis;
        public String text;
        public int alertType;
        Operation parent;


        TimedItem(ConnectionManager mgr) {
            super(3, mgr);
            timeoutMillis = 2000L;
        }

        public final Operation resolve()

        {
            return super.owner.route(this, parent);
        }

        public static String getOkLabel() {
            return Messages.getInstance().get(16);
        }


    }
