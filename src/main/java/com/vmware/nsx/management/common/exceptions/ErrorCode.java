/*
 * Fixed numeric ids of the library's errors; message lookup uses them as keys, so FAILED_TO_DECODE
 * resolves errorcode.101.
 */
package com.vmware.nsx.management.common.exceptions;

/**
 * The library's own error codes.
 */
public enum ErrorCode implements ErrorId {
    UNKNOWN_EXCEPTION(99),
    FAILED_TO_ENCODE(100),
    FAILED_TO_DECODE(101);

    private final int id;

    ErrorCode(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }
}
