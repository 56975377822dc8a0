package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.remote.plugin.UasServiceProvider;
import com.ixdario.uaf.servlet.v1.response.ExtendRespPayload;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.uas.plugin.provider.ServiceProvider;
import com.ixdario.uas.plugin.uasextend.RestExtendPlugin;

/**
 * Passes the raw request JSON to a RestExtendPlugin implementation and wraps its result. Every
 * path returns a JSON payload.
 */
public class ExtendHandler {

	public String processExtend(String jsonRequest) {

		ExtendRespPayload resp = new ExtendRespPayload();
		Throwable throwable = null;
		try {
			// The implementation is looked up by name at runtime, so when it is absent the result
			// is status 1500 "not found extend implement" rather than a thrown error.
			Class c = Class.forName("com.ixdario.uas.plugin.uasextend.UASRestExtend");
			RestExtendPlugin extend = (RestExtendPlugin) GuiceUtil.getProcessorInjector().getInstance(c);
			ServiceProvider serviceProvider = GuiceUtil.getProcessorInjector().getInstance(UasServiceProvider.class);
			// The service provider is set on the plugin before processPost is called.
			extend.setServiceProvider(serviceProvider);

			String resJson = extend.processPost(jsonRequest);
			resp.setStatusCode(1200);
			resp.setDescription("OK");
			resp.setUafResponse(resJson);
		} catch (ClassNotFoundException c) {
			resp.setStatusCode(1500);
			resp.setDescription("not found extend implement");
		} catch (PluginException p) {
			resp.setStatusCode(1500);
			// PluginException text comes from getErrorMsg; other exceptions use getMessage.
			resp.setDescription("Failed to process extend request." + p.getErrorMsg());
		} catch (Exception e) {
			resp.setStatusCode(1500);
			resp.setDescription("Failed to process extend request." + e.getMessage());
		}
		return UAFSchemaBuilder.getGson().toJson(resp);
	}
}
