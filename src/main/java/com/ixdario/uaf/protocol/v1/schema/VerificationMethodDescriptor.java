package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;

/**
 * One entry of the metadata "userVerificationDetails": the USER_VERIFY_* flag of the method.
 */
public class VerificationMethodDescriptor {

    @Expose
    private long userVerification;

    public long getUserVerification() {
        return userVerification;
    }
}
