/*
 * Keys for the privacy switch and user consent, used in GlobalEnv and preferences.
 */
package com.evsafen;

public class GlobalConstants {
    public static final String PRIVACY_IS_ENABLE = "PRIVACY_IS_ENABLE";
    public static final String PRIVACY_USER_AGREED = "PRIVACY_USER_AGREED";
}
