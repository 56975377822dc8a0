package com.ixdario.uaf.servlet.v1.relay;

import com.ixdario.uaf.servlet.v1.handler.DeviceSupportHandler;
import com.google.common.io.CharStreams;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /device/support: hands the request body to DeviceSupportHandler and writes its JSON answer.
 * The HTTP status stays 200; the outcome is the statusCode in the body.
 */
@Singleton
public class DeviceSupportServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String body = CharStreams.toString(request.getReader());
        response.getWriter().write(new DeviceSupportHandler().handle(body));
    }
}
