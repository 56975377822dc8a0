package com.ixdario.uaf.protocol.v1.schema;

/**
 * A value that travels as a base64 string. Base64URLEncodedTypeAdapter does the encoding.
 */
public class Base64URLEncoded<T> {

    private T data;

    public Base64URLEncoded() {
    }

    public Base64URLEncoded(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
