package app;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** What the host app says it can do beside the service (by capability number): none unless it registers some. */
public final class Capabilities {
    private static final Set<Integer> SUPPORTED = new CopyOnWriteArraySet<>();

    private Capabilities() {
    }

    public static void register(int capability) {
        SUPPORTED.add(capability);
    }

    public static boolean isSupported(int capability) {
        return SUPPORTED.contains(capability);
    }
}
