/*
 * Prints a fixed test page on the payment terminal's printer. The page holds the receipt header
 * from the organization unit settings, fixed texts, the terminal IP, the current workstation name
 * and the current date and time. The content is built only when the Document's prepareDocument
 * runs, which is reached through print. print reports a non-OK status as a PrintingException, and
 * after a socket error it retries once the terminal address has been updated.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.print;

import java.net.SocketException;
import java.util.Date;

import org.apache.log4j.Logger;

import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.PrintingResult;
import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.print.Document;
import si.quasara.adyen.terminal.print.Printer;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultPaymentTerminalProvider;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenTerminalApi;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.DynamicAddressHandler;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintingException;
import si.quasara.common.util.StringUtils;

/**
 * Test page printing
 */
public class TestPagePrint
{

    private static final Logger LOG = Logger.getLogger(TestPagePrint.class);

    private final Document adyenDocument;
    private final PaymentTerminal terminal;
    private AdyenTerminalPrinter printer = new AdyenTerminalPrinter();

    public TestPagePrint ()
    {
        // The terminal is fixed at construction, so every print of this instance, retries
        // included, uses this object.
        this.terminal = DefaultPaymentTerminalProvider.getInstance().getTerminal();

        adyenDocument = new Document(printer)
        {
            @Override
            public void prepareDocument(final Printer printer)
            {

                // printHeader writes through the field printer, the object given to the Document
                // constructor, while the lines below use the prepareDocument parameter.
                printHeader();
                printer.newLine();

                printer.newLine();
                printer.newLine();
                printer.printCenter("Example POS");
                printer.newLine();
                printer.newLine();
                printer.println(I18n.i18n("DraftTestPage.BodyText1", "Congratulations!"));
                printer.newLine();
                printer.println(I18n.i18n("DraftTestPage.BodyText2", "This is a test page for:"));
                printer.println("ADYENAPI");
                printer.newLine();
                printer.println(I18n.i18n("DraftTestPage.BodyText3", "Printer location:"));
                printer.println(terminal.getIp());
                printer.newLine();
                printer.println(I18n.i18n("DraftTestPage.BodyText4", "Printer model:"));
                printer.println("ADYENAPI");
                printer.newLine();
                printer.println(I18n.i18n("DraftTestPage.WorkstationName", "Printed from workstation:"));
                printer.println(Workstation.currentWorkstation().getName());
                printer.newLine();
                printer.newLine();
                // The timestamp is taken when the page is prepared and formatted as a short
                // date-time.
                printer.println(I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
                printer.newLine();
                printer.printCenter("www.pos-vendor.example");
                printer.newLine();
            }
        };
    }

    public void print ()
    {

        try
        {
            // Unlike ReceiptPrint, no timeout is passed here.
            AdyenTerminalApi api = new AdyenTerminalApi(terminal);
            final PrintingResult result = api.printOnTerminalPrinter(adyenDocument);
            if (!StringUtils.isEmptyOrNull(result.getDetails()))
            {
                LOG.info("Printing result details: " + result.getDetails());
            }
            if (result.getStatus() != Status.OK)
                throw new PrintingException("Pri izpisu na Adyen tiskalnik je prišlo do napake.");
        } catch (AdyenApiException e)
        {
            // A socket failure is retried only if IP lookup is enabled and fixAddressIfNecessary
            // returns true; every other failure is rethrown as a PrintingException.
            if ((e.getCause() instanceof SocketException))
            {
                if (terminal.isIpLookupDisabled() || !new DynamicAddressHandler().fixAddressIfNecessary(terminal))
                    throw new PrintingException(e);
                // The retry rebuilds the whole page through the same terminal object.
                print();
                return;
            }
            throw new PrintingException(e);
        }

    }

    protected void printHeader()
    {
        String header = OrganizationUnitSettings.getInstance().getReceiptHeader();
        for (String line : StringUtils.splitMultiLineString(header))
        {
            // Same rule as in ReceiptPrint: a leading # is stripped and the line is printed
            // centered at double height.
            boolean printDoubleSize = line.startsWith("#");
            if (printDoubleSize)
            {
                line = line.substring(1);
                printer.printCenterDoubleHeight(line);
            } else
            {
                printer.printCenter(line);
            }
        }

        printer.newLine();
    }


}
