/*
 * Null-tolerant emptiness check: a null collection counts as empty, so callers need no separate
 * null test.
 */
package com.vmware.nsx.management.common.utils;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
