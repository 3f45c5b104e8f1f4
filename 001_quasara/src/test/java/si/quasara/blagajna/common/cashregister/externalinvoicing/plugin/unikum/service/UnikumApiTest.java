/*
 * Runs UnikumApi against a JDK HttpServer on loopback, each test with its own database. The first
 * server records the request body and answers HTTP 500; the test swallows the resulting
 * UserException and checks that the body named the room. The second server answers with one guest
 * whose name holds an XML entity, and the test expects the name to come back decoded and whole.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.UserException;

/**
 * Unikum's requests go to the organization unit's PMS service host and port, the settings that the
 * start moves the conf's Unikum.URL into.
 */
public class UnikumApiTest {

    @Test
    public void guestListIsAskedOfTheOrganizationUnitsPmsService() throws Exception {
        // The handler completes this future with the request body, so the test can read what
        // UnikumApi sent.
        CompletableFuture<String> request = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 500 status with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // The server is started before the database, and the finally block stops it before the
        // database is dropped.
        ProgramDatabase.start("t_unikum_" + System.currentTimeMillis());
        try {
            ProgramDatabase.onEventThread(() -> {
                OrganizationUnitSettings.getInstance().setPmsServiceIp("127.0.0.1");
                OrganizationUnitSettings.getInstance().setPmsServicePort(server.getAddress().getPort());
                // The client is run on the event thread after the PMS host and port are set on the
                // cached settings.
                try {
                    new UnikumApi().getGuests("B7");
                } catch (UserException e) {
                    // the stand-in server answers HTTP 500
                }
            });
            // isDone is checked first, so the assertion fails rather than blocks if the request
            // never arrived.
            assertTrue(request.isDone() && request.get().contains("B7"));
        } finally {
            server.stop(0);
            ProgramDatabase.drop();
        }
    }

    @Test
    public void aGuestNameWithAnEntityIsReadWhole() throws Exception {
        // The answer is built as bytes first, so the Content-Length below matches the byte count
        // exactly.
        byte[] answer = ("<Envelope><Body><Status>OK</Status><NS2:TGuestShort><RegistrationCode>41</RegistrationCode>"
                + "<RoomNr>12</RoomNr><GuestName>Novak &amp; Kos</GuestName></NS2:TGuestShort></Body></Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The response length is the byte count of the answer.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        ProgramDatabase.start("t_unikum_" + System.currentTimeMillis());
        try {
            List<Guest> guests = new ArrayList<Guest>();
            ProgramDatabase.onEventThread(() -> {
                OrganizationUnitSettings.getInstance().setPmsServiceIp("127.0.0.1");
                OrganizationUnitSettings.getInstance().setPmsServicePort(server.getAddress().getPort());
                guests.addAll(new UnikumApi().getGuests("B7").getGuests());
            });
            // "Novak &amp; Kos" must come back as the single name "Novak & Kos".
            assertEquals("Novak & Kos", guests.get(0).getGuestName());
        } finally {
            server.stop(0);
            ProgramDatabase.drop();
        }
    }
}
