package com.ixdario.uaf.crypto;

import com.ixdario.uaf.common.UAFBaseModule;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.protocol.v1.json.CertificateTypeAdapter;
import com.ixdario.uaf.protocol.v1.json.ServerDataSerializer;
import com.google.inject.name.Names;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The crypto module which can be used to inject the crypto engine to other modules. <br>
 * The properties object should be passed as a parameter to the constructor.
 * 
 */
public class CryptoModule extends UAFBaseModule {
	
	private static final Logger logger = LogManager.getLogger(CryptoModule.class);
	
	/**
	 * Constructing the crypto module.
	 * 
	 * @param properties 
	 *           - The custom properties object.
	 */
	public CryptoModule(Properties properties) {
		// Java requires the super call to come first, so the null check can only follow it.
		super(properties);
		
		if(properties == null) {
			String message = "Module properties object cannot be null.";
			logger.error(message);
			throw new UAFRuntimeException(message);
		}
		
		moduleConfigurations.addAll(CryptoConfig.getPropertyNames());
		
		defaultModuleConfigurations.put("uaf.default.external.encryption.transformation", "AES/GCM/NoPadding");
		defaultModuleConfigurations.put("uaf.default.external.encryption.key.algo", "AES");
		defaultModuleConfigurations.put("uaf.default.external.hmac.key.algo", "HmacSHA256");
		// A single space rather than an empty string. CryptoEngine trims it to empty and then
		// loads no custom plug-in.
		defaultModuleConfigurations.put("uaf.crypto.custom.impl.class.name", " ");

		defaultModuleConfigurations.put("uaf.default.external.encryption.key", " ");
		
	}

	@Override
	protected void configure() {
		super.configure();
		// Exposes the module properties for injection under this name.
		bind(Properties.class).annotatedWith(Names.named("uaf.custom.crypto.properties")).toInstance(moduleProperties);
		bind(CryptoConfig.class).asEagerSingleton();
		// Eager, so provider loading and custom plug-in loading run when the injector is created,
		// and any failure stops startup.
		bind(CryptoEngine.class).asEagerSingleton();
		
		// These serializers get their static fields injected when the injector is created, not per
		// instance.
		requestStaticInjection(ServerDataSerializer.class);
		requestStaticInjection(CertificateTypeAdapter.class);
	}
}
