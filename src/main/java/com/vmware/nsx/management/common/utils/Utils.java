package com.vmware.nsx.management.common.utils;

import org.slf4j.helpers.MessageFormatter;

/**
 * General helpers.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Fills the "{}" placeholders of the pattern as SLF4J does.
     */
    public static String formatAsLogSFPattern(String pattern, Object... args) {
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }

    /**
     * @return the name of the method that called the method which calls this one.
     */
    public static String getCaller() {
        return StackWalker.getInstance()
            .walk(frames -> frames.skip(2).findFirst())
            .map(StackWalker.StackFrame::getMethodName)
            .orElse(null);
    }
}
