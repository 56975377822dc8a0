package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "registration" part of a registration response and the "authentication" part of an
 * authentication response: the authenticator's AAID and its extensions under "exts".
 */
public class AuthenticatorRegistration {

    @Expose
    private String aaid;

    @Expose
    @SerializedName("exts")
    private List<Extension> extensions;

    public String getAaid() {
        return aaid;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<Extension> extensions) {
        this.extensions = extensions;
    }
}
