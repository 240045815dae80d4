/*
 * Pins down the address, host, CIDR, range, port, list, MAC, host-port and Location helpers. Each
 * assertion pair sits on the point where a rule flips, such as the last valid octet, prefix length
 * or port.
 */
package com.vmware.nsx.management.common.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class RestUtilsTest {

    @Test
    void validatesAddressesAndHostNames() {
        assertTrue(RestUtils.isIPv4Address("10.0.0.255"));
        // Each octet must be 0 to 255.
        assertFalse(RestUtils.isIPv4Address("10.0.0.256"));
        // An IPv4-mapped IPv6 text counts as IPv6, not IPv4.
        assertFalse(RestUtils.isIPv4Address("::ffff:10.0.0.1"));
        assertTrue(RestUtils.isIPv6Address("::ffff:10.0.0.1"));
        assertTrue(RestUtils.isIPv6Address("fe80::1"));
        assertFalse(RestUtils.isIPv6Address("10.0.0.1"));
        assertFalse(RestUtils.isValidIPAddress(null));
        assertTrue(RestUtils.isValidHostNameOrIpAddress("api.example.com"));
        // Underscores are not allowed in host names.
        assertFalse(RestUtils.isValidHostName("my_host.example.com"));
        assertFalse(RestUtils.isValidHostNameOrIpAddress(null));
    }

    @Test
    void validatesBlocksRangesAndPorts() {
        assertTrue(RestUtils.isValidIPv4CIDRBlock("10.0.0.0/32"));
        // An IPv4 prefix goes up to 32 and must be numeric, an IPv6 prefix up to 128, and a bare
        // address is not a block.
        assertFalse(RestUtils.isValidIPv4CIDRBlock("10.0.0.0/33"));
        assertFalse(RestUtils.isValidIPv4CIDRBlock("10.0.0.0/x"));
        assertTrue(RestUtils.isValidIPv6CIDRBlock("fe80::/128"));
        assertFalse(RestUtils.isValidIPv6CIDRBlock("fe80::/129"));
        assertFalse(RestUtils.isValidIPCIDRBlock("10.0.0.0"));

        // Spaces around the dash and equal ends are allowed, but the start must not lie above the
        // end.
        assertTrue(RestUtils.isValidIPv4AddressRange("10.0.0.1 - 10.0.1.0"));
        assertTrue(RestUtils.isValidIPv4AddressRange("10.0.0.1-10.0.0.1"));
        assertFalse(RestUtils.isValidIPv4AddressRange("10.0.1.0-10.0.0.1"));
        assertTrue(RestUtils.isValidIPv6AddressRange("fe80::1-fe80::2"));

        assertTrue(RestUtils.isValidPort("65535"));
        // Ports run from 0 to 65535, so both neighbours fail.
        assertFalse(RestUtils.isValidPort("65536"));
        assertFalse(RestUtils.isValidPort("-1"));
        // Port ranges follow the same rules: spaces and equal ends allowed, reversed or
        // non-numeric ends rejected.
        assertTrue(RestUtils.isValidPortRange("80 - 80"));
        assertFalse(RestUtils.isValidPortRange("81-80"));
        assertFalse(RestUtils.isValidPortRange("80-x"));
    }

    @Test
    void validatesListsAndMacs() {
        // Items are trimmed, a blank list is valid, and one bad item fails the whole list.
        assertTrue(RestUtils.isValidListOfAddressOrBlockOrRange(" 10.0.0.1 , 10.0.0.0/8,fe80::1-fe80::2 "));
        assertFalse(RestUtils.isValidListOfAddressOrBlockOrRange("10.0.0.1, nonsense"));
        assertTrue(RestUtils.isValidListOfAddressOrBlockOrRange(" "));
        assertTrue(RestUtils.isValidListOfIPv4Address("10.0.0.1 , 10.0.0.2"));
        // Spaces next to a comma pass here, but a leading space on the first item does not.
        assertFalse(RestUtils.isValidListOfIPv4Address(" 10.0.0.1"));
        assertTrue(RestUtils.isValidListOfIPv6Address("fe80::1,::1"));
        // An IPv4 item makes an IPv6 list invalid.
        assertFalse(RestUtils.isValidListOfIPv6Address("fe80::1,10.0.0.1"));

        // Letters may be any case and either separator works, but not a mix in one address.
        assertTrue(RestUtils.isValidMacAddress("aa:bb:cc:dd:ee:FF"));
        assertTrue(RestUtils.isValidMacAddress("aa-bb-cc-dd-ee-ff"));
        assertFalse(RestUtils.isValidMacAddress("aa:bb-cc:dd:ee:ff"));
    }

    @Test
    void splitsHostAndPort() {
        // Bracketed IPv6 hosts lose their brackets; with no port the second element is null, and
        // surrounding spaces are ignored.
        assertArrayEquals(new String[]{"host", "80"}, RestUtils.extractHostPort("host:80"));
        assertArrayEquals(new String[]{"fe80::1", "443"}, RestUtils.extractHostPort("[fe80::1]:443"));
        assertArrayEquals(new String[]{"fe80::1", null}, RestUtils.extractIpv6HostPort(" [fe80::1] "));
        assertFalse(RestUtils.isIPv6HostPortString("fe80::1"));
        assertThrows(IllegalArgumentException.class, () -> RestUtils.extractIpv6HostPort("host:80"));
    }

    @Test
    void setsLocationAndProxyRelativeUri() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        RestUtils.setLocationHeader("https://host/api/v1/items", response, "a b");
        // The id is appended after a slash and percent-encoded, so a space becomes %20.
        assertEquals("https://host/api/v1/items/a%20b", response.getHeader("Location"));

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/v1/items");
        request.setContextPath("/api");
        assertEquals("/api/v1/items", RestUtils.getLocationUriAsString(request, null));
        request.addHeader("X-NSX-Proxy", "");
        // With the proxy header present, even empty, the context path is dropped; an explicit URI
        // is returned unchanged.
        assertEquals("/v1/items", RestUtils.getLocationUriAsString(request, null));
        assertEquals("/other", RestUtils.getLocationUriAsString(request, "/other"));
    }
}
