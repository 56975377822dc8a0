/*
 * Response wrapper that keeps the writer it hands out, so ResponseFilter can read back what was
 * written.
 */
package com.ixdario.uaf.servlet.v1.filter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class UAFResponseWrapper extends HttpServletResponseWrapper {
    private UAFWriter uafWriter;

    public UAFResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // Each call wraps a fresh UAFWriter, so only the last one created is kept.
        uafWriter = new UAFWriter(super.getWriter());
        return uafWriter;
    }

    public UAFWriter getUAFWriter() {
        return uafWriter;
    }
}
