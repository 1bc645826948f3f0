/*
 * Holds one shared string constant, disable_back_key.
 */
package com.evsafen.lib.login;

public class SdkConstants {

  public static final String DISABLE_BACK_KEY = "disable_back_key";
}
