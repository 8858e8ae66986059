/*
 * Adapts the date-time picker library's time-set listener to a plain three-int callback through a
 * java.lang.reflect dynamic proxy. create returns an object implementing
 * TimePickerDialog.OnTimeSetListener. When the picker calls it, invoke unpacks the hour, minute
 * and second and forwards them to TimeSetCallback2.
 */
package app.util;

import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TimeSetProxy implements InvocationHandler {
    private TimeSetCallback2 listener;

    public TimeSetProxy(TimeSetCallback2 listener) {
        this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Log.i("TimeSetListenerProxy", "invoke: method=" + method);
        if ("onTimeSet".equals(method.getName())) {
            // onTimeSet takes the dialog first, then the hour, minute and second, so at least four
            // arguments are needed. Any of the three that is not an Integer stays 0.
            if (args.length > 3 && listener != null) {
                int hour = 0;
                int minute = 0;
                int second = 0;
                if (args[1] instanceof Integer) {
                    hour = (int) args[1];
                }

                if (args[2] instanceof Integer) {
                    minute = (int) args[2];
                }

                if (args[3] instanceof Integer) {
                    second = (int) args[3];
                }

                Log.i("TimeSetListenerProxy", "onTimeSet: hourOfDay={}, minute={}, second={}", hour, minute, second);
                listener.onTimeSet(hour, minute, second);
            }
        }
        // Calls to any other method, and onTimeSet calls with no listener, are only logged and
        // return null.
        return null;
    }

    /**
     * The caller must cast the result to TimePickerDialog.OnTimeSetListener. A null cb gives a
     * proxy that drops every time set.
     */
    public static Object create(TimeSetCallback2 cb) {
        return Proxy.newProxyInstance(TimeSetProxy.class.getClassLoader(),
                new Class[]{TimePickerDialog.OnTimeSetListener.class}, new TimeSetProxy(cb));
    }

    public interface TimeSetCallback2 {
        void onTimeSet(int hour, int minute, int second);
    }
}
