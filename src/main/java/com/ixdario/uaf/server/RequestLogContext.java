/*
 * Keeps one request's logging state bound to the handling thread. create builds a FidoLog with a
 * new id and the remote and local addresses, then stores the context in a ThreadLocal; current
 * returns it on the same thread, and clear removes it. Because pooled threads are reused, clear
 * must run after each request, or current will return a previous request's context.
 */
package com.ixdario.uaf.server;

import com.ixdario.uaf.protocol.v1.schema.FidoLog;
import com.ixdario.util.IdGenerator;

import javax.servlet.http.HttpServletRequest;

public class RequestLogContext {

    private FidoLog fidoLog;

    private boolean specialCodeMatched = false;

    private static final ThreadLocal<RequestLogContext> CURRENT = new ThreadLocal<RequestLogContext>();

    public static RequestLogContext create(HttpServletRequest request) {
        RequestLogContext context = new RequestLogContext();
        FidoLog fidoLog = new FidoLog();
        fidoLog.setId(IdGenerator.generateId());
        fidoLog.setRemoteIP(request.getRemoteAddr());
        fidoLog.setLocalIP(request.getLocalAddr());
        context.setFidoLog(fidoLog);

        CURRENT.set(context);

        return context;
    }

    public static RequestLogContext current() {
        return CURRENT.get();
    }

    public void clear() {
        CURRENT.remove();
    }

    public FidoLog getFidoLog() {
        return fidoLog;
    }

    private void setFidoLog(FidoLog fidoLog) {
        this.fidoLog = fidoLog;
    }

    public boolean isSpecialCodeMatched() {
        return specialCodeMatched;
    }

    public void markSpecialCode(String code) {
        // Only the code "9999", ignoring surrounding whitespace, sets the flag, and nothing here
        // resets it.
        if (null != code && "9999".equals(code.trim())) {
            this.specialCodeMatched = true;
        }
    }
}
