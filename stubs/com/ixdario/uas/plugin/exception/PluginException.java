/*
 * Stand-in for the outside plugin API exception PluginException, which no package registry serves.
 * Unchecked, as the server throws and catches it without any throws clause.
 */
package com.ixdario.uas.plugin.exception;

/**
 * A plugin refused or failed an operation.
 */
public class PluginException extends RuntimeException {

    private final String errorMsg;

    public PluginException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
