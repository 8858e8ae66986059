package app.meet;

import app.callback.CompletionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests report through onSuccess with a value, or through onError3 with a code and message.
 * Implementations override one success form (onSuccess, onCompleted or onSuccess2) and one error
 * form (onError3 or onError); a call to any form reaches the one implemented.
 */
public interface ResultCallback<T> {
    default void onSuccess(T t) {
        Dispatch.success(this, t);
    }

    default void onCompleted(T t) {
        Dispatch.success(this, t);
    }

    default void onSuccess2(T t) {
        Dispatch.success(this, t);
    }

    default void onError3(int errorCode, String message) {
        Dispatch.error(this, errorCode, message);
    }

    default void onError(int errorCode, String message) {
        Dispatch.error(this, errorCode, message);
    }

    default void onFailed(int errorCode, String message) {
        Dispatch.error(this, errorCode, message);
    }

    default void onError2(int errorCode, String message) {
        Dispatch.error(this, errorCode, message);
    }

    /** Routes a call of a form that is not implemented to the forms that are. */
    final class Dispatch {
        private static final ThreadLocal<List<Object>> ACTIVE = ThreadLocal.withInitial(ArrayList::new);

        private Dispatch() {
        }

        private static boolean enter(Object cb) {
            List<Object> active = ACTIVE.get();
            for (Object o : active) {
                if (o == cb) return false;
            }
            active.add(cb);
            return true;
        }

        private static void exit(Object cb) {
            List<Object> active = ACTIVE.get();
            for (int i = active.size() - 1; i >= 0; i--) {
                if (active.get(i) == cb) {
                    active.remove(i);
                    return;
                }
            }
        }

        @SuppressWarnings("unchecked")
        public static <T> void success(ResultCallback<T> cb, T t) {
            if (!enter(cb)) return;
            try {
                cb.onSuccess(t);
                cb.onCompleted(t);
                cb.onSuccess2(t);
                if (cb instanceof CompletionListener) {
                    ((CompletionListener<T>) cb).onComplete(t);
                }
            } finally {
                exit(cb);
            }
        }

        static void error(ResultCallback<?> cb, int code, String message) {
            if (!enter(cb)) return;
            try {
                cb.onError3(code, message);
                cb.onError(code, message);
                cb.onFailed(code, message);
                cb.onError2(code, message);
            } finally {
                exit(cb);
            }
        }
    }
}
