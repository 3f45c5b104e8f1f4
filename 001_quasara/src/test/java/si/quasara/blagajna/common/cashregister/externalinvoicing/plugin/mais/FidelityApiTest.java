/*
 * Tests two Fidelity paths, each against its own fresh database. The first points the PMS address
 * at a local ServerSocket and makes two guest look-ups. A background task accepts two connections,
 * reads each request up to the end marker, and answers with the request's transaction counter. The
 * answer lists guest 4711 only when the request names 4711. The second test expects a new database
 * to hold no pending sales intervals.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.service.FidelityBackgroundMirroringService;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Fidelity's requests go to the organization unit's PMS service address, the setting that the
 * start moves the conf's Fidelity.Ip and Fidelity.Port into.
 */
public class FidelityApiTest {

    @Test
    public void guestLookupGoesToTheOrganizationUnitsPmsService() throws Exception {
        ProgramDatabase.start("t_fidelity_" + System.currentTimeMillis());
        // Port 0 lets the system choose a free port, which is read back when the settings are
        // written.
        try (ServerSocket server = new ServerSocket(0)) {
            // the hotel lists guest 4711 as checked in, and no guest for any other identifier
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                StringBuilder packets = new StringBuilder();
                // Two connections are accepted, one for each isGuestPresent call below.
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                        StringBuilder packet = new StringBuilder();
                        // Characters are read one at a time until the buffer ends with the
                        // end-control marker.
                        while (!packet.toString().endsWith(RequestsExecutor.PACKAGE_END_CONTROL)) {
                            packet.append((char) in.read());
                        }
                        packets.append(packet);
                        // The (?s) flag lets .* span line breaks. For example,
                        // "...<transaction_counter>17</transaction_counter>..." yields "17". If
                        // the tag is absent, replaceAll returns the whole packet unchanged.
                        String counter = packet.toString().replaceAll("(?s).*<transaction_counter>(\\d+)<.*", "$1");
                        String guest = packet.indexOf("<identifier>4711<") >= 0 ? "<guest><identifier>4711</identifier></guest>" : "";
                        socket.getOutputStream().write((RequestsExecutor.PACKAGE_START_CONTROL + "<transaction><command>guestlist</command><transaction_counter>"
                                + counter + "</transaction_counter>" + guest + "</transaction>" + RequestsExecutor.PACKAGE_END_CONTROL).getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        // Any failure ends the task and returns the exception text, which then
                        // appears as the message of the final assertion.
                        return e.toString();
                    }
                }
                return packets.toString();
            });
            ProgramDatabase.onEventThread(() -> {
                Session session = HibernateUtils.createSession();
                Transaction tx = session.beginTransaction();
                OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
                settings.setPmsServiceIp("127.0.0.1");
                // The port is the one the ServerSocket actually bound.
                settings.setPmsServicePort(server.getLocalPort());
                settings.save(session);
                tx.commit();
                session.close();
                // The cached settings are reloaded after the commit, so FidelityApi reads the new
                // address.
                Globals.getInstance().refreshOrganizationUnitSettings();

                assertTrue(new FidelityApi().isGuestPresent("4711"));
                assertFalse(new FidelityApi().isGuestPresent("4712"));
            });
            // request.get() blocks until both connections are served. It returns the concatenated
            // requests, which must mention 4711.
            assertTrue(request.get(), request.get().contains("4711"));
        } finally {
            ProgramDatabase.drop();
        }
    }

    @Test
    public void revenueTransferFindsTheSalesIntervalsNotYetSent() throws Exception {
        // The transferred flag is kept in zzBool1; a new database has no finished interval.
        ProgramDatabase.start("t_fidelity_" + System.currentTimeMillis());
        try {
            ProgramDatabase.onEventThread(() -> {
                Session session = HibernateUtils.createSession();
                // The count is returned as a long, hence the 0L.
                assertEquals(0L, FidelityBackgroundMirroringService.getPendingSalesIntervalsCount(session));
                session.close();
            });
        } finally {
            ProgramDatabase.drop();
        }
    }
}
