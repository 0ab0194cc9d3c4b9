/*
 * Produces the dependent ClientBuilder bean. Each builder it creates carries the name property
 * "produced", the injected ConfigurationFilter and a NameResolver named "produced". It also counts
 * how many times the producer method has run, so tests can check how often the builder was
 * obtained.
 */
package ee.evrazo.tck.ws.rs.spec.context.cdi.client;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;
import jakarta.ws.rs.client.ClientBuilder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Produces a configured {@link ClientBuilder}.
 */
@ApplicationScoped
public class ClientBuilderProducer {
    /**
     * Because the producer is application scoped, this one counter is shared by every invocation
     * of clientBuilder(), and count() reads it.
     */
    private final AtomicInteger count = new AtomicInteger();

    @Produces
    @Dependent
    public ClientBuilder clientBuilder(ConfigurationFilter configurationFilter) {
        count.incrementAndGet();
        return ClientBuilder.newBuilder()
                            .property(ConfigurationFilter.CLIENT_NAME, "produced")
                            .register(configurationFilter)
                            .register(new NameResolver("produced"));
    }

    public int count() {
        return count.get();
    }
}
