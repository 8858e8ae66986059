/*
 * Stand-in for the Icepick library (frankiesardo/icepick), which Maven Central does not serve:
 * saves and restores a class's @State fields through the generated Name$$Icepick injector.
 */
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class Icepick {
    private static final Map<Class<?>, Injector.Object<?>> INJECTORS = new HashMap<>();

    private Icepick() {
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> injector(Class<?> cls) {
        if (cls == null || cls == Object.class) {
            return (Injector.Object<T>) Injector.Object.NONE;
        }
        Injector.Object<?> found = INJECTORS.get(cls);
        if (found == null) {
            try {
                found = (Injector.Object<?>) Class.forName(cls.getName() + "$$Icepick").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                found = injector(cls.getSuperclass());
            }
            INJECTORS.put(cls, found);
        }
        return (Injector.Object<T>) found;
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        Icepick.<T>injector(target.getClass()).restore(target, state);
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        Icepick.<T>injector(target.getClass()).save(target, state);
    }
}
