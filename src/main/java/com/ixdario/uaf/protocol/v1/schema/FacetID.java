package com.ixdario.uaf.protocol.v1.schema;

/**
 * A facet id. On the wire it is a plain JSON string, written and read by FacetIDTypeAdapter.
 */
public class FacetID {

    private String id;

    public String getId() {
        return id;
    }

    public FacetID withId(String id) {
        this.id = id;
        return this;
    }
}
