package com.ixdario.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp (its web.xml, listeners and Guice filter) in an embedded
 * Jetty on a free loopback port, over the test database of {@link TestDatabase}.
 */
public class WebApp implements AutoCloseable {
    private final Server server = new Server();
    private final WebAppContext context = new WebAppContext();
    private final int port;

    public WebApp() throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port; the real port is only known after start, so it is
        // read from the connector afterwards.
        connector.setPort(0);
        server.addConnector(connector);
        context.setContextPath("/");
        context.setResourceBase("src/main/webapp");
        // Parent-first loading means classes on the test classpath, and their static state, are
        // shared with the webapp.
        context.setParentLoaderPriority(true);
        // With this set, a failing listener or filter makes server.start() throw instead of
        // leaving the context quietly unavailable.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
    }

    public Throwable startupFailure() {
        return context.getUnavailableException();
    }

    public String post(String path, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (contentType != null) {
            c.setRequestProperty("Content-Type", contentType);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    public String post(String path, String json) throws Exception {
        return post(path, "application/json;charset=UTF-8", json);
    }

    public String get(String path) throws Exception {
        return read((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection());
    }

    public static int status(HttpURLConnection c) throws Exception {
        return c.getResponseCode();
    }

    private static String read(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // For codes of 400 and above getInputStream throws, so the body comes from getErrorStream
        // instead, which can be null when there is no body.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
        }
        String text = buf.toString("UTF-8");
        // For example, a 500 with body oops returns "500 oops"; a 201 or a 302 gets the prefix
        // too, since only 200 is left bare.
        return code == 200 ? text : code + " " + text;
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
