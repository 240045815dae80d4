/*
 * Builds SHA-256 thumbprints of X.509 certificates as colon-separated uppercase hex.
 * getThumbprintNoThrow parses the text with getCertificate, hashes the DER encoding in
 * getThumbprint, and formats the digest with toHexString. Parse and hashing failures are logged
 * and come back as null.
 */
package com.vmware.nsx.management.common.trust;

import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.exceptions.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class TrustUtil {

    private static final Logger logger = Logger.getLogger();
    private static final Boolean bAllowAll = false;

    private static final char[] HEXDIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, ":");
    }

    /**
     * Writes two hex digits per byte, high nibble first, with the separator only between bytes:
     * {0x0A, 0xFF} with ":" gives "0A:FF", and an empty array gives "".
     */
    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        String nextSeparator = "";
        for (int b : bytes) {
            // A byte such as -1 widens to int -1, and masking makes it 255, so b >> 4 indexes 15
            // rather than a negative slot.
            b &= 0xff;
            sb.append(nextSeparator);
            sb.append(HEXDIGITS[b >> 4]);
            sb.append(HEXDIGITS[b & 15]);
            //set next value from the separator
            nextSeparator = separator;
        }
        return sb.toString().trim();
    }

    /**
     * Returns the SHA-256 thumbprint of the X509Certificate
     *
     * @param cert the certificate
     * @return thumbprint in a human readable text
     * @throws CertificateEncodingException NoSuchAlgorithmException
     */
    public static String getThumbprint(X509Certificate cert)
        throws NoSuchAlgorithmException, CertificateEncodingException {

        // A new digest is created on each call, so concurrent callers share no hashing state.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(cert.getEncoded());
        return toHexString(sha256.digest());
    }

    /**
     * Returns the SHA-256 thumbprint of the X509Certificate.
     *
     * @param certificate PEM base64 encoded cert
     * @return thumbprint string if success else null
     */
    public static String getThumbprintNoThrow(String certificate) {

        if (certificate == null) {
            return null;
        }

        X509Certificate cert = getCertificate(certificate.getBytes());
        if (cert == null) {
            return null;
        }
        String thumbprint = null;

        try {
            thumbprint = getThumbprint(cert);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            logger.error(ErrorCode.UNKNOWN_EXCEPTION.getId(), e.toString());
        }

        return thumbprint;
    }

    /**
     * The X.509 factory reads the first certificate from the bytes. Null input returns null
     * without logging, and any parse or cast failure is logged as a warning and also returns null.
     */
    public static X509Certificate getCertificate(byte[] certBytes) {

        X509Certificate cert = null;

        try {
            if (certBytes != null) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream is = new ByteArrayInputStream(certBytes);
                cert = (X509Certificate) cf.generateCertificate(is);
            }
        } catch (Exception e) {
            logger.warn(e, "");
        }

        return cert;
    }

}
