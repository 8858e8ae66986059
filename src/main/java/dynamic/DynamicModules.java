package dynamic;

import java.util.HashMap;
import java.util.Map;

/**
 * On-demand feature modules: a module is usable once installed and registered under its entry
 * class. This build carries no split delivery, so every install request ends in FAILED.
 */
public final class DynamicModules {
    public enum InstallState {
        PENDING, DOWNLOADING, INSTALLED, FAILED
    }

    public interface InstallListener {
        void onInstallStateUpdated(InstallState state);
    }

    public interface Installer {
        void requestInstall(String moduleName, InstallListener listener);
    }

    private static final Map<Class<?>, Object> modules = new HashMap<>();
    private static Installer installer = (name, listener) -> {
        listener.onInstallStateUpdated(InstallState.PENDING);
        listener.onInstallStateUpdated(InstallState.FAILED);
    };

    private DynamicModules() {
    }

    public static synchronized Object getModule(Class<?> entry) {
        return modules.get(entry);
    }

    public static synchronized void register(Class<?> entry, Object module) {
        modules.put(entry, module);
    }

    public static Installer getInstaller() {
        return installer;
    }
}
