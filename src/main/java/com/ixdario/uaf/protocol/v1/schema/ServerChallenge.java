package com.ixdario.uaf.protocol.v1.schema;

/**
 * The raw server challenge bytes. On the wire it is one base64 string, written and read by
 * ServerChallengeSerializer.
 */
public class ServerChallenge {

    private byte[] challenge;

    public byte[] getChallenge() {
        return challenge;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public ServerChallenge withChallenge(byte[] challenge) {
        this.challenge = challenge;
        return this;
    }
}
