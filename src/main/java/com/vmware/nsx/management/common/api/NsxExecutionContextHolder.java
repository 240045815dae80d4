package com.vmware.nsx.management.common.api;

/**
 * Holds one execution context per thread.
 */
public final class NsxExecutionContextHolder {

    private static final ThreadLocal<NsxExecutionContext> CONTEXT =
        ThreadLocal.withInitial(NsxExecutionContext::new);

    private NsxExecutionContextHolder() {
    }

    /**
     * @return the current thread's execution context, never null.
     */
    public static NsxExecutionContext getNsxExecutionContext() {
        return CONTEXT.get();
    }
}
