package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A UAF extension. data is base64url text. fail_if_unknown is a primitive, so it reads as false
 * when the JSON omits it.
 */
public class Extension {

    @Expose
    private String id;

    @Expose
    private String data;

    @Expose
    @SerializedName("fail_if_unknown")
    private boolean failIfUnknown;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean getFailIfUnknown() {
        return failIfUnknown;
    }
}
