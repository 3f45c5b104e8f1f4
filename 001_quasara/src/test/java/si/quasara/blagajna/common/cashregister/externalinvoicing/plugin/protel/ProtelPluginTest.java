/*
 * Answers a ProtelPlugin room look-up from a loopback ServerSocket on a background thread. The
 * thread reads the request's header lines and its Content-Length body, records all of it, and
 * replies with one reservation. The reply echoes the request's Transaction header. The test then
 * checks the request line, the body and the fields parsed into the ProtelReservation, including an
 * XML entity in the last name.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The room look-up that the POS makes before a charge goes to the hotel system: the plug-in's own
 * request goes to the PMS address of the organization unit settings, where a socket on this
 * machine answers as the hotel system does.
 */
public class ProtelPluginTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_integrations_protel_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void guestsOfARoomAreReadFromTheHotelSystemsReply() throws Exception {
        try (ServerSocket hotel = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after ten seconds. The resulting exception is appended to the
            // request text, so the assertions show it.
            hotel.setSoTimeout(10000);
            // The settings are set on the cached instance only, without a save.
            OrganizationUnitSettings.getInstance().setPmsServiceIp("127.0.0.1");
            OrganizationUnitSettings.getInstance().setPmsServicePort(hotel.getLocalPort());
            final StringBuilder request = new StringBuilder();
            Thread server = new Thread(() -> {
                try (Socket connection = hotel.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
                    String transaction = null;
                    int length = 0;
                    String line;
                    // Header lines are read until the blank line that ends them. "Transaction: "
                    // is 13 characters and "content-length: " is 16, which gives the substring
                    // offsets. The length header is matched case-insensitively.
                    while (!(line = in.readLine()).isEmpty()) {
                        request.append(line).append('\n');
                        if (line.startsWith("Transaction: ")) {
                            transaction = line.substring(13);
                        } else if (line.toLowerCase().startsWith("content-length: ")) {
                            length = Integer.parseInt(line.substring(16));
                        }
                    }
                    // A single read may return fewer characters than asked for, so the body is
                    // read in a loop until exactly length characters have arrived.
                    char[] body = new char[length];
                    for (int read = 0; read < length; ) {
                        read += in.read(body, read, length - read);
                    }
                    request.append(body);
                    // The reply carries an escaped ampersand and a departure written as year,
                    // month, day, hour and minute with no separators.
                    String reply = "<Body><Reservation><ResNo>4711</ResNo><Room>104</Room>"
                            + "<FirstName>Ana</FirstName><LastName>Novak &amp; Co</LastName>"
                            + "<Departure>202406011230</Departure></Reservation></Body>";
                    OutputStream out = connection.getOutputStream();
                    // Content-Length uses reply.length(). Because the reply is all ASCII, its
                    // character count equals its ISO-8859-1 byte count.
                    out.write(("HTTP/1.1 200 OK\r\nTransaction: " + transaction + "\r\nSuccess: 0\r\nContent-Length: "
                            + reply.length() + "\r\n\r\n" + reply).getBytes("ISO-8859-1"));
                    out.flush();
                } catch (Exception e) {
                    request.append(e);
                }
            });
            server.start();

            // The look-up runs on the test thread while the server thread answers.
            List<Guest> guests = new ProtelPlugin().listGuests("104");
            // join waits at most ten seconds, so a stuck server thread does not block the test
            // forever.
            server.join(10000);

            // The recorded header lines are joined with '\n', so the request line comes first.
            assertTrue(request.toString(), request.toString().startsWith("POST FindReservation HTTP/1.1\n"));
            assertTrue(request.toString(), request.toString().endsWith("<Body><Room>104</Room></Body>"));
            assertEquals(1, guests.size());
            ProtelReservation guest = (ProtelReservation) guests.get(0);
            assertEquals(Integer.valueOf(4711), guest.getResNo());
            assertEquals("104", guest.getRoom());
            // The full name is the first name, a space and the last name, with &amp; decoded to &.
            assertEquals("Ana Novak & Co", guest.getFullName());
            // The departure 202406011230 must parse to 2024-06-01 12:30.
            assertEquals("2024-06-01 12:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(guest.getDeparture()));
        }
    }
}
