package com.vmware.nsx.management.common;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.api.NsxExecutionContextHolder;
import com.vmware.nsx.management.common.utils.CollectionUtils;
import com.vmware.nsx.management.common.utils.ProductVersionUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * List of Base64 encoded headers.
 *
 */
public enum Base64Headers {
    /**
     * UserName header.
     */
    USER_NAME("X-NSX-Username"),

    /**
     * User roles header.
     */
    USER_ROLES("X-Nsx-Roles");

    private static Logger logger = Logger.getLogger(LogMessageId.SYSTEM);
    private static final ProductVersion GC_VERSION =
        new ProductVersion(3, 0, 0, 0);
    private static final String COMMA = ",";
    private static final String EMPTY_STRING = "";
    private static final ProductVersion UNKNOWN_VERSION =
        new ProductVersion();

    private String headerName;

    Base64Headers(String headerName) {
        // Names are stored lower-cased, so every map lookup in this class assumes lower-case keys.
        // A map keyed "X-NSX-Username" would not match.
        this.headerName = headerName.toLowerCase();
    }

    /**
     * @return the header name.
     */
    public String getHeaderName() {
        return headerName;
    }

    /**
     * @param headers http headers map.
     * @return true if headers are incoming in base64 encoded form.
     */
    public static boolean isBase64Encoded(Map<String, String> headers) {
        if (headers.containsKey(
            "x-nsx-base64-encoded")) {
            return true;
        }
        return false;
    }

    /**
     * @param headers http headers map.
     * @return true if only UserGroups header is incoming in base64 encoded
     * form.
     */
    public static boolean isUserGroupsOnlyBase64Encoded(Map<String,
        String> headers) {
        if (headers.containsKey(
            "x-nsx-base64-encoded-groups-only")) {
            return true;
        }
        return false;
    }

    /**
     * Decodes incoming headers from Base64 to clear text. This method
     * replaces the existing headers in incomingHeaders header map.
     *
     * @param incomingHeaders the HTTP headers map
     */
    public static void replaceWithBase64DecodedHeaders(Map<String, String>
        incomingHeaders) {
        // The marker header switches the whole map into decoded mode. Groups are handled
        // separately because their encoding depends on the product version.
        if (isBase64Encoded(incomingHeaders)) {
            for (Base64Headers header : Base64Headers.values()) {
                String headerName = header.getHeaderName();
                String headerValueBase64 = incomingHeaders.get(headerName);
                // A missing or empty value is left as it is rather than decoded.
                if (!StringUtils.isEmpty(headerValueBase64)) {
                    String headerValue = decodeBase64(headerValueBase64);
                    logger.debug("Decoding head: {} from {} to {}",
                        headerName, headerValueBase64, headerValue);
                    incomingHeaders.put(headerName, headerValue);
                }
            }

            decodeUserGroups(incomingHeaders);
            // The marker is dropped once the values are clear text. The map then no longer claims
            // to be encoded.
            incomingHeaders.remove(
                "x-nsx-base64-encoded");
        } else if (isUserGroupsOnlyBase64Encoded(incomingHeaders)) {
            decodeUserGroups(incomingHeaders);
            incomingHeaders.remove(
                "x-nsx-base64-encoded-groups-only");
        } else {
            // Header coming as non-Base64 encoded. Set NSXExecutionContext
            // UserGroups.
            setUnencodedUserGroups(incomingHeaders);
        }
    }

    /**
     * Encodes all headers to Base64 encoded format. This method replaces the
     * existing headers in outgoingHeaders header map.
     *
     * @param outgoingHeaders the HTTP headers map
     */
    public static void replaceWithBase64EncodedHeaders(Map<String, String>
        outgoingHeaders) {
        for (Base64Headers header : Base64Headers.values()) {

            String headerName = header.getHeaderName();
            String headerValue = outgoingHeaders.get(headerName);
            if (!StringUtils.isEmpty(headerValue)) {
                String encodeHeaderValue = encodeBase64(
                    headerValue);

                logger.debug("Encoding header: {} from {} to {}", headerName,
                    headerValue, encodeHeaderValue);

                outgoingHeaders.put(headerName, encodeHeaderValue);
            }
        }

        // The groups header is always written, even with no groups, in which case it is an empty
        // string. Its value comes from the execution context, not from the map.
        outgoingHeaders.put(
            "X-Nsx-Groups".toLowerCase(),
            encodeBase64UserGroups(NsxExecutionContextHolder
                .getNsxExecutionContext()
                .getUserGroups()));
        // Written last; isBase64Encoded checks this key on the receiving side.
        outgoingHeaders.put(
            "x-nsx-base64-encoded", "true");
    }

    private static void setUnencodedUserGroups(Map<String, String>
        incomingHeaders) {
        String commaDelimitedGroups =
            incomingHeaders.get("X-Nsx-Groups".toLowerCase());
        ProductVersion productVersion =
            ProductVersionUtils.getProductVersion();

        // Groups move into the execution context only when the version is unknown or at least
        // 3.0.0.0. Otherwise the plain header stays in the map untouched.
        if ((UNKNOWN_VERSION.equals(productVersion) ||
            GC_VERSION.compareTo(productVersion) <= 0) &&
            !StringUtils.isEmpty(commaDelimitedGroups)) {

            // The HashSet collapses duplicates, so "a,b,a" becomes {a, b}.
            Set<String> userGroups = new HashSet<>(
                Arrays.asList(commaDelimitedGroups.split(COMMA)));

            NsxExecutionContextHolder.getNsxExecutionContext()
                .setUserGroups(userGroups);

            incomingHeaders.remove("X-Nsx-Groups".toLowerCase());
        }
    }

    private static void decodeUserGroups(Map<String, String> incomingHeaders) {
        String userGroupsHeader =
            "X-Nsx-Groups".toLowerCase();
        ProductVersion productVersion = ProductVersionUtils.getProductVersion();
        // As for plain groups, an unknown version counts as 3.0.0.0 or later.
        if (!UNKNOWN_VERSION.equals(productVersion) && GC_VERSION.compareTo(productVersion) > 0) {
            String headerValue = decodeBase64(incomingHeaders.get(
                userGroupsHeader));
            incomingHeaders.put(userGroupsHeader, headerValue);
        } else {
            String encodedGroupsHeaderValue = incomingHeaders.get(
                userGroupsHeader);
            if (!StringUtils.isEmpty(encodedGroupsHeaderValue)) {
                Set<String> userGroups = new HashSet<>();

                // Base64 output never contains a comma, so a comma inside a group name survives.
                // For example, "YQ==,Yg==" decodes to {a, b}.
                for (String singleEncodedGroup :
                    encodedGroupsHeaderValue.split(COMMA)) {

                    String singleDecodedGroup = decodeBase64(singleEncodedGroup);
                    userGroups.add(singleDecodedGroup);
                }

                NsxExecutionContextHolder.getNsxExecutionContext()
                    .setUserGroups(userGroups);
                // The header is removed only when its groups were moved into the context.
                incomingHeaders.remove(userGroupsHeader);
            }
        }
    }

    /**
     * Encodes the user groups set into Base64, and returns
     * a comma-separated string of these values.
     * @param userGroups user groups to encode.
     * @return comma-separated string of encoded userGroups.
     */
    public static String encodeBase64UserGroups(Collection<?> userGroups) {
        // A null or empty collection yields "" rather than null.
        if (CollectionUtils.isNullOrEmpty(userGroups)) {
            return EMPTY_STRING;
        }

        List<String> encodedUserGroups = new ArrayList<>();

        for (Object singleUserGroup : userGroups) {
            // String.valueOf turns a null element into the text "null" before encoding. "a"
            // encodes to "YQ==".
            encodedUserGroups.add(encodeBase64(String.valueOf(singleUserGroup)));
        }

        return String.join(COMMA, encodedUserGroups);
    }

    /**
     * Encodes a String value into Base64.
     * @param value - the value
     * @return value encoded to Base64
     */
    public static String encodeBase64(String value) {
        if (value == null) {
            return null;
        }

        try {
            // UTF-8 is a standard charset on every Java platform, so the catch branch is not
            // reached in practice.
            return new String(Base64.getEncoder().encode(
                value.getBytes("UTF-8")),
                "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.info(e, "Error UnsupportedEncodingException");
        }

        return null;
    }

    /**
     * Decodes Base64 encoded String value to clear-text String.
     * @param value - the base64 encoded value.
     * @return clear text String.
     */
    public static String decodeBase64(String value) {
        if (value == null) {
            return null;
        }

        try {
            // The basic decoder throws IllegalArgumentException on malformed input. It is not
            // caught here and reaches the caller.
            return new String(Base64.getDecoder().decode(
                value.getBytes("UTF-8")),
                "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.info(e, "Error UnsupportedEncodingException");
        }

        return null;
    }
}
