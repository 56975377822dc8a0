/*
 * Holds a version and a list of facet IDs for JSON. The list goes out under the key ids, while
 * version keeps its field name. With-methods return this for chaining.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrustedFacets {

    @Expose
    private Version version;
    @Expose
    @SerializedName("ids")
    private List<FacetID> facets;

    public Version getVersion() {
        return this.version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public TrustedFacets withVersion(Version version) {
        this.version = version;
        return this;
    }

    public List<FacetID> getFacets() {
        return this.facets;
    }

    public void setFacets(List<FacetID> facets) {
        this.facets = facets;
    }

    public TrustedFacets withFacets(List<FacetID> facets) {
        this.facets = facets;
        return this;
    }
}
