/*
 * Holds authentication responses as one list, which Gson reads and writes under the JSON key
 * "responses".
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UAFAuthenticationResponse {

    @SerializedName("responses")
    @Expose
    private List<AuthenticationResponse> responses = null;

    public UAFAuthenticationResponse(List<AuthenticationResponse> responses) {
        // Copies the elements into a new list, so later changes to the caller's list are not seen
        // here; a null list throws NullPointerException.
        this.responses = new ArrayList<AuthenticationResponse>(responses);
    }

    public UAFAuthenticationResponse(AuthenticationResponse response) {
        this.responses = new ArrayList<AuthenticationResponse>();
        this.responses.add(response);
    }

    public List<AuthenticationResponse> getAllResponses() {
        // Returns the held list itself, so callers that add or remove entries change this object.
        return responses;
    }
}
