package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.protocol.v1.schema.AuthenticatorSpec;

import java.util.List;

/**
 * The AuthenticatorSpecStore provides persistence capabilities for the
 * authenticator Spec Information.
 *
 */
public interface AuthenticatorSpecStore {
    /**
     * Gets all the specs if any.
     *
     * @return The list of specs if any exist, otherwise an empty list.
     */
    List<AuthenticatorSpec> getAllSpecs();

    /**
     * Retrieves the specified spec.
     *
     * @param specId
     *            The ID of the spec to retrieve.
     *
     * @return The specified spec if one exists, otherwise null.
     */
    AuthenticatorSpec getSpecById(String specId);

    /**
     * Gets a spec by aaid.
     *
     * @param aaid
     *            The AAID of the spec.
     *
     * @return The specified spec, or null if no spec exists with the specified
     *         AAID.
     */
    AuthenticatorSpec getSpecByAaid(String aaid);
}
