/*
 * Forwards a raw JSON request to a REST extension plugin and wraps its reply. The plugin class is
 * looked up by name and instantiated through the Guice processor injector. It is given the
 * UasServiceProvider, and the plugin's processPost result is stored as uafResponse with OK status.
 * Failures become an INTERNAL_SERVER_ERROR payload whose description depends on the exception
 * type, so a JSON string is always returned.
 */
package com.ixdario.uaf.servlet.v1.handler;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.remote.plugin.UasServiceProvider;
import com.ixdario.uaf.servlet.v1.response.ExtendRespPayload;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.uas.plugin.provider.ServiceProvider;
import com.ixdario.uas.plugin.uasextend.RestExtendPlugin;

public class ExtendHandler {

	public String processExtend(String jsonRequest) {

		ExtendRespPayload resp = new ExtendRespPayload();
		try {
			// The implementation is found by name at runtime, so if it is absent from the
			// classpath the result is the "not found" response, not a startup failure.
			Class c = Class.forName("com.ixdario.uas.plugin.uasextend.UASRestExtend");
			// If the bound class is not a RestExtendPlugin, the cast throws ClassCastException,
			// which the generic Exception branch handles.
			RestExtendPlugin extend = (RestExtendPlugin) GuiceUtil.getProcessorInjector().getInstance(c);
			ServiceProvider serviceProvider = GuiceUtil.getProcessorInjector().getInstance(UasServiceProvider.class);
			// The provider is set before processPost so the plugin has it during that call.
			extend.setServiceProvider(serviceProvider);

			String resJson = extend.processPost(jsonRequest);
			resp.setStatusCode(Constants.StatusCode.OK.getCode());
			resp.setDescription("OK");
			resp.setUafResponse(resJson);
		} catch (ClassNotFoundException c) {
			resp.setStatusCode(Constants.StatusCode.INTERNAL_SERVER_ERROR.getCode());
			resp.setDescription("not found extend implement");
		} catch (PluginException p) {
			resp.setStatusCode(Constants.StatusCode.INTERNAL_SERVER_ERROR.getCode());
			// The message is appended directly after the period with no separating space.
			resp.setDescription("Failed to process extend request." + p.getErrorMsg());
		} catch (Exception e) {
			resp.setStatusCode(Constants.StatusCode.INTERNAL_SERVER_ERROR.getCode());
			resp.setDescription("Failed to process extend request." + e.getMessage());
		}
		return UAFSchemaBuilder.getGson().toJson(resp);
	}
}
