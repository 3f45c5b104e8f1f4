/*
 * Supplies an X.509 certificate chosen by the Adyen environment. getCertificate asks
 * AdyenEnvironmentProvider whether production is active: if so the certificate stream comes from
 * the Adyen certificate in GlobalSettings, otherwise from the PEM text embedded below. The stream
 * is parsed anew on every call and any failure is rethrown unchecked, so callers handle no checked
 * exception.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;

public class TerminalCertificateProvider {

    /**
     * PEM-encoded certificate between BEGIN and END markers, read only when the environment is not
     * production.
     */
    private static final String TEST_CERT = "-----BEGIN CERTIFICATE-----\n" +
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
     * Created lazily by getInstance; the class holds no other state, so every instance behaves
     * alike.
     */
    private static TerminalCertificateProvider instance;

    private TerminalCertificateProvider() {

    }

    public static TerminalCertificateProvider getInstance() {
        if(instance == null)
            instance = new TerminalCertificateProvider();
        return instance;
    }

    /**
     * Builds a new CertificateFactory each call and reads one certificate from the chosen stream;
     * a CertificateException, or anything thrown while picking the stream, is wrapped in
     * RuntimeException.
     */
    public Certificate getCertificate() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(getCertificateInputStream());
        } catch(Exception e)  {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private InputStream getCertificateInputStream() {
        // The environment is checked on every call, so a switch between production and test takes
        // effect on the next getCertificate.
        if(AdyenEnvironmentProvider.getInstance().isProduction()) {
            return GlobalSettings.getInstance().getAdyenCertificate().getCert();
        }
        // getBytes uses the platform default charset, which is enough here because the PEM text is
        // plain ASCII.
        return new ByteArrayInputStream(TEST_CERT.getBytes());
    }

}
