/*
 * Bean-parameter holder whose single query value, bean, is injected and limited to three
 * characters.
 */
package ee.evrazo.tck.ws.rs.spec.validation;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.QueryParam;

@Dependent
public class SearchParams {

    @Inject
    @QueryParam("bean")
    @Size(max = 3)
    String bean;
}
