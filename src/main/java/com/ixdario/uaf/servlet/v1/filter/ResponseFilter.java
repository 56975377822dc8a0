/*
 * Captures the JSON body written downstream and records it in the per-request FidoLog. It fixes
 * the response to UTF-8 JSON and swaps in a UAFResponseWrapper so the writer's output can be read
 * back, then runs the chain. Afterwards it copies statusCode, description and the raw body into
 * the FidoLog held by RequestLogContext and saves it through a FidoLogStore taken from the Guice
 * injector. Any failure is only logged, and the context is cleared on every path.
 */
package com.ixdario.uaf.servlet.v1.filter;

import com.ixdario.fido.log.FidoLogStore;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.schema.FidoLog;
import com.ixdario.uaf.server.RequestLogContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseFilter implements Filter {

    private static final Logger LOG = LogManager.getLogger(ResponseFilter.class);

    private static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";

    @Override
    public void init(FilterConfig filterConfig) {
        // do nothing
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {

        RequestLogContext requestLogContext = RequestLogContext.current();
        try {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // Set before the chain runs, because the encoding only affects a writer obtained after
            // this call.
            httpResponse.setCharacterEncoding("utf-8");
            httpResponse.setContentType(CONTENT_TYPE_JSON);
            UAFResponseWrapper contentCaptureResponseWrapper = new UAFResponseWrapper((HttpServletResponse) response);
            chain.doFilter(request, contentCaptureResponseWrapper);
            // Null when nothing downstream called getWriter; in that case no log entry is saved.
            UAFWriter uafWriter = contentCaptureResponseWrapper.getUAFWriter();
            if (uafWriter != null) {
                String content = uafWriter.getContent();
                JsonParser parser = new JsonParser();
                // A body like {"statusCode":1200,"description":"OK"} yields 1200 and "OK". A body
                // that is not an object, or one missing either field, throws and drops to the
                // catch, so nothing is saved.
                JsonObject jsonObject = parser.parse(content).getAsJsonObject();
                int statusCode = jsonObject.get("statusCode").getAsInt();
                String error = jsonObject.get("description").getAsString();
                FidoLog fidoLog = requestLogContext.getFidoLog();
                if (fidoLog != null) {
                    fidoLog.setOperCode(statusCode);
                    fidoLog.setOperError(error);
                    fidoLog.setResponse(content);
                    FidoLogStore fidoLogStore = GuiceUtil.getProcessorInjector().getInstance(FidoLogStore.class);
                    fidoLogStore.save(fidoLog);
                }
            }
        } catch (Exception e) {
            // Exceptions from the chain itself are also swallowed here, so the container sees a
            // normal return.
            LOG.error(e);
        } finally {
            requestLogContext.clear();
        }
    }

    @Override
    public void destroy() {
        // do nothing
    }
}
