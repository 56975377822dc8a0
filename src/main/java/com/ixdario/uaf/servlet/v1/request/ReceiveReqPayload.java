package com.ixdario.uaf.servlet.v1.request;

import com.google.gson.annotations.Expose;

/**
 * Request body of every UAF endpoint: the endpoint's context and, for the send steps, the client's
 * UAF response list as one JSON string.
 */
public class ReceiveReqPayload<T> {

    @Expose
    private T context;

    @Expose
    private String uafResponse;

    public T getContext() {
        return context;
    }

    public String getUafResponse() {
        return uafResponse;
    }

    public void setUafResponse(String uafResponse) {
        this.uafResponse = uafResponse;
    }
}
