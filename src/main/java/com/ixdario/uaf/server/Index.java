/*
 * A servlet whose GET handler writes nothing, so each GET gets an empty body.
 */
package com.ixdario.uaf.server;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Index extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
    }
}
