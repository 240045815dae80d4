/*
 * Static helpers for REST handlers that check IPv4 and IPv6 addresses, host names, CIDR blocks,
 * address and port ranges, comma-separated lists of these, and MAC addresses, and that build
 * Location headers and proxy-relative URIs. Every address check parses through Guava's
 * InetAddresses. The block, range and list checks split the text and reuse the single-address
 * checks, so changing isIPv4Address or isIPv6Address changes them all. Host-port splitting sends
 * bracketed IPv6 text to extractIpv6HostPort and splits everything else on a colon.
 */
package com.vmware.nsx.management.common.rest;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.util.UriTemplate;

public class RestUtils {

    private static final String RANGE_SEPARATOR_REGEX = " *- *";
    public static final String LIST_SEPARATOR_REGEX = " *, *";
    private static final int MIN_CIDR = 0;
    private static final int MAX_IPV6_CIDR = 128;
    private static final int MAX_IPV4_CIDR = 32;
    private static final int MIN_PORT = 0;
    private static final int MAX_PORT = 65535;
    public static final String HOST_PORT_SEPARATOR = ":";
    /**
     * Accepts six hex pairs joined only by colons or only by dashes, in either case:
     * "00:1a:2B:3C:4D:5E" matches, but "00:1A-2B:3C:4D:5E" does not.
     */
    private static Pattern MAC_REGEXP =
        Pattern.compile("^(([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2}))|(([0-9A-Fa-f]{2}[-]){5}([0-9A-Fa-f]{2}))$");

    /**
     * Joins the base URL and id with a slash, and toASCIIString escapes any non-ASCII characters
     * in the result.
     */
    private static String expand(String requestUrl, String id) {
        URI uri = new UriTemplate("{requestUrl}/{id}")
            .expand(requestUrl, id);
        return uri.toASCIIString();
    }

    /**
     * A non-bracketed value is split on every colon: "host:443" gives ["host","443"], "host" gives
     * a one-element array, and a bare "fe80::1" gives several parts. A null value passes the IPv6
     * test as false and then throws NullPointerException at split.
     */
    public static String[] extractHostPort(String hostPort) {
        String[] values = null;

        if (isIPv6HostPortString(hostPort))
            values = extractIpv6HostPort(hostPort);
        else
            values = hostPort.split(HOST_PORT_SEPARATOR);

        return values;
    }

    public static boolean isIPv6Address(String ipAddress) {
        if (ipAddress == null)
            return false;

        InetAddress inet = null;
        try {
            inet = InetAddresses.forString(ipAddress);
        } catch (IllegalArgumentException e) {
            return false;
        }

        return inet instanceof Inet6Address || InetAddresses.isMappedIPv4Address(ipAddress);
    }

    /*
     * format of ipv6HostPort: [fe80::21a:4aff:feb2:6202]:433 or
     * [fe80::21a:4aff:feb2:6202]
     */
    public static boolean isIPv6HostPortString(String ipv6HostPort) {
        if (StringUtils.hasLength(ipv6HostPort)) {
            ipv6HostPort = ipv6HostPort.trim();
            // Only the brackets are checked, not the text inside them, so "[abc]" also counts as a
            // host-port string.
            if (ipv6HostPort.startsWith("[") && (ipv6HostPort.endsWith("]") || (ipv6HostPort.indexOf("]:") > 0))) {
                return true;
            }
        }

        return false;
    }

    public static boolean isIPv4Address(String ipAddress) {
        if (ipAddress == null)
            return false;

        InetAddress inet = null;
        try {
            inet = InetAddresses.forString(ipAddress);
        } catch (IllegalArgumentException e) {
            return false;
        }

        // Excludes the mapped forms that isIPv6Address accepts, so no string passes both checks.
        return inet instanceof Inet4Address && !InetAddresses.isMappedIPv4Address(ipAddress);
    }

    public static boolean isValidIPAddress(String ipAddress) {
        return isIPv4Address(ipAddress) || isIPv6Address(ipAddress);
    }

    /*
     * format of ipv6HostPort: [fe80::21a:4aff:feb2:6202]:433 or
     * [fe80::21a:4aff:feb2:6202]
     */
    public static String[] extractIpv6HostPort(String ipv6HostPort) {
        if (StringUtils.hasLength(ipv6HostPort)) {
            // Trimming here means surrounding spaces never reach the returned host or port.
            ipv6HostPort = ipv6HostPort.trim();

        }

        // Null or empty input fails this check and throws.
        if (!isIPv6HostPortString(ipv6HostPort)) {
            throw new IllegalArgumentException("input is not a ipv6 host port string");
        }

        String host = ipv6HostPort;
        String port = null;

        // "[fe80::1]" gives host "fe80::1" and port null. "[fe80::1]:443" gives host "fe80::1" and
        // port "443", and "[fe80::1]:" port "".
        if (ipv6HostPort.endsWith("]")) {
            host = ipv6HostPort.substring(1, ipv6HostPort.length() - 1);
        } else if (ipv6HostPort.indexOf("]:") > 0) {
            String[] hostPort = host.split("]:", -1);
            host = hostPort[0].substring(1);
            port = hostPort[1];
        }

        return new String[]{host, port};
    }

    public static boolean isValidHostName(String hostName) {
        // Underscores are rejected by this explicit check, whatever InternetDomainName accepts.
        return hostName != null && hostName.length() > 0 && InternetDomainName.isValid(hostName) && !hostName.contains("_");
    }

    public static boolean isValidHostNameOrIpAddress(String hostAddress) {
        return hostAddress != null && (isValidHostName(hostAddress) || isValidIPAddress(hostAddress));
    }

    public static boolean isValidIPv4CIDRBlock(String block) {

        if (block != null) {
            String[] parts = block.split("/");

            if ((parts.length == 2) && RestUtils.isIPv4Address(parts[0])) {
                try {
                    int cidr = Integer.valueOf(parts[1]);
                    return (MIN_CIDR <= cidr) && (MAX_IPV4_CIDR >= cidr);
                } catch (
                    NumberFormatException e) {
                    return false;
                }
            }
        }
        return false;
    }

    public static boolean isValidIPv6CIDRBlock(String block) {
        if (block != null) {
            String[] parts = block.split("/");

            if ((parts.length == 2) && RestUtils.isIPv6Address(parts[0])) {
                try {
                    int cidr = Integer.valueOf(parts[1]);
                    return (MIN_CIDR <= cidr) && (MAX_IPV6_CIDR >= cidr);
                } catch (
                    NumberFormatException e) {
                    return false;
                }
            }
        }
        return false;
    }

    public static boolean isValidIPCIDRBlock(String block) {
        return isValidIPv4CIDRBlock(block) || isValidIPv6CIDRBlock(block);
    }

    private static boolean areIpsOrdered(String ip0, String ip1) {
        byte[] inet0 = InetAddresses.forString(ip0).getAddress();
        byte[] inet1 = InetAddresses.forString(ip1).getAddress();

        int alen = inet0.length;

        for (int i = 0; i < alen - 1; i++) {
            int diff = (inet1[i] & 0xff) - (inet0[i] & 0xff);
            if (diff < 0)
                return false;
            else if (diff > 0)
                return true;
        }
        return ((inet1[alen - 1] & 0xff) >= (inet0[alen - 1] & 0xff));
    }

    public static boolean isValidIPv4AddressRange(String range) {
        if (range != null) {
            String[] parts = range.split(RANGE_SEPARATOR_REGEX);

            return ((parts.length == 2) && RestUtils.isIPv4Address(parts[0]) && RestUtils.isIPv4Address(parts[1]) && areIpsOrdered(parts[0], parts[1]));

        }
        return false;
    }

    public static boolean isValidIPv6AddressRange(String range) {
        if (range != null) {
            String[] parts = range.split(RANGE_SEPARATOR_REGEX);

            return ((parts.length == 2) && RestUtils.isIPv6Address(parts[0]) && RestUtils.isIPv6Address(parts[1]) && areIpsOrdered(parts[0], parts[1]));

        }
        return false;
    }

    public static boolean isValidPort(String port) {
        if (port != null) {
            try {
                int portVal = Integer.parseInt(port);
                // Non-numeric text and values outside 0 to 65535 both give false.
                return ((portVal >= MIN_PORT) && (portVal <= MAX_PORT));
            } catch (NumberFormatException e) {
                return false;

            }

        }
        return false;
    }

    public static boolean isValidPortRange(String range) {
        if (range != null) {
            String[] parts = range.split(RANGE_SEPARATOR_REGEX);
            // Both ends are already known to be valid ports, so parsing again here cannot throw.
            // "80-80" passes and "90-80" fails.
            return ((parts.length == 2) && RestUtils.isValidPort(parts[0]) && RestUtils.isValidPort(parts[1]) && (Integer.parseInt(parts[1]) >= Integer.parseInt(parts[0])));
        }
        return false;
    }

    public static void setLocationHeader(HttpServletResponse response, String location) {
        response.setHeader("Location", location);
    }

    public static void setLocationHeader(String requestUrl, HttpServletResponse response, String id) {
        String location = expand(requestUrl, id);

        setLocationHeader(response, location);
    }

    /**
     * If this is an request from proxy, compute relative URI
     * so that proxy can route appropriately.
     */
    public static String getLocationUriAsString(HttpServletRequest request, String requestUrl) {

        if (requestUrl == null) {
            requestUrl = request.getRequestURI();
        }

        // Any value of the header, even an empty one, triggers the prefix strip. With context path
        // "/api", "/api/v1/x" becomes "/v1/x".
        String header = request.getHeader("X-NSX-Proxy");
        if (header != null) {
            // Strip out everything before "contextPath" (inclusive)
            String path = request.getContextPath();
            if (requestUrl.startsWith(path)) {
                requestUrl = requestUrl.substring(path.length());
            }

        }

        return requestUrl;
    }

    public static Boolean isValidAddressOrBlockOrRange(String value) {
        // Each form is tried in turn, and the first match short-circuits the rest.
        return (isValidIPAddress(value)
            || isValidIPv4CIDRBlock(value)
            || isValidIPv6CIDRBlock(value)
            || isValidIPv4AddressRange(value)
            || isValidIPv6AddressRange(value));
    }

    public static Boolean isValidListOfAddressOrBlockOrRange(String value) {
        if (StringUtils.hasText(value)) {
            // Null or blank input returns true. split drops trailing empty strings, so "a," checks
            // only "a", and "," yields no elements and also returns true.
            String[] addresses = value.trim().split(LIST_SEPARATOR_REGEX);
            if (addresses.length > 0) {
                for (String address : addresses) {
                    if (isValidAddressOrBlockOrRange(address) == false) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static Boolean isValidListOfIPv4Address(String value) {
        if (StringUtils.hasText(value)) {
            // The value is not trimmed first, so a leading or trailing space stays on the outer
            // elements and Guava rejects them.
            String[] addresses = value.split(LIST_SEPARATOR_REGEX);
            if (addresses.length > 0) {
                for (String address : addresses) {
                    if (isIPv4Address(address) == false) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static Boolean isValidListOfIPv6Address(String value) {
        if (StringUtils.hasText(value)) {
            String[] addresses = value.split(LIST_SEPARATOR_REGEX);
            if (addresses.length > 0) {
                for (String address : addresses) {
                    if (isIPv6Address(address) == false) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static Boolean isValidMacAddress(String value) {
        // matches() requires the whole string to fit one of the two forms.
        return MAC_REGEXP.matcher(value).matches();
    }
}
