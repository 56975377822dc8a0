/*
 * Prepares every incoming request before the rest of the chain: it sets UTF-8 decoding, opens a
 * RequestLogContext for the request, and then screens a fixed list of API paths by content type.
 * Requests to those paths go on only when the Content-Type mentions JSON or FIDO UAF. Otherwise
 * the response gets status 415 and the chain stops here, so no later filter or servlet runs. Paths
 * outside the list always continue. ResponseFilter later reads this context through
 * RequestLogContext.current() and clears it.
 */
package com.ixdario.uaf.servlet.v1.filter;

import com.ixdario.uaf.server.RequestLogContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestFilter implements Filter {

    private static final Logger LOG = LogManager.getLogger(RequestFilter.class);

    private static final String CONTENT_TYPE_JSON = "application/json";

    private static final String CONTENT_TYPE_UAF = "application/fido+uaf";


    @Override
    public void init(FilterConfig filterConfig) {
        // do nothing
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Must run before anything reads parameters or the body, because the servlet API ignores a
        // request encoding set after reading has begun.
        request.setCharacterEncoding("utf-8");

        RequestLogContext.create((HttpServletRequest) request);

        String url = ((HttpServletRequest) request).getRequestURL().toString();

        // getRequestURL excludes the query string, so only the path's suffix is matched; for
        // example, .../v1/reg/delete and .../v1/reg/deleteall each match their own entry.
        if (url.endsWith("/reg/receive")
                || url.endsWith("/reg/send")
                || url.endsWith("/auth/receive")
                || url.endsWith("/auth/send")
                || url.endsWith("/reg/deleteall")
                || url.endsWith("/reg/delete")
                || url.endsWith("/device/support")
                || url.endsWith("/device/list")
                || url.endsWith("/extend")
                || url.endsWith("/reg/status")
                || url.endsWith("/idauth/receive")
                || url.endsWith("/idauth/send")
                || url.endsWith("/reg/adduvi")
                || url.endsWith("/oob/receive")
                || url.endsWith("/oob/send")
                || url.endsWith("/oob/generate")
                || url.endsWith("/oob/status")
                || url.endsWith("/user/info")
                ) {

            String contentType = request.getContentType();
            // && binds tighter than ||, so each half is guarded against null. contains lets
            // media-type parameters through, so "application/json; charset=UTF-8" passes while a
            // missing header fails.
            if (null != contentType && contentType.contains(CONTENT_TYPE_JSON)
                    || (null != contentType && contentType.contains(
                    CONTENT_TYPE_UAF))) {
                chain.doFilter(request, response);
            } else
                ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);

        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        // do nothing
    }
}
