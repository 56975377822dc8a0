package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Version {
    /**
     * Major version of UAF protocol
     */
    @Expose
    @SerializedName("major")
    private Long major = 1L;

    /**
     * Minor version of UAF protocol
     */
    @Expose
    @SerializedName("minor")
    private Long minor = 0L;

    public Long getMajor() {
        return major;
    }

    public Long getMinor() {
        return minor;
    }

    public void setMajor(Long major) {
        this.major = major;
    }

    public void setMinor(Long minor) {
        this.minor = minor;
    }

    /**
     * Compare major and minor numbers and return results
     * 
     * @param version
     * @return Returns 0 if major and minor are same. Returns -1 if the given
     *         version is incomplete, or if major is smaller and minor is not
     *         greater. Returns 1 otherwise.
     */
    public int compareTo(Version version) {
        if (version == null || version.major == null || version.minor == null) {
            return -1;
        } else if (major.equals(version.major) && minor.equals(version.minor)) {
            return 0;
        } else if (major <= version.major && !major.equals(version.major) && minor <= version.minor) {
            return -1;
        } else {
            return 1;
        }
    }

    public Version withVersion(long major, long minor) {
        this.major = major;
        this.minor = minor;

        return this;
    }

    @Override
    public String toString() {
        return "{" + "major:" +  major + ", minor:" + minor + "}";
    }
}
