/*
 * Declares read access to access-control data: the white list of visit addresses, plus
 * per-application sets of allowed vendor names, forbidden equipment models and forbidden device
 * ids.
 */
package com.ixdario.uaf.dao.authenticator;

import com.ixdario.uaf.protocol.v1.schema.WhiteList;

import java.util.List;
import java.util.Set;

/***************************************************************
 * @Description: 访问控制
 ****************************************************************/
public interface AccessListDao {

    /**
     * 获得所有的白名单
     */
    List<WhiteList> getWhiteList();

    Set<String> getVendorNames(String appID);

    Set<String> getForbiddenEquipmentModels(String appID);

    Set<String> getForbiddenDeviceIds(String appID);
}
