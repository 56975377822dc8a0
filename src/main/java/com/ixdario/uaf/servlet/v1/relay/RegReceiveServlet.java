package com.ixdario.uaf.servlet.v1.relay;

import com.ixdario.uaf.servlet.v1.handler.RegReceiveHandler;
import com.google.common.io.CharStreams;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /reg/receive: hands the request body to RegReceiveHandler and writes its JSON answer.
 * The HTTP status stays 200; the outcome is the statusCode in the body.
 */
@Singleton
public class RegReceiveServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String body = CharStreams.toString(request.getReader());
        response.getWriter().write(new RegReceiveHandler().handle(body));
    }
}
