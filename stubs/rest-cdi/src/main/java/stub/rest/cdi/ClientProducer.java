/*
 * Stand-in: the default Client bean of the Jakarta REST CDI integration.
 */
package stub.rest.cdi;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.Produces;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

@Dependent
public class ClientProducer {

    /** The default Client, built from the default ClientBuilder bean where there is one. */
    @Produces
    @ApplicationScoped
    Client client(final Instance<ClientBuilder> builder) {
        return builder.isResolvable() ? builder.get().build() : ClientBuilder.newClient();
    }

    void close(@Disposes final Client client) {
        client.close();
    }
}
