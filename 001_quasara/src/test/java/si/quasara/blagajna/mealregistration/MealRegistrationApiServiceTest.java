/*
 * Starts the meal registration API in-process against a new database and checks its HTTP
 * authentication with real requests. startService builds the database and stores a host and a free
 * port on the "default" workstation. It adds the user "ana" and a PAYER relationship type, then
 * appends the API's user and password to the conf. Only after all that does it call main, so the
 * service starts with all of it in place. The shared url field holds the base path both tests use:
 * one logs in through /login and reuses the bearer token on /dailyOffers, the other posts consumer
 * XML under Basic authentication.
 */
package si.quasara.blagajna.mealregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.mealregistration.service.api.MealRegistrationApiService;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.proxy.ServiceTestProgram;

/**
 * The meal registration API as its main starts it: a user logs in for a bearer token and lists the daily
 * offers with it; wrong credentials and a token that was never given out are refused. Consumers are
 * imported with the user and password that the conf sets.
 */
public class MealRegistrationApiServiceTest {

    /**
     * Base URL of the started service, set at the end of startService; both tests build their
     * endpoints from it, so they rely on the class setup having run first.
     */
    private static String url;

    @BeforeClass
    public static void startService() throws Exception {
        File conf = ServiceTestProgram.createDatabase("meal");
        int port = ServiceTestProgram.freePort();
        // The workstation's host and port are committed before main runs; the url built below
        // assumes the service listens on exactly the host and port stored here.
        ServiceTestProgram.inTransaction(session -> {
            Workstation workstation = WorkstationDAO.getInstance(session).findByCode("default", false);
            workstation.setMealRegistrationApiServiceHostname("127.0.0.1");
            workstation.setMealRegistrationApiServicePort(port);
            ServiceTestProgram.addUser(session, "ana");
            PartyRelationshipType payer = new PartyRelationshipType("pays", "is paid by", "payer");
            payer.setType(PartyRelationshipTypeType.PAYER);
            payer.save(session);
        });
        // Appended after the transaction and before main, so the service starts with these
        // credentials; the second test expects hr:rotated to be accepted and the built-in pair
        // refused.
        Files.write(conf.toPath(), "MealRegistrationApiService.Username=hr\nMealRegistrationApiService.Password=rotated\n".getBytes(), StandardOpenOption.APPEND);
        MealRegistrationApiService.main(new String[] { "-conf", conf.getPath() });
        url = "http://127.0.0.1:" + port + "/api/v1/";
    }

    @AfterClass
    public static void stopService() throws Exception {
        ServiceTestProgram.stop();
    }

    @Test
    public void loggedInUserListsDailyOffersAndAnUnknownTokenIsRefused() throws Exception {
        // A wrong password is tried first; only the status prefix of the reply is compared.
        assertTrue(ServiceTestProgram.request("POST", url + "login", null, "{\"username\":\"ana\",\"password\":\"wrong\"}").startsWith("401 "));
        String login = ServiceTestProgram.request("POST", url + "login", null, "{\"username\":\"ana\",\"password\":\"secret\"}");
        assertTrue(login, login.startsWith("200 "));
        // Pulls the first "value" string out of the JSON reply with a regex; (?s) lets .* cross
        // line breaks, and if nothing matches the whole reply stays as the token, which the 200
        // check below would then fail on.
        String token = login.replaceAll("(?s).*\"value\"\\s*:\\s*\"([^\"]+)\".*", "$1");

        long now = System.currentTimeMillis();
        // A window of one day, 86400000 ms, starting now; with no offers stored the service
        // answers an empty JSON array.
        String offers = url + "dailyOffers?fromEpoch=" + now + "&toEpoch=" + (now + 86400000L);
        assertEquals("200 []", ServiceTestProgram.request("GET", offers, "Bearer " + token, null));
        // The same request with a token the login never issued must be refused with 401.
        assertTrue(ServiceTestProgram.request("GET", offers, "Bearer nottoken", null).startsWith("401 "));
    }

    @Test
    public void consumersAreImportedWithTheCredentialsOfTheConf() throws Exception {
        String consumers = "<Delavci><Delavec><MaticnaStevilka>1001</MaticnaStevilka><Ime>Ana</Ime><Priimek>Kos</Priimek>"
                + "<StevilkaKartice>C1</StevilkaKartice><Kredit>da</Kredit></Delavec></Delavci>";
        // Basic credentials are the Base64 of user:password; this built-in pair must be refused
        // because the conf sets hr and rotated instead.
        String builtIn = "Basic " + Base64.getEncoder().encodeToString("API_USERNAME:API_PASSWORD".getBytes());
        assertTrue(ServiceTestProgram.request("POST", url + "xml/consumers", builtIn, consumers).startsWith("401 "));
        String conf = "Basic " + Base64.getEncoder().encodeToString("hr:rotated".getBytes());
        assertTrue(ServiceTestProgram.request("POST", url + "xml/consumers", conf, consumers).startsWith("200 "));
    }
}
