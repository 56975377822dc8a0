/*
 * Wraps a TLV structure that uses two tags, one for the attestation signature and one for the
 * attestation certificate. Each setter adds a segment through addTLVSegment, and each getter reads
 * one back by tag through getValueOfTag.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.common.TLVType2;

public class AttestationData extends TLVType2 {

    public static final short TAG_SIGNATURE = 11782;
    public static final short TAG_ATTESTATION_CERT = 11781;

    public void setSignature(byte[] signature) {
        addTLVSegment(TAG_SIGNATURE, signature);
    }

    public byte[] getSignature() {
        return getValueOfTag(TAG_SIGNATURE);
    }

    public void setAttestationCert(byte[] attestationCert) {
        addTLVSegment(TAG_ATTESTATION_CERT, attestationCert);
    }

    public byte[] getAttestationCert() {
        return getValueOfTag(TAG_ATTESTATION_CERT);
    }
}
