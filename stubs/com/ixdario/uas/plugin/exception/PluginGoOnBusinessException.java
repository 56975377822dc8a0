/*
 * Stand-in for the outside plugin API exception PluginGoOnBusinessException, which no package
 * registry serves. Unchecked like PluginException.
 */
package com.ixdario.uas.plugin.exception;

/**
 * A plugin asks the caller to go on with its business flow; the server answers
 * PROTOCOL_GO_ON_BUSINESS with this message.
 */
public class PluginGoOnBusinessException extends PluginException {

    public PluginGoOnBusinessException(String errorMsg) {
        super(errorMsg);
    }
}
