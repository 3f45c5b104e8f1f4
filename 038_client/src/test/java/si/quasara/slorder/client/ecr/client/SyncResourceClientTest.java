package si.quasara.slorder.client.ecr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.slorder.client.Environment;
import si.quasara.slorder.ecr.v1.Category;
import si.quasara.slorder.ecr.v1.InitializationResponse;
import si.quasara.slorder.ecr.v1.PosInitPacket;

public class SyncResourceClientTest {

    private HttpServer server;
    private String request;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = "{\"slorderVenueId\":\"sv1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(HostnameProvider.HOSTNAME_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(HostnameProvider.HOSTNAME_PROPERTY);
    }

    @Test
    public void initializesVenueWithPacket() {
        PosInitPacket packet = new PosInitPacket();
        Category category = new Category();
        category.setPosId("42");
        packet.getCategories().add(category);
        InitializationResponse response = new SyncResourceClient(Environment.STAGING).getJavaxApi().initialize("cv1", packet);
        String auth = "Basic " + Base64.getEncoder().encodeToString(("ecr:" + PassProvider.getPass(Environment.STAGING)).getBytes(StandardCharsets.UTF_8));
        assertTrue(request, request.startsWith("POST /rest/ecr/v1/sync/initialize/cv1 " + auth + " {"));
        assertTrue(request, request.contains("\"categories\":[{") && request.contains("\"posId\":\"42\""));
        assertEquals("sv1", response.getSlorderVenueId());
    }

    @Test
    public void setsPosIdOfOrder() {
        new EcrOrderResourceClient(Environment.STAGING).getJavaxApi().setPosId("o1", "1001");
        assertTrue(request, request.startsWith("PUT /rest/ecr/v1/order/o1/posId?posId=1001 "));
    }
}
