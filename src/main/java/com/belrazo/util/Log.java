package com.belrazo.util;

/**
 * App logger: android.util.Log with "{}" placeholders filled from the arguments. A trailing
 * Throwable that no placeholder takes is logged with its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg, Object... args) {
        log(android.util.Log.VERBOSE, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(android.util.Log.DEBUG, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(android.util.Log.INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(android.util.Log.WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(android.util.Log.ERROR, tag, msg, args);
    }

    /** Messages below this android.util.Log priority are dropped (set from AppServices.setLogLevel). */
    private static volatile int minPriority = android.util.Log.VERBOSE;

    public static void setMinPriority(int priority) {
        minPriority = priority;
    }

    private static void log(int priority, String tag, String msg, Object[] args) {
        if (priority < minPriority) {
            return;
        }
        Throwable tr = null;
        String text = format(msg, args);
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                && countPlaceholders(msg) < args.length) {
            tr = (Throwable) args[args.length - 1];
        }
        if (tr != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, tag == null ? "" : tag, text);
    }

    static int countPlaceholders(String msg) {
        if (msg == null) {
            return 0;
        }
        int n = 0;
        for (int i = msg.indexOf("{}"); i >= 0; i = msg.indexOf("{}", i + 2)) {
            n++;
        }
        return n;
    }

    /** Replaces each "{}" of msg, in order, with the next argument. */
    public static String format(String msg, Object... args) {
        if (msg == null) {
            msg = "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder(msg.length() + 16 * args.length);
        int start = 0;
        int argIndex = 0;
        int i;
        while (argIndex < args.length && (i = msg.indexOf("{}", start)) >= 0) {
            sb.append(msg, start, i).append(String.valueOf(args[argIndex++]));
            start = i + 2;
        }
        sb.append(msg, start, msg.length());
        return sb.toString();
    }
}
