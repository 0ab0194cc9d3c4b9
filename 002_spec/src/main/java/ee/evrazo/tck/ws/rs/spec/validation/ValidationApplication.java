/*
 * Activates Jakarta REST at the context root with default class discovery.
 */
package ee.evrazo.tck.ws.rs.spec.validation;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

@ApplicationPath("/")
public class ValidationApplication extends Application {
}
