package com.vmware.nsx.management.common;

import java.util.Arrays;

/**
 * A four-part product version, major.minor.release.build, ordered part by part.
 */
public class ProductVersion implements Comparable<ProductVersion> {

    private final int[] parts;

    /**
     * The unknown version; it orders below every known one.
     */
    public ProductVersion() {
        this(0, 0, 0, 0);
    }

    public ProductVersion(int major, int minor, int release, int build) {
        this.parts = new int[]{major, minor, release, build};
    }

    @Override
    public int compareTo(ProductVersion other) {
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProductVersion
            && Arrays.equals(parts, ((ProductVersion) other).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }
}
