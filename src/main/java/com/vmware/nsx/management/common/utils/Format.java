package com.vmware.nsx.management.common.utils;

/**
 * Encode formats of marshalled messages.
 */
public enum Format {
    JSON
}
