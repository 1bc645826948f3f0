/*
 * Chooses the SHA-256 certificate hashes to trust. It uses the certificateSHA256 array from
 * ConfigCenter when present and every entry reads as a string, and otherwise the built-in list.
 */
package com.evsafen.sdk.config;

import org.json.JSONArray;

public class ConfigCenterProvider {
	private static final String[] DEFAULT_CERTIFICATE_SHA_256 = new String[]{
			"e8203c1418d23fcfd1b6958118fce056467ef003cf11f8a86d1bec85b8ad9839",
			"e9abfdca64dc0924ae5003a9052b45b27f5eddd356f3f7ed93e411bf6cb39a13",
			"086439592ffe1d168029e413542b5a612ec1456074808a3dae7bf18c4445a1f9",
			"95fa245009afc4fa23139ce034995d8462a94ec11f5c8ebc39ab2014d436d412",
			"398a9db97228c726beb5420562c59bc92852355ed5d554faefcdbe14e50c4f0f"
	};
	public static String[] getSSLSHA256Trust() {

		JSONArray jsonArrayConfig = ConfigCenter.getInstance().getJsonArrayConfig("certificateSHA256");
		String[] trust = null;
		if (jsonArrayConfig != null) {
			try {
				// An empty configured array yields an empty result rather than the defaults, while
				// an exception on any entry discards the whole configured list.
				String[] configured = new String[jsonArrayConfig.length()];
				for (int i = 0; i < jsonArrayConfig.length(); i++) {
					configured[i] = jsonArrayConfig.getString(i);
				}
				trust = configured;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (trust == null) {
			trust = DEFAULT_CERTIFICATE_SHA_256;
		}
		return trust;
	}
}
