package com.ixdario.uaf.servlet.v1.relay;

import com.ixdario.uaf.servlet.v1.handler.DeviceSupportV2Handler;
import com.google.common.io.CharStreams;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /v2/device/support: hands the request body to DeviceSupportV2Handler and writes its JSON answer.
 * The HTTP status stays 200; the outcome is the statusCode in the body.
 */
@Singleton
public class DeviceSupportV2Servlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String body = CharStreams.toString(request.getReader());
        response.getWriter().write(new DeviceSupportV2Handler().handle(body));
    }
}
