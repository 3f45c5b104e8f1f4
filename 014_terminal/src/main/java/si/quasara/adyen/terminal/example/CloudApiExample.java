package si.quasara.adyen.terminal.example;

import com.adyen.enums.Environment;

import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.AdyenCloudApiImpl;
import si.quasara.adyen.terminal.ApiKeyProvider;
import si.quasara.adyen.terminal.CloudApiConfig;
import si.quasara.adyen.terminal.PrintingResult;
import si.quasara.adyen.terminal.print.Document;
import si.quasara.adyen.terminal.print.Printer;
import si.quasara.adyen.terminal.transaction.Diagnosis;
import si.quasara.adyen.terminal.transaction.PaymentResult;

/**
 * Examples of how to use Cloud API. You will need to provide your own code, configure your account,
 * target terminal etc. in order to run any of those examples.
 */
public class CloudApiExample {

    //TODO set your values below
    public static final String TERMINAL_ID = "S1F2-000158212615975";
    public static final String CASH_REGISTER_ID = "CR1";

    /**
     * Checks the status of a payment that was previously submitted to the terminal
     * and prints the result.
     *
     * @param serviceId service id of the submitted payment
     */
    public void checkServiceId(String serviceId) {
        // Every call builds a fresh client, so no connection state is shared between examples.
        AdyenCloudApiImpl cloudApi = getAdyenCloudApi();

        try {
            // Only reads the status of an earlier payment; nothing new is sent to the terminal.
            PaymentResult paymentResult = cloudApi.checkPaymentStatus(serviceId);
            System.out.println("paymentResult = " + paymentResult);
        } catch (AdyenApiException e) {
            // Wrapped as unchecked so the API failure reaches the caller instead of being
            // swallowed.
            throw new RuntimeException(e);
        }
    }

    public void simplePrint() {
        AdyenCloudApiImpl cloudApi = getAdyenCloudApi();

        try {
            // The anonymous Document fills the printer buffer. The call returns only after the
            // whole document has been prepared and submitted.
            PrintingResult printingResult = cloudApi.printOnTerminalPrinter(new Document() {
                @Override
                public void prepareDocument(Printer printer) {

                    printer.printCenter("Testni izpis");           // write some text centered to the printer buffer
                    printer.newLine();
                    printer.printCenterDoubleSize("RAČUN ŠT. 1");  // write bigger text that is centered in the printer buffer.

                    //draw a line as separator
                    printer.printSingleLine();
                    printer.newLine();
                    printer.newLine();

                    // Three columns take three alignment chars and three texts, but only two
                    // colSpan values.
                    int[] colSpan = new int[]{2, 4};
                    char[] align = new char[]{'L', 'R', 'R'};

                    printer.printColumns(colSpan, align, "Artikel", "Kol.", "Cena");
                    printer.printSingleLine();
                    printer.printColumns(colSpan, align, "Pizza", "1x,", "11 €");
                }
            });

            System.out.println("printingResult = " + printingResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are printed and not rethrown, so main finishes without error even when the terminal
     * is unreachable.
     */
    private void diagnosis(String terminalId) {
        try {
            Diagnosis diagnosis = getAdyenCloudApi().getDiagnosis(terminalId);
            System.out.println("diagnosis = " + diagnosis);
        } catch (AdyenApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new Cloud API client for the configured cash register and terminal.
     *
     * @return an instance of AdyenCloudApiImpl
     */
    private AdyenCloudApiImpl getAdyenCloudApi() {
        // Uses the cash register and terminal constants above. They must match the account setup.
        return new AdyenCloudApiImpl(getCloudApiConfig(), CASH_REGISTER_ID, TERMINAL_ID, "Test");
    }

    private CloudApiConfig getCloudApiConfig() {
        // The environment passed to the config and the one used to fetch the key are both TEST.
        // They have to stay in step, or the key belongs to another environment.
        return new CloudApiConfig(Environment.TEST, ApiKeyProvider.getInstance().getKey(Environment.TEST));
    }

    /**
     * Main method so you can run the examples within your IDE.
     */
    public static void main(String[] args) {
        CloudApiExample cloudApiExample = new CloudApiExample();
        // Only the diagnosis example runs. The other examples have to be called here explicitly.
        cloudApiExample.diagnosis(TERMINAL_ID);
    }
}
