package com.ixdario.uaf.servlet.v1.common;

import com.ixdario.uaf.servlet.v1.relay.RegAddUviServlet;
import com.ixdario.uaf.servlet.v1.relay.AuthReceiveServlet;
import com.ixdario.uaf.servlet.v1.relay.AuthSendServlet;
import com.ixdario.uaf.servlet.v1.relay.RegDeleteAllServlet;
import com.ixdario.uaf.servlet.v1.relay.RegDeleteServlet;
import com.ixdario.uaf.servlet.v1.relay.DeviceListServlet;
import com.ixdario.uaf.servlet.v1.relay.DeviceSupportServlet;
import com.ixdario.uaf.servlet.v1.relay.DeviceSupportV2Servlet;
import com.ixdario.uaf.servlet.v1.relay.ExtendServlet;
import com.ixdario.uaf.servlet.v1.relay.IdAuthReceiveServlet;
import com.ixdario.uaf.servlet.v1.relay.IdAuthSendServlet;
import com.ixdario.uaf.servlet.v1.relay.OobReceiveServlet;
import com.ixdario.uaf.servlet.v1.relay.OobSendServlet;
import com.ixdario.uaf.servlet.v1.relay.OobGenerateServlet;
import com.ixdario.uaf.servlet.v1.relay.OobStatusServlet;
import com.ixdario.uaf.servlet.v1.relay.RegReceiveServlet;
import com.ixdario.uaf.servlet.v1.relay.RegSendServlet;
import com.ixdario.uaf.servlet.v1.relay.RegStatusServlet;
import com.ixdario.uaf.servlet.v1.relay.UserInfoServlet;
import com.ixdario.uaf.servlet.v1.filter.RequestFilter;
import com.ixdario.uaf.servlet.v1.filter.ResponseFilter;
import com.google.inject.servlet.ServletModule;

/**
 * Servlet injection module
 *
 */
public class UafServletModule extends ServletModule {

	@Override
	protected void configureServlets() {
		// The empty String arrays are the varargs for extra URL patterns, so each servlet answers
		// only its exact path. That is why "/reg/delete" and "/reg/deleteall" stay separate.
		super.configureServlets();
		serve("/reg/receive", new String[0]).with(RegReceiveServlet.class);
		serve("/reg/send", new String[0]).with(RegSendServlet.class);
		serve("/auth/receive", new String[0]).with(AuthReceiveServlet.class);
		serve("/auth/send", new String[0]).with(AuthSendServlet.class);
		serve("/reg/deleteall", new String[0]).with(RegDeleteAllServlet.class);
		serve("/reg/delete", new String[0]).with(RegDeleteServlet.class);
		serve("/device/support", new String[0]).with(DeviceSupportServlet.class);
		serve("/device/list", new String[0]).with(DeviceListServlet.class);
		serve("/extend", new String[0]).with(ExtendServlet.class);
		serve("/reg/status", new String[0]).with(RegStatusServlet.class);
		serve("/idauth/receive", new String[0]).with(IdAuthReceiveServlet.class);
		serve("/idauth/send", new String[0]).with(IdAuthSendServlet.class);
		serve("/reg/adduvi", new String[0]).with(RegAddUviServlet.class);
    // The versioned path is a distinct mapping, so "/device/support" and "/v2/device/support"
    // reach different servlets.
    serve("/v2/device/support", new String[0]).with(DeviceSupportV2Servlet.class);
    serve("/oob/receive", new String[0]).with(OobReceiveServlet.class);
    serve("/oob/send", new String[0]).with(OobSendServlet.class);
    serve("/oob/generate", new String[0]).with(OobGenerateServlet.class);
    serve("/oob/status", new String[0]).with(OobStatusServlet.class);
    serve("/user/info", new String[0]).with(UserInfoServlet.class);
    // Both filters cover every path and run in registration order, RequestFilter before
    // ResponseFilter. Reordering these lines changes which one wraps the other. Each filter is
    // passed as an instance, so that one object serves all requests.
    filter("/*", new String[0]).through(new RequestFilter());
    filter("/*", new String[0]).through(new ResponseFilter());
	}
}
