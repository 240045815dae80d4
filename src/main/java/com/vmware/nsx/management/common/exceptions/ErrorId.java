package com.vmware.nsx.management.common.exceptions;

/**
 * An error with a numeric id; its message is looked up as "errorcode.&lt;id&gt;".
 */
public interface ErrorId {
    int getId();
}
