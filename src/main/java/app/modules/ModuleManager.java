package app.modules;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Optional feature modules (the QR scanner ...): the app registers who installs them and who wants
 * their context; features look a module up by its API class and ask for an install when missing.
 */
public final class ModuleManager {
    public enum ModuleInstallState { INSTALLED, FAILED }

    public enum InstallState { INSTALLED, FAILED }

    public interface ModuleInstallCallback {
        void onResult(ModuleInstallState state);
    }

    public interface InstallListener {
        void onInstallStateUpdated(InstallState state);
    }

    /** Installs modules by name (the Application). */
    public interface ModuleInstallListener {
        void requestModuleInstall(String name, ModuleInstallCallback callback);
    }

    /** Told the context an installed module runs in. */
    public interface ModuleContextListener {
        void onModuleContext(Context ctx);
    }

    /** What features see of the registered installer. */
    public interface Installer {
        void requestInstall(String name, InstallListener listener);
    }

    private static ModuleInstallListener installListener;
    private static final List<ModuleContextListener> CONTEXT_LISTENERS = new ArrayList<>();
    private static final Map<Class<?>, Object> MODULES = new HashMap<>();

    private ModuleManager() {
    }

    public static void registerInstaller(ModuleInstallListener listener) {
        installListener = listener;
    }

    public static void registerListener(ModuleContextListener listener) {
        if (!CONTEXT_LISTENERS.contains(listener)) {
            CONTEXT_LISTENERS.add(listener);
        }
    }

    /** Adds an installed module under its API class and hands its context to the listeners. */
    public static void registerModule(Class<?> api, Object module, Context moduleContext) {
        MODULES.put(api, module);
        for (ModuleContextListener l : CONTEXT_LISTENERS) {
            l.onModuleContext(moduleContext);
        }
    }

    public static Object getModule(Class<?> api) {
        return MODULES.get(api);
    }

    /** The registered installer, or null when none is registered. */
    public static Installer getInstaller() {
        final ModuleInstallListener l = installListener;
        if (l == null) {
            return null;
        }
        return (name, listener) -> l.requestModuleInstall(name, state -> {
            if (listener != null) {
                listener.onInstallStateUpdated(state == ModuleInstallState.INSTALLED ? InstallState.INSTALLED : InstallState.FAILED);
            }
        });
    }
}
