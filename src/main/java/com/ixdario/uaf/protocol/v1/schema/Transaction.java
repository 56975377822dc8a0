/*
 * Describes one transaction for JSON: its content type, the content itself and display PNG
 * characteristics. Each value can be set through a plain setter or through a with-method that
 * returns this for chaining.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Transaction {

    @SerializedName("contentType")
    @Expose
    private String contentType;
    @Expose
    @SerializedName("content")
    private String content;
    /**
     * Serialized under tcDisplayPNGCharacteristics, the key RegistrationAssertion uses for a list;
     * here it holds one object.
     */
    @Expose
    @SerializedName("tcDisplayPNGCharacteristics")
    private PNGCharacteristics pngDescriptor;

    /**
     * @return Content Type
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * @param contenttype Content Type
     */
    public void setContentType(String contenttype) {
        this.contentType = contenttype;
    }

    public Transaction withContentType(String contenttype) {
        this.contentType = contenttype;
        return this;
    }

    /**
     * @return Transaction Content, in the format given by the contentType attribute
     */
    public String getContent() {
        return this.content;
    }

    /**
     * @param content Transaction Content, in the format given by the
     *        contentType attribute
     */
    public void setContent(String content) {
        this.content = content;
    }

    public Transaction withContent(String content) {
        this.content = content;
        return this;
    }

    public PNGCharacteristics getPngDescriptor() {
        return pngDescriptor;
    }

    public void setPngDescriptor(PNGCharacteristics pngDescriptor) {
        this.pngDescriptor = pngDescriptor;
    }

    /**
     * Sets pngDescriptor, the same field that setPngDescriptor writes.
     */
    public Transaction withPNGDescriptor(PNGCharacteristics pngCharacteristics) {
        this.pngDescriptor = pngCharacteristics;
        return this;
    }
}
