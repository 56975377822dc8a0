/*
 * Stand-in for the outside plugin API class AuthServiceConfigSpec, which no package registry
 * serves. The server uses it only as a map value type.
 */
package com.ixdario.uas.plugin.authservice;

/**
 * Describes one configuration name of a service.
 */
public class AuthServiceConfigSpec {
}
