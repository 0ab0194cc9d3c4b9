/*
 * Adds a second servlet at /other that writes its own name. The deployment therefore holds a
 * servlet besides the REST one, and the test requires the injected ServletConfig to belong to the
 * REST application, not to this servlet.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.servlet;

import jakarta.enterprise.context.Dependent;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

@Dependent
@WebServlet(
        name = OtherServlet.NAME,
        urlPatterns = "/other")
public class OtherServlet extends HttpServlet {

    public static final String NAME = "other-servlet";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().write(NAME);
    }

}
