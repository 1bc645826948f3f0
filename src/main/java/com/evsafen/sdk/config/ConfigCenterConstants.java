/*
 * Holds the string names used as module names, keys and expected values when reading
 * ConfigCenter's JSON configuration, such as the barcode scanner type and its accepted values; it
 * has no behaviour of its own.
 */
package com.evsafen.sdk.config;

public class ConfigCenterConstants {

	public static final String MODULE_LOCALPACKAGE = "localPackage";
	public static final String MODULE_BARCODEPICKER = "barcodeScannerView";
	public static final String KEY_BARCODEPICKER_TYPE = "barcodeScannerType";
	public static final String VALUE_BARCODEPICKER_WSCAN = "wscan";
	public static final String VALUE_BARCODEPICKER_BELRITRA = "belritra";
	@Deprecated
	public static final String VALUE_BARCODEPICKER_ZXING = "zxing";

    public static final String KEY_QPUPDATETIMEOUT  = "qpUpdateTimeout";

	public static final String KEY_BELRITRA_DEAD_LINE = "belritraDeadLine";

    public static final String KEY_POST_BARCODE_SCANNER_TYPE = "postBarcodeScannerType";
}
