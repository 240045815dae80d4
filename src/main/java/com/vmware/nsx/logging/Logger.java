package com.vmware.nsx.logging;

import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logging facade over SLF4J. Messages use the SLF4J "{}" placeholders.
 */
public final class Logger {

    private static final StackWalker WALKER =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final org.slf4j.Logger delegate;

    /**
     * Put in front of every message: "[SYSTEM] " for a logger with an id, else empty.
     */
    private final String tag;

    private Logger(Class<?> owner, LogMessageId id) {
        this.delegate = LoggerFactory.getLogger(owner);
        this.tag = id == null ? "" : "[" + id + "] ";
    }

    /**
     * @return a logger named after the calling class.
     */
    public static Logger getLogger() {
        return new Logger(WALKER.getCallerClass(), null);
    }

    /**
     * @param id the id that tags every message of this logger.
     * @return a logger named after the calling class.
     */
    public static Logger getLogger(LogMessageId id) {
        return new Logger(WALKER.getCallerClass(), id);
    }

    public void debug(String format, Object... args) {
        delegate.debug(tag + format, args);
    }

    public void info(String format, Object... args) {
        delegate.info(tag + format, args);
    }

    public void warn(String format, Object... args) {
        delegate.warn(tag + format, args);
    }

    public void info(Throwable t, String message) {
        delegate.info(tag + message, t);
    }

    public void warn(Throwable t, String message) {
        delegate.warn(tag + message, t);
    }

    /**
     * Logs the formatted message under the error id, with the throwable's stack.
     */
    public void error(int errorId, Throwable t, String format, Object... args) {
        delegate.error(tag + "[error " + errorId + "] "
            + MessageFormatter.arrayFormat(format, args).getMessage(), t);
    }

    public void error(int errorId, String message) {
        delegate.error(tag + "[error " + errorId + "] " + message);
    }
}
