/*
 * Common read-only view of the user name, transaction number and app ID across request holders.
 */
package com.ixdario.uaf.servlet.v1.request;

public interface RequestContext {

    public String getUserName();

    public String getTransNo();

    public String getAppID();

}
