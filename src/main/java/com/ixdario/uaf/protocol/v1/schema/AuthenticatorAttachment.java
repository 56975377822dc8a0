package com.ixdario.uaf.protocol.v1.schema;

/**
 * Element of the MatchCriteria "attachments" list. ListTypeAdapter reads only JSON objects, so an
 * element is an object; no member of it is read.
 */
public class AuthenticatorAttachment {
}
