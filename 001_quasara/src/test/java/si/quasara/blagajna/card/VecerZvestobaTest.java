package si.quasara.blagajna.card;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Collections;

import javax.xml.ws.Endpoint;

import org.junit.Test;

import si.quasara.blagajna.card.plugin.vecer.VecerBackgroundService;
import si.quasara.blagajna.card.plugin.vecer.service.Zvestoba;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.vecer.standin.ZvestobaStandIn;

/**
 * The Vecer loyalty plug-in: its card check reaches the service named by vecer.zvestoba.url, and
 * its background service's run finds the invoices not yet reported on a started program.
 */
public class VecerZvestobaTest {

    @Test
    public void cardCheckIsAnsweredByTheService() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/Zvestoba.asmx";
        Endpoint endpoint = Endpoint.publish(address, new ZvestobaStandIn(Collections.singleton("1001")));
        System.setProperty("vecer.zvestoba.url", address);
        try {
            assertEquals(1, new Zvestoba().getZvestobaSoap().preveriStKartice("1001").getSifra());
            assertEquals(8, new Zvestoba().getZvestobaSoap().preveriStKartice("1002").getSifra());
        } finally {
            System.clearProperty("vecer.zvestoba.url");
            endpoint.stop();
        }
    }

    @Test
    public void backgroundRunQueriesUnreportedInvoices() throws Exception {
        ProgramDatabase.start("t_vecer_" + System.currentTimeMillis());
        try {
            // What the service's timer runs: no invoice of a member is waiting, so nothing is sent.
            Constructor<VecerBackgroundService> constructor = VecerBackgroundService.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Method transfer = VecerBackgroundService.class.getDeclaredMethod("transferPendingInvoices");
            transfer.setAccessible(true);
            transfer.invoke(constructor.newInstance());
        } finally {
            ProgramDatabase.drop();
        }
    }
}
