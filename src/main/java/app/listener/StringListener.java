package app.listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives one string result (an id, a path, a preference). Implementations override one of the
 * forms (run, invoke, send, onResult); a call of any form reaches the one implemented.
 */
public interface StringListener {
    default void onResult(String value) {
        Dispatch.deliver(this, value);
    }

    default void run(String value) {
        Dispatch.deliver(this, value);
    }

    default void invoke(String value) {
        Dispatch.deliver(this, value);
    }

    default void send(String value) {
        Dispatch.deliver(this, value);
    }

    /** Routes a call of a form that is not implemented to the ones that are. */
    final class Dispatch {
        private static final ThreadLocal<List<Object>> ACTIVE = ThreadLocal.withInitial(ArrayList::new);

        private Dispatch() {
        }

        static void deliver(StringListener l, String value) {
            List<Object> active = ACTIVE.get();
            for (Object o : active) {
                if (o == l) return;
            }
            active.add(l);
            try {
                l.onResult(value);
                l.run(value);
                l.invoke(value);
                l.send(value);
            } finally {
                active.remove(active.size() - 1);
            }
        }
    }
}
