/*
 * Gson data for a policy: accepted is a list of AAID groups, each group itself a list, and
 * disallowed is one flat AAID list; both stay null unless set or present in the JSON.
 */
package com.ixdario.uaf.common;

import com.google.gson.annotations.Expose;

import java.util.List;

public class PolicyJson {
    @Expose
    private List<List<AAIDJson>> accepted;
    @Expose
    private List<AAIDJson> disallowed;

    public List<List<AAIDJson>> getAccepted() {
        return accepted;
    }

    public void setAccepted(List<List<AAIDJson>> accepted) {
        this.accepted = accepted;
    }

    public List<AAIDJson> getDisallowed() {
        return disallowed;
    }

    public void setDisallowed(List<AAIDJson> disallowed) {
        this.disallowed = disallowed;
    }
}
