/*
 * Immutable pairing of a package id string with an integer version number.
 */
package com.evsafen.rnx.gray.model;

public class PkgAndVersion {
    public final String packageId;
    public final int version;

    public PkgAndVersion(String packageId, int version) {
        this.packageId = packageId;
        this.version = version;
    }
}
