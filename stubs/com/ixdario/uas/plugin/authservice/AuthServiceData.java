/*
 * Stand-in for the outside plugin API class AuthServiceData, which no package registry serves.
 * Only the members the server and the stand-in plugins call.
 */
package com.ixdario.uas.plugin.authservice;

/**
 * One data item exchanged with an authentication service: an id (the UAF extension id), its
 * content and the key the server binds it to.
 */
public class AuthServiceData {

    private String id;

    private byte[] content;

    private byte[] key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }
}
