package com.vmware.nsx.logging;

/**
 * Ids that tag what a {@link Logger} writes with the area it belongs to.
 */
public enum LogMessageId {
    /**
     * System-level messages.
     */
    SYSTEM
}
