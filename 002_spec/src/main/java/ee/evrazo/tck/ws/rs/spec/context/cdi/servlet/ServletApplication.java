/*
 * Application under /rest whose class name the test expects as servlet name.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.servlet;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

@ApplicationPath("/rest")
public class ServletApplication extends Application {
}
