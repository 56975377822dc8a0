/*
 * Names an assertion scheme for JSON; the field scheme is written under the key name, and the enum
 * maps each known scheme to its string value.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class SupportedScheme {

    @Expose
    @SerializedName("name")
    Scheme scheme;


    public Scheme getScheme() {
        return this.scheme;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    public SupportedScheme withScheme(Scheme scheme) {
        this.scheme = scheme;
        return this;
    }

    public enum Scheme {
        UAFV1_TLV("UAFV1TLV");
        final String value;
        private Scheme(String value) {
            this.value = value;
        }
        @Override
        public String toString() {
            return this.value;
        }

        public String getName() {
            return this.value;
        }
        /**
         * Filled by the static block below, which runs after the enum constants exist, so values()
         * is complete when the keys are added.
         */
        private static Map<String, Scheme> constants = new HashMap<String, Scheme>();
        static {
            for (Scheme c : values()) {
                constants.put(c.value, c);
            }
        }
        public static Scheme fromValue(String value) {
            Scheme constant = constants.get(value);
            // An unknown string raises IllegalArgumentException carrying that value; null does
            // too, since get finds no null key.
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }
    }
}
