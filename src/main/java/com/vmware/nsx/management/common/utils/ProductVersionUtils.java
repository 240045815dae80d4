package com.vmware.nsx.management.common.utils;

import com.vmware.nsx.management.common.ProductVersion;

/**
 * Tells the version of the product that the library runs in.
 */
public final class ProductVersionUtils {

    /**
     * The system property that the host sets to its version, written "3.1.0.0".
     */
    public static final String PRODUCT_VERSION_PROPERTY = "product.version";

    private ProductVersionUtils() {
    }

    /**
     * @return the version the host set, or the unknown version when it set none.
     */
    public static ProductVersion getProductVersion() {
        String version = System.getProperty(PRODUCT_VERSION_PROPERTY);
        if (Utils.isNullOrEmpty(version)) {
            return new ProductVersion();
        }
        String[] parts = version.trim().split("\\.");
        return new ProductVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
            Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
    }
}
