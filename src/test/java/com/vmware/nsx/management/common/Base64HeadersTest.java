package com.vmware.nsx.management.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.nsx.management.common.api.NsxExecutionContext;
import com.vmware.nsx.management.common.api.NsxExecutionContextHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Base64HeadersTest {

    /**
     * The holder keeps one context per thread, so this is the object the code under test fills
     * when both run on the same thread.
     */
    private final NsxExecutionContext context = NsxExecutionContextHolder.getNsxExecutionContext();

    @AfterEach
    void reset() {
        // Both the property and the thread-local groups outlive a test, so they are cleared to
        // keep one test's state from reaching the next.
        System.clearProperty("product.version");
        context.setUserGroups(null);
    }

    /**
     * Takes alternating names and values; an odd count fails on the last name.
     */
    private static Map<String, String> headers(String... keysAndValues) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            headers.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return headers;
    }

    @Test
    void decodesFullBase64Headers() {
        System.setProperty("product.version", "3.0.0.0");
        Map<String, String> incoming = headers("x-nsx-base64-encoded", "true",
            "x-nsx-username", "YWRtaW4=", "x-nsx-roles", "", "x-nsx-groups", "YQ==,Yiwx");

        Base64Headers.replaceWithBase64DecodedHeaders(incoming);

        // Username is decoded and the empty roles value stays empty, while the flag and groups
        // headers leave the map.
        assertEquals(headers("x-nsx-username", "admin", "x-nsx-roles", ""), incoming);
        // Groups are split on commas before decoding, so a decoded comma stays inside one group.
        assertEquals(Set.of("a", "b,1"), context.getUserGroups());
    }

    @Test
    void decodesGroupsOnlyAndPlainGroupsByVersion() {
        // The unknown version, like 3.0.0.0 and later, moves encoded and plain groups into the context.
        Map<String, String> groupsOnly = headers("x-nsx-base64-encoded-groups-only", "",
            "x-nsx-username", "YWRtaW4=", "x-nsx-groups", "YQ==,Yg==");
        Base64Headers.replaceWithBase64DecodedHeaders(groupsOnly);
        assertEquals(headers("x-nsx-username", "YWRtaW4="), groupsOnly);
        assertEquals(Set.of("a", "b"), context.getUserGroups());

        Map<String, String> plain = headers("x-nsx-groups", "a,b,a");
        Base64Headers.replaceWithBase64DecodedHeaders(plain);
        // The duplicate collapses because the context holds a set.
        assertEquals(Set.of("a", "b"), context.getUserGroups());
        assertFalse(plain.containsKey("x-nsx-groups"));

        context.setUserGroups(null);
        System.setProperty("product.version", "2.5.1.0");
        Base64Headers.replaceWithBase64DecodedHeaders(plain = headers("x-nsx-groups", "a,b"));
        assertEquals(headers("x-nsx-groups", "a,b"), plain);
        assertNull(context.getUserGroups());

        Map<String, String> legacy = headers("x-nsx-base64-encoded-groups-only", "", "x-nsx-groups", "YQ==");
        Base64Headers.replaceWithBase64DecodedHeaders(legacy);
        // Under the older version, groups-only decoding happens in place, and the flag header is
        // still removed.
        assertEquals(headers("x-nsx-groups", "a"), legacy);
        assertNull(context.getUserGroups());
    }

    @Test
    void encodesOutgoingHeadersWithContextGroups() {
        context.setUserGroups(Set.of("b,1"));
        Map<String, String> outgoing = headers("x-nsx-username", "admin", "x-nsx-roles", "auditor");

        Base64Headers.replaceWithBase64EncodedHeaders(outgoing);

        assertEquals(headers("x-nsx-username", "YWRtaW4=", "x-nsx-roles", "YXVkaXRvcg==",
            "x-nsx-groups", "Yiwx", "x-nsx-base64-encoded", "true"), outgoing);
    }

    @Test
    void encodingEdges() {
        context.setUserGroups(null);
        Map<String, String> outgoing = headers("x-nsx-username", "");
        Base64Headers.replaceWithBase64EncodedHeaders(outgoing);
        // Null context groups still yield an empty groups header rather than none.
        assertEquals(headers("x-nsx-username", "", "x-nsx-groups", "", "x-nsx-base64-encoded", "true"), outgoing);

        assertEquals("", Base64Headers.encodeBase64UserGroups(Set.of()));
        assertNull(Base64Headers.encodeBase64(null));
        assertNull(Base64Headers.decodeBase64(null));
        assertThrows(IllegalArgumentException.class, () -> Base64Headers.decodeBase64("not base64!"));
    }
}
