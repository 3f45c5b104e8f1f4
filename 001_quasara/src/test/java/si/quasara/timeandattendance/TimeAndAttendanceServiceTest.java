/*
 * Creates a test database and starts the service once for the class, then posts XML to it over
 * loopback HTTP. startService writes its settings in a transaction before main runs: it enables
 * the work-log setting, points the default workstation's URL at a free port and adds user "ana".
 * The /taa base URL uses the same port. post returns the status code, a space and the body, so
 * tests parse the first three characters. The pairing test chains its calls: the code yields an
 * API key, and that key authorizes the events.
 */
package si.quasara.timeandattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.proxy.ServiceTestProgram;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.timeandattendance.pairing.PairingManager;
import si.quasara.timeandattendance.service.TimeAndAttendanceService;

/**
 * The time-and-attendance service as its main publishes it: a phone pairs with the code that the program
 * showed the user, and with the API key it gets back it clocks the user in; a request without a key is
 * refused.
 */
public class TimeAndAttendanceServiceTest {

    private static String url;
    private static long userId;

    @BeforeClass
    public static void startService() throws Exception {
        File conf = ServiceTestProgram.createDatabase("taa");
        ServiceTestProgram.start(conf);
        // The same port goes into the workstation's URL and into the tests' base URL, so the
        // transaction below has to finish before main is called.
        int port = ServiceTestProgram.freePort();
        ServiceTestProgram.inTransaction(session -> {
            OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
            settings.setUseWorkLogZEPDSVA(true);
            Workstation workstation = WorkstationDAO.getInstance(session).findByCode("default", false);
            workstation.setAndroidServiceUrl("http://127.0.0.1:" + port + "/android");
            userId = ServiceTestProgram.addUser(session, "ana").getId();
        });
        TimeAndAttendanceService.main(new String[] { "-conf", conf.getPath() });
        url = "http://127.0.0.1:" + port + "/taa";
    }

    @AfterClass
    public static void stopService() throws Exception {
        ServiceTestProgram.stop();
    }

    @Test
    public void pairedPhoneClocksTheUserIn() throws Exception {
        String code = PairingManager.getInstance().initToken(userId, null);
        String paired = post("/pair", null, "<pairing><code>" + code + "</code></pairing>");
        assertTrue(paired, paired.startsWith("200 ") && paired.contains("ana"));
        // (?s) lets "." span line breaks, and the whole body is replaced by the apiKey element's
        // text. If there is no such element, replaceAll returns the body unchanged.
        String apiKey = paired.replaceAll("(?s).*<apiKey>([^<]+)</apiKey>.*", "$1");

        // Without the key header the same request gets 403.
        assertEquals(403, Integer.parseInt(post("/event", null, "<eventRequest><type>CLOCK_IN</type></eventRequest>").substring(0, 3)));
        String event = post("/event", apiKey, "<eventRequest><type>CLOCK_IN</type></eventRequest>");
        assertTrue(event, event.startsWith("200 ") && event.contains("CLOCK_IN"));
        String last = post("/event/last", apiKey, "<empty/>");
        assertTrue(last, last.contains("CLOCK_IN"));
    }

    @Test
    public void bareEndpointIsRefusedAsAnUnknownPath() throws Exception {
        // An empty path posts to the bare /taa URL.
        assertEquals(403, Integer.parseInt(post("", null, "<empty/>").substring(0, 3)));
    }

    private static String post(String path, String apiKey, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("client-version", "v1");
        connection.setRequestProperty("Content-Type", "text/xml");
        if (apiKey != null) {
            connection.setRequestProperty("advantik-api-key", apiKey);
        }
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int status = connection.getResponseCode();
        // HttpURLConnection's getInputStream throws for statuses of 400 and above, so those bodies
        // come from getErrorStream. That stream can be null, which gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + (in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
    }
}
