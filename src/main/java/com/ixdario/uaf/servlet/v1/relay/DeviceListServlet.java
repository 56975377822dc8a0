package com.ixdario.uaf.servlet.v1.relay;

import com.ixdario.uaf.servlet.v1.handler.DeviceListHandler;
import com.google.common.io.CharStreams;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /device/list: hands the request body to DeviceListHandler and writes its JSON answer.
 * The HTTP status stays 200; the outcome is the statusCode in the body.
 */
@Singleton
public class DeviceListServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String body = CharStreams.toString(request.getReader());
        response.getWriter().write(new DeviceListHandler().handle(body));
    }
}
