/*
 * Talks to a payment terminal over the local network through AdyenLocalApiImpl. Each action builds
 * a LocalApiConfig from the test environment, the certificate parsed from the embedded PEM text
 * and the terminal IP. It pairs that config with a SecurityKey and creates a fresh client.
 * simplePrint sends a Document whose prepareDocument callback fills the printer buffer with a
 * receipt layout. diagnosis asks the terminal for its state and prints either the error details or
 * the store, battery, global status and websocket values. main repeats diagnosis once per second
 * without end.
 */
package si.quasara.adyen.terminal.example;

import com.adyen.enums.Environment;
import com.adyen.model.terminal.security.SecurityKey;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.AdyenLocalApiImpl;
import si.quasara.adyen.terminal.LocalApiConfig;
import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.print.Document;
import si.quasara.adyen.terminal.print.Printer;
import si.quasara.adyen.terminal.transaction.Diagnosis;
import si.quasara.adyen.terminal.transaction.TerminalApiConnectionTest;

public class LocalApiExample {
    //TODO set your values below
    public static final String TERMINAL_IP = "192.168.1.17";
    /**
     * TERMINAL_ID and CASH_REGISTER_ID are handed to every client together with the config and the
     * security key.
     */
    public static final String TERMINAL_ID = "S1F2-000158213600432";
    public static final String CASH_REGISTER_ID = "CR1";
    public static final String SECURITY_KEY_IDENTIFIER = "MgPOS";
    public static final String SECURITY_KEY_PASSPHRASE = "YOUR_PASSPHRASE";
    /**
     * The key version and crypto version are copied into the SecurityKey alongside the identifier
     * and passphrase.
     */
    public static final int SECURITY_KEY_VERSION = 1;
    public static final int SECURITY_KEY_CRYPTO_VERSION = 1;

    /**
     * PEM text of an X.509 certificate, parsed by getTerminalCertificate on every call and placed
     * in each LocalApiConfig.
     */
    private final String CERT = "-----BEGIN CERTIFICATE-----\n" +
            "MIIGMDCCBBigAwIBAgIJAO5R1c+xM70ZMA0GCSqGSIb3DQEBCwUAMIGkMQswCQYD\n" +
            "VQQGEwJOTDELMAkGA1UECAwCTkgxEjAQBgNVBAcMCUFtc3RlcmRhbTETMBEGA1UE\n" +
            "CgwKQWR5ZW4gQi5WLjERMA8GA1UECwwIQWR5ZW4gQ0ExJzAlBgNVBAMMHkFkeWVu\n" +
            "IFRlc3QgVGVybWluYWwgRmxlZXQgUm9vdDEjMCEGCSqGSIb3DQEJARYUcG9zc3Vw\n" +
            "cG9ydEBhZHllbi5jb20wHhcNMTgwNDIwMTEwOTA4WhcNNDgwNDEyMTEwOTA4WjCB\n" +
            "pDELMAkGA1UEBhMCTkwxCzAJBgNVBAgMAk5IMRIwEAYDVQQHDAlBbXN0ZXJkYW0x\n" +
            "EzARBgNVBAoMCkFkeWVuIEIuVi4xETAPBgNVBAsMCEFkeWVuIENBMScwJQYDVQQD\n" +
            "DB5BZHllbiBUZXN0IFRlcm1pbmFsIEZsZWV0IFJvb3QxIzAhBgkqhkiG9w0BCQEW\n" +
            "FHBvc3N1cHBvcnRAYWR5ZW4uY29tMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIIC\n" +
            "CgKCAgEAzTmJiMsCwgzEAaG3mdry7UCn0p6sPL9dfuPv+qGTfV+VL9iwmryGjk7n\n" +
            "00caJJFf+OTT8wODDvEE8NejqzY9iczmLPkfcTau2WZd7M5oL+FPy+766M5z2Qy0\n" +
            "rgnxcgRoS/qrebVTlEO29sSIG4zOrVX+lqJnoAO+TR4gxFK+W6R9kTm45VOodFHy\n" +
            "sDDY47DN2ZQzIJKbrZ5OE6nm2WS5wcQcw4g1019D3n67EZ7QIwnoK69eWWYo6hOT\n" +
            "E4L9O0reyEHPUJ1uUBD/qNmctjyitNefixdBsNfScY6+7QHHTp/kJXabrY5pVuZl\n" +
            "2sDkWjeNZ9Wgo0Md8zfgxbMT+W+KrRuaar48rO18hJf6joKdIUu8DhxNZJCskpco\n" +
            "kNZmA7dLrm81mICA7EQ/ifJdLMEXcTCmrwUrFQZPnVdUpjAakzLNWzQdsmxNBdJp\n" +
            "uTgSqDgMTodG58r2eT4OoqlKwtqbSiEWjpQNnZ7g3JYHjaY1kTGIgX2sMD6HPWS4\n" +
            "Kv3TYFB1bsOX1CeQZfsIkNKYlhix3JkzjjOOJK8Vf1S7T0iYMDKPjgrAWy3aDCLC\n" +
            "lHFyejrw2eZDzHCjNZ6kCgEBtqlG4Xxry99Qt8FQWFE4Fp4XPIzKmz9CAm0IQKLH\n" +
            "o2+RbyZO1fd+8SLqA/R4owZ0iTELmlu8XFQ3nhQf5PemOOsktdkCAwEAAaNjMGEw\n" +
            "HQYDVR0OBBYEFKaVqmrptZprIk2h8HKF6Dfi3tsMMB8GA1UdIwQYMBaAFKaVqmrp\n" +
            "tZprIk2h8HKF6Dfi3tsMMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgGG\n" +
            "MA0GCSqGSIb3DQEBCwUAA4ICAQBMuaJQvsz5vKXP/mee4Eu0QXKglLIzVD3aTyeB\n" +
            "JDpxajk0Nbl4GhXCn/2LvkbFbeNUiNmBm940FYmr7m0MrKVZXheG90RrJLVVABec\n" +
            "/nc55XeNT+2X1/RZkJfSeldFuZ1Foew+VHCmIcsrCscxnl07Yts1wriRrEu5tAby\n" +
            "7WPMjw/moro+eOlefsyjGqWq2r6OQY8h5IB54sI6i4fUMsXIkPC78lCXDLpGSl49\n" +
            "RL/2I7h3uUPBwiyyB43+HJhytNmp9m/6gyNuGwIIOWlHJsTlch1OkpjyPGMF7l2w\n" +
            "qNSPwD4p8unjBnakAHmkJc4ywc7n7MpAu2lDvo3W1OSu0dzfZcjQQPhrdncC4ys9\n" +
            "EzFvUN6UwiKDefBQhnRX/3skL3iSsrENirFLFy+Fk7Qs5ZUpvDZQXtRaFs3aNB1e\n" +
            "2bDCfB+Xr64BoeQNmmzZ5eW4NAgPeeaVHt5JU837E+W3X13YwJOrdJ0fc2ZSAiCD\n" +
            "ci7Vb7CAUb5jyVHv6zmKy7kP6jAAWZWv6ujxeik6Qukcp1tLnZoF9QZ2JMcsDFLh\n" +
            "30wvyz3aCEsdgHguGu5OKLj7TMCqCfBWxxkwBs8DWD6SKAgsHqwie257S3XcMc4n\n" +
            "0JFAn129/n6Lr8Jek72qDOp/zAt1eXtut75wZroRr9jr7bw6tkNQliJ+kvjEJGhJ\n" +
            "Ujs0rA==\n" +
            "-----END CERTIFICATE-----";

    /**
     * Builds its own config, key and client, so it shares no state with diagnosis.
     */
    public void simplePrint() {
        LocalApiConfig localApiConfig = new LocalApiConfig(Environment.TEST, "", getTerminalCertificate(), TERMINAL_IP);

        SecurityKey securityKey = new SecurityKey();
        securityKey.setKeyVersion(SECURITY_KEY_VERSION);
        securityKey.setAdyenCryptoVersion(SECURITY_KEY_CRYPTO_VERSION);
        securityKey.setKeyIdentifier(SECURITY_KEY_IDENTIFIER);   // must match the value from the terminal
        securityKey.setPassphrase(SECURITY_KEY_PASSPHRASE);      // must match the value from the terminal

        // The last argument is passed as given to the client together with the register and
        // terminal identifiers.
        AdyenLocalApiImpl localApiClient = new AdyenLocalApiImpl(localApiConfig, securityKey, CASH_REGISTER_ID, TERMINAL_ID, "Test");

        try {
            // The anonymous Document only describes the content; the client calls prepareDocument
            // with its Printer and then sends the buffer to the terminal.
            localApiClient.printOnTerminalPrinter(new Document() {
                @Override
                public void prepareDocument(Printer printer) {

                    printer.printCenter("Testni izpis");           // write some text centered to the printer buffer
                    printer.newLine();
                    printer.printCenterDoubleSize("RAČUN ŠT. 1");  // write bigger text that is centered in the printer buffer.

                    //draw a line as separator
                    printer.printSingleLine();
                    printer.newLine();
                    printer.newLine();

                    // Three column texts follow, each matched to one alignment letter, L or R; how
                    // the two colSpan values divide the line width is decided by printColumns.
                    int[] colSpan = new int[]{2, 4};
                    char[] align = new char[]{'L', 'R', 'R'};

                    printer.printColumns(colSpan, align, "Artikel", "Kol.", "Cena");
                    printer.printSingleLine();
                    printer.printColumns(colSpan, align, "Pizza", "1x,", "11 €");
                    // The string is handed to printQrCode unchanged, so the QR code ends the
                    // document after the item row.
                    printer.printQrCode("002193201155355040157850469542571439663100902822202171029408");
                }
            });

        } catch (AdyenApiException e) {
            // A failed print is only logged, and the method then returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Shared by simplePrint and diagnosis, so both connect with the same certificate.
     */
    private Certificate getTerminalCertificate() {
        try {
            // Parses the PEM certificate used for the terminal connection.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(new ByteArrayInputStream(CERT.getBytes()));
        } catch (Exception e) {
            // Any parsing failure becomes unchecked, so the action that needed the certificate
            // stops before a client is built.
            throw new RuntimeException(e);
        }
    }

    /**
     * Prepares the connection the same way as simplePrint, then reads the terminal's diagnosis and
     * prints a one-line summary.
     */
    public void diagnosis() {
        LocalApiConfig localApiConfig = new LocalApiConfig(Environment.TEST, "", getTerminalCertificate(), TERMINAL_IP);

        SecurityKey securityKey = new SecurityKey();
        securityKey.setKeyVersion(SECURITY_KEY_VERSION);
        securityKey.setAdyenCryptoVersion(SECURITY_KEY_CRYPTO_VERSION);
        securityKey.setKeyIdentifier(SECURITY_KEY_IDENTIFIER);   // must match the value from the terminal
        securityKey.setPassphrase(SECURITY_KEY_PASSPHRASE);      // must match the value from the terminal

        AdyenLocalApiImpl localApiClient = new AdyenLocalApiImpl(localApiConfig, securityKey, CASH_REGISTER_ID, TERMINAL_ID, "Test");

        try {
            Diagnosis diagnosis = localApiClient.getDiagnosis("1213144");
            // A FAILURE status means only the error condition and message are meaningful. Any
            // other status leads to printing the store, battery, global status and connection-test
            // fields.
            if (diagnosis.getResponseStatus() == Status.FAILURE) {
                System.out.println("Error condition: " + diagnosis.getErrorCondition() + ", Message: " + diagnosis.getErrorMessage());
            } else {
                // The connection test can be absent, so the websocket value is printed as null in
                // that case rather than calling isWebsocketConnected.
                TerminalApiConnectionTest connectionTest = diagnosis.getConnectionTest();
                System.out.println("Store ID: " + diagnosis.getStoreId() + ", Battery level: " + diagnosis.getBatteryLevelPercentage() + ", Global status: " + diagnosis.getGlobalStatus() + ", Websocket enabled: " + (connectionTest == null ? null : connectionTest.isWebsocketConnected()));
            }
        } catch (AdyenApiException e) {
            // The exception is only printed, so one failed call does not stop the polling loop in
            // main.
            System.out.println(e);
        }
    }

    /**
     * Main method so you can run the examples within your IDE.
     */
    public static void main(String[] args) {
        LocalApiExample localApiExample = new LocalApiExample();
        // Each pass creates a new config, key and client inside diagnosis, so nothing carries over
        // between polls.
        while (true) {
            localApiExample.diagnosis();
            try {
                // A one-second pause keeps the terminal from being queried back to back.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during the pause is rethrown unchecked, which is the only way this
                // loop ends apart from an unchecked error out of diagnosis.
                throw new RuntimeException(e);
            }
        }
    }
}
