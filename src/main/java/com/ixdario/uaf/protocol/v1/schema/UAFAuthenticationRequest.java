/*
 * Holds the authentication requests for one message as a list, which Gson writes under the JSON
 * key "requests".
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UAFAuthenticationRequest {
    @SerializedName("requests")
    @Expose
    List<AuthenticationRequest> requests;

    public UAFAuthenticationRequest(List<AuthenticationRequest> requests) {
        // Copies the elements into a new list, so later changes to the caller's list are not seen
        // here; a null list throws NullPointerException.
        this.requests = new ArrayList<AuthenticationRequest>(requests);
    }

    public UAFAuthenticationRequest(AuthenticationRequest request) {
        this.requests = new ArrayList<>();
        this.requests.add(request);
    }

    public List<AuthenticationRequest> getAllRequests() {
        return requests;
    }
}
