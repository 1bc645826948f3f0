package com.obdetro.react.monitor;

/**
 * Unchecked exception carrying only a message.
 */
public class RnxBlockException extends RuntimeException {
    public RnxBlockException(String message) {
        super(message);
    }
}
