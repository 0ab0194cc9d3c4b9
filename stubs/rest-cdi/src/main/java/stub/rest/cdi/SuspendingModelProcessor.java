/*
 * Stand-in: marks each resource method with an unannotated AsyncResponse parameter as suspended, as
 * Jersey does for one annotated @Suspended, so that the response waits for AsyncResponse.resume.
 */
package stub.rest.cdi;

import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.core.Configuration;

import java.util.concurrent.TimeUnit;

import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;

/**
 * Rebuilds the resource model, recursing into child resources, and leaves methods already declared
 * suspended with their own settings; any other method taking an entity AsyncResponse parameter
 * gets suspended with no timeout.
 */
public class SuspendingModelProcessor implements ModelProcessor {

    @Override
    public ResourceModel processResourceModel(final ResourceModel resourceModel, final Configuration configuration) {
        return suspend(resourceModel, false);
    }

    @Override
    public ResourceModel processSubResource(final ResourceModel subResourceModel, final Configuration configuration) {
        return suspend(subResourceModel, true);
    }

    private static ResourceModel suspend(final ResourceModel model, final boolean subResource) {
        return new ResourceModel.Builder(
                model.getResources().stream().map(SuspendingModelProcessor::suspend).toList(), subResource)
            .build();
    }

    private static Resource suspend(final Resource resource) {
        final Resource.Builder builder = Resource.builder(resource);
        for (final ResourceMethod method : resource.getResourceMethods()) {
            if (!method.isSuspendDeclared() && method.getInvocable().getParameters().stream()
                    .anyMatch(p -> p.getSource() == Parameter.Source.ENTITY && p.getRawType() == AsyncResponse.class)) {
                builder.updateMethod(method).suspended(AsyncResponse.NO_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        }
        for (final Resource child : resource.getChildResources()) {
            builder.replaceChildResource(child, suspend(child));
        }
        return builder.build();
    }
}
