/*
 * Gives access to one Adyen payment terminal by wrapping an AdyenApi that is built once in the
 * constructor and exposed through getDelegate. Terminals with the CLOUD integration type get a
 * cloud client configured from the current environment. All others get a local client, which needs
 * the terminal's IP, the shared certificate, a merchant account and a security key built from the
 * terminal's stored identifier and passphrase. The two print overrides only log the terminal ID
 * before passing the call on.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import com.adyen.model.nexo.PrintOutput;
import com.adyen.model.terminal.security.SecurityKey;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.adyen.terminal.AdyenApi;
import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.AdyenCloudApiImpl;
import si.quasara.adyen.terminal.AdyenLocalApiImpl;
import si.quasara.adyen.terminal.CloudApiConfig;
import si.quasara.adyen.terminal.DelegatingAdyenApi;
import si.quasara.adyen.terminal.LocalApiConfig;
import si.quasara.adyen.terminal.PrintingResult;
import si.quasara.adyen.terminal.print.Document;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalIntegrationType;

public class AdyenTerminalApi extends DelegatingAdyenApi {

    private static final Logger LOG = Logger.getLogger(AdyenTerminalApi.class);
    
    public static final String APPLICATION_NAME = "Advantik";
    public static final String INTEGRATOR_NAME = "Sample Integrator";
    
    public static final String PLATFORM_TEST_MERCHANT_ACCOUNT = "YOUR_MERCHANT_ACCOUNT";
    public static final String PLATFORM_LIVE_MERCHANT_ACCOUNT = "YOUR_MERCHANT_ACCOUNT";
    
    public static final int CONNECTION_TIMEOUT_MILLIS = 10_000; // 10 seconds
    /**
     * Applies only to local terminals; the cloud client is built without a response timeout.
     */
    public static final int DEFAULT_RESPONSE_TIMEOUT_MILLIS = 435_000; // 7 minutes 15 seconds
    
    private final AdyenApi delegate;
    
    private String terminalId;
    
    public AdyenTerminalApi(PaymentTerminal terminal) {
        this(terminal, DEFAULT_RESPONSE_TIMEOUT_MILLIS);
    }
    
    /**
     * The delegate is built from the terminal before terminalId is stored; only the print log
     * messages read terminalId.
     */
    public AdyenTerminalApi(PaymentTerminal terminal, int responseTimeoutMillis) {
        this.delegate = getApi(terminal, responseTimeoutMillis);
        this.terminalId = terminal.getTerminalId();
    }
    
    protected AdyenApi getDelegate() {
        return delegate;
    }
    
    @Override
    public PrintingResult printOnTerminalPrinter(Document document) throws AdyenApiException {
        LOG.info("Printing document on terminal printer on TID " + terminalId);
        return super.printOnTerminalPrinter(document);
    }
    
    @Override
    public PrintingResult printOnTerminalPrinter(List<PrintOutput> printOutputs) throws AdyenApiException {
        LOG.info("Printing printOutputs on terminal printer on TID " + terminalId);
        return super.printOnTerminalPrinter(printOutputs);
    }
    
    private AdyenApi getApi(PaymentTerminal terminal, int responseTimeoutMillis) {
        // The terminal must have a workstation, whose code is sent as the cash register ID.
        String cashRegisterId = terminal.getWorkstation().getCode();
        String terminalId = terminal.getTerminalId();
        
        // Any integration type other than CLOUD, including null, is treated as a local terminal.
        if (terminal.getIntegrationType() == PaymentTerminalIntegrationType.CLOUD) {
            return new AdyenCloudApiImpl(
                    new CloudApiConfig(AdyenEnvironmentProvider.getInstance().getEnvironment()),
                    cashRegisterId,
                    terminalId,
                    APPLICATION_NAME
            );
        } else {
            return new AdyenLocalApiImpl(
                    getLocalConfig(terminal, responseTimeoutMillis),
                    getSecurityKey(terminal),
                    cashRegisterId,
                    terminalId,
                    APPLICATION_NAME
            );
        }
    }
    
    private LocalApiConfig getLocalConfig(PaymentTerminal terminal, int responseTimeoutMillis) {
        // The merchant account is chosen by whether AdyenEnvironmentProvider reports production.
        return new LocalApiConfig(
                AdyenEnvironmentProvider.getInstance().getEnvironment(),
                AdyenEnvironmentProvider.getInstance().isProduction() ? PLATFORM_LIVE_MERCHANT_ACCOUNT : PLATFORM_TEST_MERCHANT_ACCOUNT,
                TerminalCertificateProvider.getInstance().getCertificate(),
                CONNECTION_TIMEOUT_MILLIS,
                responseTimeoutMillis,
                getTerminalIp(terminal)
        );
    }
    
    @NotNull
    private String getTerminalIp(PaymentTerminal terminal) {
        LOG.info("Configuring API endpoint to host: " + terminal.getIp() + " (Environment: " + AdyenEnvironmentProvider.getInstance().getEnvironment() + ")");
        return terminal.getIp();
    }
    
    private SecurityKey getSecurityKey(PaymentTerminal terminal) {
        // Crypto and key versions are fixed at 1; only the identifier and passphrase vary per
        // terminal.
        SecurityKey securityKey = new SecurityKey();
        securityKey.setAdyenCryptoVersion(1);
        securityKey.setKeyVersion(1);
        securityKey.setKeyIdentifier(terminal.getSecurityKeyIdentifier());
        securityKey.setPassphrase(terminal.getSecurityKeyPassphrase());
        return securityKey;
    }
    
}
