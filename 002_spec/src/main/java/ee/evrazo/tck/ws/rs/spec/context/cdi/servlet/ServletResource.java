/*
 * Exposes three GET endpoints that obtain the servlet config, context, request and response in
 * different ways. They come through @Inject @Context fields, through unannotated method
 * parameters, or through @Context parameters. Each endpoint passes them to describe with its own
 * label. describe echoes the servlet name, the context path and the test-header request header as
 * JSON, and tags the response with the label. This lets the client confirm that each object
 * belongs to the application, deployment and exchange in progress.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.servlet;

import jakarta.inject.Inject;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;

@Path("/servlet")
@Produces(MediaType.APPLICATION_JSON)
public class ServletResource {

    /**
     * Set on the response by describe, so the client can tell whether the injected response object
     * is the one actually sent.
     */
    public static final String RESPONSE_HEADER = "servlet-response";

    @Inject
    @Context
    ServletConfig servletConfig;

    @Inject
    @Context
    ServletContext servletContext;

    @Inject
    @Context
    HttpServletRequest httpServletRequest;

    @Inject
    @Context
    HttpServletResponse httpServletResponse;

    @GET
    @Path("/fields")
    public Map<String, String> fields() {
        return describe(
                servletConfig,
                servletContext,
                httpServletRequest,
                httpServletResponse,
                "fields");
    }

    /**
     * These parameters carry no annotation; the test still expects the runtime to supply the
     * servlet objects for them.
     */
    @GET
    @Path("/parameters/unqualified")
    public Map<String, String> unqualifiedParameters(
            ServletConfig servletConfig,
            ServletContext servletContext,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) {
        return describe(
                servletConfig,
                servletContext,
                httpServletRequest,
                httpServletResponse,
                "unqualified");
    }

    @GET
    @Path("/parameters/qualified")
    public Map<String, String> qualifiedParameters(
            @Context ServletConfig servletConfig,
            @Context ServletContext servletContext,
            @Context HttpServletRequest httpServletRequest,
            @Context HttpServletResponse httpServletResponse) {
        return describe(
                servletConfig,
                servletContext,
                httpServletRequest,
                httpServletResponse,
                "qualified");
    }

    private static Map<String, String> describe(
            ServletConfig servletConfig,
            ServletContext servletContext,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse,
            String type) {
        // The header is written before the body is built, so it goes out with this response, and
        // it arrives only if httpServletResponse is the live response. The type equals the request
        // path's last segment, which is also what the client sends in test-header.
        httpServletResponse.setHeader(RESPONSE_HEADER, type);
        // Map.of throws on null, so a missing request header is turned into the string "null" by
        // String.valueOf.
        return Map.of(
                "servletName", servletConfig.getServletName(),
                "contextPath", servletContext.getContextPath(),
                "header", String.valueOf(httpServletRequest.getHeader("test-header")));
    }

}
