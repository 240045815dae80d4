/*
 * Checks that a PEM certificate yields its expected thumbprint, that bad or null input gives null
 * instead of an exception, and how bytes are turned into separated hex text.
 */
package com.vmware.nsx.management.common.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TrustUtilTest {

    /** A self-signed P-256 certificate; its SHA-256 fingerprint as openssl prints it is below. */
    private static final String PEM = "-----BEGIN CERTIFICATE-----\n"
        + "MIIBdTCCARugAwIBAgIUTHzFRfkWpPJg/OuTt2LZgNkgZ+kwCgYIKoZIzj0EAwIw\n"
        + "DzENMAsGA1UEAwwEdGVzdDAgFw0yNjEyMTcyMzM5MzBaGA8yMTI2MTEyMzIzMzkz\n"
        + "MFowDzENMAsGA1UEAwwEdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABEmX\n"
        + "y9YsD74z7KFw4NEdvBl+vYa6aWFm7RFVsh9LLl21cbFTtmf7glKSrk+sYMYEoLst\n"
        + "FUzsJgBuj32euJdpXoWjUzBRMB0GA1UdDgQWBBRMAR4iElK1prpiEJhnXOVXZ+vm\n"
        + "gDAfBgNVHSMEGDAWgBRMAR4iElK1prpiEJhnXOVXZ+vmgDAPBgNVHRMBAf8EBTAD\n"
        + "AQH/MAoGCCqGSM49BAMCA0gAMEUCIQDN9zDD1oRduggnso6KnXbS/fg1tq0Viefs\n"
        + "n9iFl7gSJgIgVkOE60yPN6eT2t1iw0LxLwzPks1uTwXHPSq3M+YjQfM=\n"
        + "-----END CERTIFICATE-----\n";

    /**
     * Uppercase hex pairs joined by colons, 32 bytes in all, the layout toHexString gives by
     * default.
     */
    private static final String THUMBPRINT = "F9:B6:A2:2A:8D:38:C7:6A:F8:9E:99:CD:BA:73:48:2F:"
        + "E0:60:9D:85:B1:83:EE:78:EC:4E:11:0E:E3:0F:23:03";

    @Test
    void computesThumbprintOfPemCertificate() {
        assertEquals(THUMBPRINT, TrustUtil.getThumbprintNoThrow(PEM));
    }

    @Test
    void badInputAndHexEdges() {
        // Unparseable or null input gives null instead of throwing.
        assertNull(TrustUtil.getThumbprintNoThrow("not a certificate"));
        assertNull(TrustUtil.getThumbprintNoThrow(null));
        assertNull(TrustUtil.getCertificate(null));
        // Each byte becomes two uppercase digits, zero-padded, so 0x0a is 0A; an empty array gives
        // an empty string, and a given separator replaces the colon.
        assertEquals("0A:FF", TrustUtil.toHexString(new byte[]{0x0a, (byte) 0xff}));
        assertEquals("", TrustUtil.toHexString(new byte[0]));
        assertEquals("00-80", TrustUtil.toHexString(new byte[]{0, (byte) 0x80}, "-"));
    }
}
