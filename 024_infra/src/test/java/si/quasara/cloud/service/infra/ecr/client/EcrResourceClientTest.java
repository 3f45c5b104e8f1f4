/*
 * Runs the JAX-RS proxy built by EcrResourceClient against a local JDK HttpServer that records the
 * method, path and workstation-uuid header of each request and answers with canned JSON. A fresh
 * server starts before each test and stops after it, and api() overrides createJavaxApi so that
 * the proxy targets that server. Each test then checks both what the proxy sent and how the answer
 * was mapped into event objects.
 */
package si.quasara.cloud.service.infra.ecr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import si.quasara.cloud.service.infra.Environment;
import si.quasara.cloud.service.infra.ecr.client.resource.JavaxEcrResource;
import si.quasara.cloud.service.infra.ecr.v1.EcrAction;
import si.quasara.cloud.service.infra.ecr.v1.EcrActionPriority;
import si.quasara.cloud.service.infra.ecr.v1.IncidentEvent;
import si.quasara.cloud.service.infra.ecr.v1.IncidentScope;
import si.quasara.cloud.service.infra.ecr.v1.IncidentStatus;
import si.quasara.cloud.service.infra.ecr.v1.ManagementEvent;

public class EcrResourceClientTest {

    // read in the super constructor, so it cannot be an instance field
    private static String baseUrl;

    private HttpServer server;
    /**
     * Overwritten on every request, so they hold only the last one; each test makes a single
     * request before asserting.
     */
    private String receivedWorkstation;
    private String lastPath;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so runs never clash; the real port is read back
        // once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastPath = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            receivedWorkstation = exchange.getRequestHeaders().getFirst("workstation-uuid");
            // Paths ending in /incident get one incident and all others get one management event,
            // so a wrong path shows first in the lastPath assertion.
            String json = lastPath.endsWith("/incident")
                    ? "[{\"id\":\"i1\",\"name\":\"Down\",\"createdAt\":0,\"scope\":\"SLORDER\",\"severity\":\"MAJOR\",\"status\":\"OPEN\"}]"
                    : "[{\"id\":\"m1\",\"name\":\"Upgrade\",\"ecrType\":\"ADVANTIK\",\"action\":\"UPGRADE\","
                      + "\"constraints\":{\"includedVersions\":[\"1.2\"]}}]";
            byte[] answer = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, which is what the response body will hold.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JavaxEcrResource api() {
        return new EcrResourceClient(Environment.STAGING) {
            @Override
            protected JavaxEcrResource createJavaxApi(ResteasyClient client, Environment environment) {
                return client.target(baseUrl).proxy(JavaxEcrResource.class);
            }
        }.getJavaxApi();
    }

    @Test
    public void incidentEventsAreReadForTheWorkstation() {
        List<IncidentEvent> events = api().getIncidentEvents("ws-1");

        assertEquals("GET /rest/ecr/v1/infraevent/incident", lastPath);
        assertEquals("ws-1", receivedWorkstation);
        assertEquals(IncidentScope.SLORDER, events.get(0).getScope());
        assertEquals(IncidentStatus.OPEN, events.get(0).getStatus());
    }

    @Test
    public void managementEventKeepsDefaultsAndConstraints() {
        ManagementEvent event = api().getManagementEvents("ws-1").get(0);

        assertEquals(EcrAction.UPGRADE, event.getAction());
        // The JSON has no priority, so LOW comes from ManagementEvent's own default.
        assertEquals(EcrActionPriority.LOW, event.getPriority());
        // Only includedVersions is sent, so the tax-number set keeps its empty default from
        // EcrConstraints.
        assertTrue(event.getConstraints().getIncludedLegalEntityTaxNumbers().isEmpty());
        assertTrue(event.getConstraints().getIncludedVersions().contains("1.2"));
    }
}
