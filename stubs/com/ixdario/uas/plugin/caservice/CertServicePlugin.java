/*
 * Stand-in for the outside plugin API interface CertServicePlugin (certificate service), which no
 * package registry serves. Only the members the server calls.
 */
package com.ixdario.uas.plugin.caservice;

import com.ixdario.uas.plugin.caservice.bean.CertBean;
import com.ixdario.uas.plugin.caservice.bean.P10Bean;
import com.ixdario.uas.plugin.provider.ServiceProvider;

import java.util.Map;

/**
 * Issues certificates from PKCS#10 requests, revokes them and checks PKCS#7 signatures. Failures
 * are PluginException (unchecked).
 */
public interface CertServicePlugin {

    void setServiceProvider(ServiceProvider provider);

    /** May throw InvalidConfigException. */
    void setAllConfig(Map<String, String> allConfig);

    CertBean createCert(P10Bean p10Bean);

    void revokeCert(CertBean certBean);

    boolean verifySignature(byte[] p7);
}
