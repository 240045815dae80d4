package com.vmware.nsx.management.common.exceptions;

/**
 * Thrown when a thread is interrupted in the middle of an operation.
 */
public class OperationInterruptedException extends RuntimeException {

    public OperationInterruptedException(Throwable cause, String message) {
        super(message, cause);
    }
}
