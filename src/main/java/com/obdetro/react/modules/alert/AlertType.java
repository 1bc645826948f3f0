package com.obdetro.react.modules.alert;

/**
 * The alert types of the script API, by the names it sends ("default", "plain-text",
 * "secure-text", "login-password").
 */
public enum AlertType {
    DEFAULT("default"),
    PLAIN_TEXT("plain-text"),
    SECURE_TEXT("secure-text"),
    LOGIN_PASSWORD("login-password");

    private final String name;

    AlertType(String name) {
        this.name = name;
    }

    /**
     * An unknown or null name is DEFAULT.
     */
    public static AlertType fromName(String name) {
        for (AlertType type : values()) {
            // Case-sensitive. A null name matches nothing because equals is called on the
            // constant's name, so it falls through to DEFAULT.
            if (type.name.equals(name)) {
                return type;
            }
        }
        return DEFAULT;
    }
}
