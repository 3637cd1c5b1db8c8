package app.logging.remote;

/**
 * Receives every line app.tracking.Logger writes. level is the Logger's level name ("VERBOSE",
 * "DEBUG", "INFO", "NOTICE", "WARN", "ERROR"); t may be null.
 */
public interface LogSink {
    void log(String level, String tag, String message, Throwable t);
}
