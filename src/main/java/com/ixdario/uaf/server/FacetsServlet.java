/*
 * Answers trusted-facets requests with a JSON document for one tenant, and treats POST the same as
 * GET. The tenant is the second-to-last segment of the request URL, or "default" when that segment
 * is empty. Its facet IDs come from the database through the config DAO, and the reply is
 * {"trustedFacets":[{"version":{major 1, minor 0},"ids":[...]}]}. A database failure is logged and
 * answered with an empty ids list rather than an error status.
 */
package com.ixdario.uaf.server;

import com.ixdario.uaf.db.DbConnections;
import com.ixdario.uaf.db.DbProcessorException;
import com.ixdario.uaf.db.ProcessorProvider;
import com.ixdario.uaf.common.TrustedFacets;
import com.ixdario.uaf.protocol.v1.schema.Version;
import com.ixdario.util.support.JdbcCloser;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FacetsServlet extends HttpServlet {

    private static final Logger LOG = LogManager.getLogger(FacetsServlet.class);

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        //设置content-type和accept为fido标准格式

        response.setHeader("Content-type", "application/fido.trusted-apps+json;text/html; charset=" + "UTF-8");
        response.setHeader("Accept", "application/fido.trusted-apps+json;text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        request.setCharacterEncoding("UTF-8");

        response.addDateHeader("Last-Modified", System.currentTimeMillis());
        response.setDateHeader("Expires", -1);
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");

        String tenant = request.getParameter("tenantid");
        String appIdurl = request.getRequestURL().toString();
        // tenantid 取自 url 的倒数第二段
        String tenantUrl = appIdurl.substring(0, appIdurl.lastIndexOf("/"));
        // Example: a request path "/uaf/t1/facets" gives tenantUrl ending in "/uaf/t1" and tenantid
        // "t1"; a path ending "/t1/" also gives "t1".
        String tenantid = tenantUrl.substring(tenantUrl.lastIndexOf("/") + 1);

        LOG.debug("appIdurl:" + appIdurl + ",tenantid:" + tenantid);
        List<String> facetIds = new ArrayList<>();
        Connection conn = null;
        // The segment is empty only when two slashes meet, e.g. "/uaf//facets"; that case falls
        // back to the tenant "default".
        if (Strings.isNullOrEmpty(tenantid)) {
            tenantid = "default";
        }

        //这个对象做响应类对象，在响应内容中加一个对象，里面是facet内容
        HashMap<String, Object> trustedaps = new HashMap<>();
        TrustedFacets trustedFacets = new TrustedFacets();

        Version version = new Version();
        version.setMajor(1L);
        version.setMinor(0L);
        trustedFacets.setVersion(version);

        List<TrustedFacets> trustedFacetsList = new ArrayList<>();


        try {
            conn = DbConnections.getConnectionWithAutoCommit(false);
            // If getting the connection or running the query throws, facetIds keeps the empty list
            // created above, so the reply still has its normal shape but lists no IDs.
            facetIds = ProcessorProvider.createConfigDao(conn).getFacetsByTenant(tenantid);
        } catch (SQLException e) {
            LOG.error("facet.id the database data read failure. ", e);
            e.printStackTrace();
        } catch (DbProcessorException e) {
            LOG.error("facet.id the database data read failure. ", e);
            e.printStackTrace();
        } finally {
            // Runs on success and after both caught failures, so the connection is released before
            // the response is built.
            JdbcCloser.closeConnection(conn);
        }


        trustedFacets.setIds(facetIds);
        trustedFacetsList.add(trustedFacets);
        trustedaps.put("trustedFacets", trustedFacetsList);

        //json 序列化
        Gson gson = new Gson();
        String json = gson.toJson(trustedaps);

        // Written as UTF-8 bytes to match the charset declared in the Content-type header.
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }

}
