/*
 * Holds the registration requests for one message as a list, which Gson writes under the JSON key
 * "requests".
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UAFRegistrationRequest {
    @SerializedName("requests")
    @Expose
    List<RegistrationRequest> requests = null;

    public UAFRegistrationRequest(List<RegistrationRequest> requests) {
        // Copies the elements into a new list, so later changes to the caller's list are not seen
        // here; a null list throws NullPointerException.
        this.requests = new ArrayList<RegistrationRequest>(requests);
    }

    public UAFRegistrationRequest(RegistrationRequest request) {
        this.requests = new ArrayList<>();
        this.requests.add(request);
    }

    public List<RegistrationRequest> getAllRequests() {
        return requests;
    }
}
