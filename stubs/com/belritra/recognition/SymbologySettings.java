// Stand-in for the Belritra SDK's settings of one symbology, kept as set.
package com.belritra.recognition;

public final class SymbologySettings {
    public static final int CHECKSUM_NONE = 0;
    public static final int CHECKSUM_MOD_10 = 1;
    public static final int CHECKSUM_MOD_11 = 1 << 1;
    public static final int CHECKSUM_MOD_1010 = 1 << 2;
    public static final int CHECKSUM_MOD_1110 = 1 << 3;
    public static final int CHECKSUM_MOD_103 = 1 << 4;
    public static final int CHECKSUM_MOD_47 = 1 << 5;
    public static final int CHECKSUM_MOD_43 = 1 << 6;

    private boolean enabled;
    private boolean colorInvertedEnabled;
    private int checksums = CHECKSUM_NONE;
    private short[] activeSymbolCounts;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isColorInvertedEnabled() { return colorInvertedEnabled; }

    public void setColorInvertedEnabled(boolean enabled) { colorInvertedEnabled = enabled; }

    public int getChecksums() { return checksums; }

    public void setChecksums(int checksums) { this.checksums = checksums; }

    public void setActiveSymbolCounts(short[] counts) { activeSymbolCounts = counts.clone(); }
}
