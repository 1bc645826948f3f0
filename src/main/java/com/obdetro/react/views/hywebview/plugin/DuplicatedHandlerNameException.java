/*
 * Thrown by PluginManager when a handler name is already registered.
 */
package com.obdetro.react.views.hywebview.plugin;

public class DuplicatedHandlerNameException extends Exception {
    public DuplicatedHandlerNameException() {
    }

    public DuplicatedHandlerNameException(String message) {
        super(message);
    }
}
