package app.logging;

/** How much the app logs, from everything (VERBOSE) to errors only (ERROR). */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
