/*
 * Starts a test database and the desktop program, publishes AndroidServiceImpl with a JAX-WS
 * Endpoint, and calls it over plain HTTP. Setup order matters: the default workstation gets its
 * URL and an ANDROID handheld with device id device-1 is saved before start. That way the started
 * program reads both. The single test sends three posts in a fixed order on one endpoint. The
 * first two share request id r1, so their sequence is part of what is checked.
 */
package si.quasara.android;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.proxy.ServiceTestProgram;

/**
 * The Android POS service as the desktop program's startServices publishes it at the workstation's
 * androidServiceUrl: a registered handheld reads the payment methods; a request id already processed
 * and a device that is not registered are refused.
 */
public class AndroidServiceImplTest {

    private static Endpoint endpoint;
    private static String url;

    @BeforeClass
    public static void publishService() throws Exception {
        File conf = ServiceTestProgram.createDatabase("android");
        // The port comes from freePort. The URL is fixed before the transaction so that it can be
        // stored on the default workstation.
        url = "http://127.0.0.1:" + ServiceTestProgram.freePort() + "/android";
        ServiceTestProgram.inTransaction(session -> {
            Workstation workstation = WorkstationDAO.getInstance(session).findByCode("default", false);
            workstation.setAndroidServiceUrl(url);
            // A handheld workstation in the default workstation's organization unit. Its mobile
            // device id is the path segment the requests use.
            Workstation handheld = new Workstation("android1", "Handheld 1", "", true, true, IButtonRemovalAction.LOGOUT, true, null, null,
                    workstation.getOrganizationUnit());
            handheld.setWorkstationType(WorkstationType.ANDROID);
            handheld.setMobileDeviceId("device-1");
            handheld.save(session);
        });
        ServiceTestProgram.start(conf);
        // Publishing uses the URL the started program read back, not the url field. If the stored
        // URL were lost, the endpoint would not sit where the requests go.
        Workstation workstation = Workstation.currentWorkstation();
        endpoint = Endpoint.publish(workstation.getAndroidServiceUrl(), new AndroidServiceImpl(workstation.isAndroidServiceDebug()));
    }

    @AfterClass
    public static void stopService() throws Exception {
        endpoint.stop();
        ServiceTestProgram.stop();
    }

    @Test
    public void registeredDeviceReadsPaymentMethodsOnceAndAnUnknownDeviceIsRefused() throws Exception {
        String methods = ServiceTestProgram.request("POST", url + "/device-1/writePaymentMethods?requestId=r1", null, "<csv/>");
        // A successful answer starts with status 200, carries payment method names and has no
        // error attribute.
        assertTrue(methods, methods.startsWith("200 ") && methods.contains("Gotovina") && !methods.contains("error="));

        // Same device and same request id as the first call, so this check relies on the first
        // call having recorded r1.
        String repeated = ServiceTestProgram.request("POST", url + "/device-1/writePaymentMethods?requestId=r1", null, "<csv/>");
        assertTrue(repeated, repeated.contains("errorType=\"INVALID_REQUEST_ID\"") && !repeated.contains("Gotovina"));

        // device-2 is saved as no workstation's mobile device id, so a refusal is expected even
        // with the new request id r2.
        String unknown = ServiceTestProgram.request("POST", url + "/device-2/writePaymentMethods?requestId=r2", null, "<csv/>");
        assertTrue(unknown, unknown.contains("errorType=\"INVALID_DEVICE_ID\"") && !unknown.contains("Gotovina"));
    }
}
