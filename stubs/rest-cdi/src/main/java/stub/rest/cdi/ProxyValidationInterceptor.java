/*
 * Stand-in: has Jersey validate the bean instance behind the client proxy of a normal-scoped
 * resource, whose own fields hold nothing.
 */
package stub.rest.cdi;

import org.glassfish.jersey.server.spi.ValidationInterceptor;
import org.glassfish.jersey.server.spi.ValidationInterceptorContext;
import org.jboss.weld.proxy.WeldClientProxy;

public class ProxyValidationInterceptor implements ValidationInterceptor {

    @Override
    public void onValidate(final ValidationInterceptorContext context) {
        if (context.getResource() instanceof WeldClientProxy proxy) {
            context.setResource(proxy.getMetadata().getContextualInstance());
        }
        context.proceed();
    }
}
