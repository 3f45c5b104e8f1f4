/*
 * Serves a fixed list of four reservations from a local HttpServer and points the organization
 * unit settings at it. It then checks which reservation ids the reservation system returns for one
 * room. The server is started and the host set before each test, and the server is stopped after
 * it. The list is built so that the result tests room matching, dropping a reservation without
 * units, and ordering by arrival date.
 */
package si.quasara.blagajna.externalservices.bentral;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

/**
 * The reservation system against a Bentral API served on this machine, at the host the
 * organization unit settings name.
 */
public class BentralReservationSystemTest {

    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/reservations/current", exchange -> {
            // Two entries name the same room but are written differently. The one listed first
            // arrives later, so the expected order is not the order of the list. One entry has no
            // units at all.
            byte[] body = ("[{\"id\":\"late\",\"arrivalDate\":\"2026-03-05\",\"units\":[{\"unitName\":\"Room 101\"}]},"
                    + "{\"id\":\"other\",\"arrivalDate\":\"2026-03-01\",\"units\":[{\"unitName\":\"Room 102\"}]},"
                    + "{\"id\":\"unassigned\",\"arrivalDate\":\"2026-03-01\"},"
                    + "{\"id\":\"early\",\"arrivalDate\":\"2026-03-02\",\"units\":[{\"unitName\":\"room 101 \"}]}]")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is known in advance, so it is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        OrganizationUnitSettings.getInstance().setBentralApiHostname("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void currentReservationsOfAUnitComeInArrivalOrder() {
        // ROOM 101 picks up both room entries only if names compare without case and without
        // trailing blanks. The later arrival comes last.
        assertEquals(Arrays.asList("early", "late"), BentralReservationSystem.getInstance().getCurrentReservations("ROOM 101"));
    }
}
