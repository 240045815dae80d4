package com.vmware.nsx.management.common.api;

import java.util.Set;

/**
 * What a request carries through the thread that serves it: the user groups.
 */
public class NsxExecutionContext {

    private Set<String> userGroups;

    public Set<String> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(Set<String> userGroups) {
        this.userGroups = userGroups;
    }
}
