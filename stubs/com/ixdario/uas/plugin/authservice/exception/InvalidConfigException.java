/*
 * Stand-in for the outside plugin API exception InvalidConfigException, which no package registry
 * serves. Unchecked, as the server catches it without any throws clause.
 */
package com.ixdario.uas.plugin.authservice.exception;

import com.ixdario.uas.plugin.exception.PluginException;

/**
 * Thrown by setAllConfig when a configuration value is not acceptable.
 */
public class InvalidConfigException extends PluginException {

    public InvalidConfigException(String errorMsg) {
        super(errorMsg);
    }
}
