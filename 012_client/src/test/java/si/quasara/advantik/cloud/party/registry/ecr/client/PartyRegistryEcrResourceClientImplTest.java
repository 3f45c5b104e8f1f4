/*
 * Checks that the party registry client calls the expected path and maps a nested party response.
 * The local server answers every request with one fixed JSON party. The test points
 * HostnameProvider.HOSTNAME_PROPERTY at the server before each test and clears it afterwards.
 */
package si.quasara.advantik.cloud.party.registry.ecr.client;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.advantik.cloud.party.registry.ecr.dto.v1.Party;

public class PartyRegistryEcrResourceClientImplTest {

  private HttpServer server;
  private String path;

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      path = exchange.getRequestURI().getPath();
      // Includes a nested bankAccounts array, so the test also covers mapping a list of
      // BankAccount objects.
      byte[] body = ("{\"taxNumber\":\"12345678\",\"shortName\":\"Shop\",\"vatLiable\":true,"
          + "\"bankAccounts\":[{\"bankName\":\"Bank\",\"accountNumber\":\"SI56 1234\"}]}").getBytes(StandardCharsets.UTF_8);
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
  public void getsPartyByTaxNumber() {
    // PRODUCTION is passed, but the system property set above decides the host this test reaches.
    Party party = new PartyRegistryEcrResourceClientImpl(Environment.PRODUCTION).getApi().getByTaxNumber("12345678");
    assertEquals("/rest/json/party/12345678", path);
    assertEquals("Shop", party.getShortName());
    assertEquals(true, party.isVatLiable());
    assertEquals("SI56 1234", party.getBankAccounts().get(0).getAccountNumber());
  }
}
