/*
 * Holds registration responses as one list; unlike the other wrappers here, the field carries no
 * Gson @Expose or @SerializedName annotation.
 */
package com.ixdario.uaf.protocol.v1.schema;

import java.util.ArrayList;
import java.util.List;

public class UAFRegistrationResponse {

    private List<RegistrationResponse> responses = null;

    public UAFRegistrationResponse(List<RegistrationResponse> responses) {
        // Copies the elements into a new list; a null argument throws NullPointerException.
        this.responses = new ArrayList<RegistrationResponse>(responses);
    }

    public UAFRegistrationResponse(RegistrationResponse response) {
        this.responses = new ArrayList<RegistrationResponse>();
        this.responses.add(response);
    }

    public List<RegistrationResponse> getAllResponses() {
        return responses;
    }

}
