/*
 * Maps each endpoint path to the servlet class that handles it, and sends requests through a
 * request filter and then a response filter. GuiceWebListener builds its injector from this
 * module, so these mappings are set up once when the servlet context starts. Adding an endpoint
 * means one more serve call here and a servlet class that guice-servlet can create.
 */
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
		// No extra URL patterns are given, so each servlet answers only its exact path. That is
		// why "/reg/delete" and "/reg/deleteall" stay separate.
		super.configureServlets();
		// Servlets are bound by class, so Guice creates them. guice-servlet requires each one to
		// be singleton-scoped, so a single instance serves all concurrent requests and must not
		// keep per-request state in fields.
		serve("/reg/receive").with(RegReceiveServlet.class);
		serve("/reg/send").with(RegSendServlet.class);
		serve("/auth/receive").with(AuthReceiveServlet.class);
		serve("/auth/send").with(AuthSendServlet.class);
		serve("/reg/deleteall").with(RegDeleteAllServlet.class);
		serve("/reg/delete").with(RegDeleteServlet.class);
		serve("/device/support").with(DeviceSupportServlet.class);
		serve("/device/list").with(DeviceListServlet.class);
		serve("/extend").with(ExtendServlet.class);
		serve("/reg/status").with(RegStatusServlet.class);
		serve("/idauth/receive").with(IdAuthReceiveServlet.class);
		serve("/idauth/send").with(IdAuthSendServlet.class);
		serve("/reg/adduvi").with(RegAddUviServlet.class);
    // The v2 device support endpoint has its own servlet, so callers of /device/support keep the
    // behaviour of DeviceSupportServlet.
    serve("/v2/device/support").with(DeviceSupportV2Servlet.class);
    serve("/oob/receive").with(OobReceiveServlet.class);
    serve("/oob/send").with(OobSendServlet.class);
    serve("/oob/generate").with(OobGenerateServlet.class);
    serve("/oob/status").with(OobStatusServlet.class);
    serve("/user/info").with(UserInfoServlet.class);
    filter("/*").through(new RequestFilter());
    // Both filters are created here with new, once, and the same instance handles every request.
    filter("/*").through(new ResponseFilter());
	}
}
