package com.obdetro.react.common.exception;

/**
 * Error codes the modules reject their promises with.
 */
public enum ErrorType {
    PARAM_NULL("10001"),
    PARAM_INVALID("10002"),
    EXCEPTION("10003"),
    REMOTE_SERVICE_UNAVAILABLE("10004");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    /**
     * The code as a string, e.g. "10002" for PARAM_INVALID, not the constant's name.
     */
    public String getCode() {
        return code;
    }
}
