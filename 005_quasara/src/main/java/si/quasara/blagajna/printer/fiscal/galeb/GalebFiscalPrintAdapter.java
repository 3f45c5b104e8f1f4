/*
 * Delivers an invoice to a fiscal printer as an XML file. print builds the XML and resolves a
 * per-invoice path under a configured directory. A writer chosen on each call then appends the XML
 * to that path. Both IOException and remote service failures are rethrown as PrintingException.
 */
package si.quasara.blagajna.printer.fiscal.galeb;

import java.io.File;
import java.io.IOException;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.fiscal.FiscalPrintAdapter;
import si.quasara.common.util.PrintingException;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public class GalebFiscalPrintAdapter implements FiscalPrintAdapter {

    @Override
    public void print(Invoice invoice) throws PrintingException {
        GalebFiscalPrintXmlBuilder builder = new GalebFiscalPrintXmlBuilder(invoice);
        try {
            getWriteAdapter().write(getOutputFile(invoice), builder.getXml());
        } catch (IOException e) {
            throw new PrintingException(e);
        } catch (RemoteFileManagerException_Exception e) {
            throw new PrintingException(e);
        }
    }

    /**
     * Returns without writing anything, so cancel never reaches the printer and never throws.
     */
    @Override
    public void cancel(Invoice invoice) throws PrintingException {
    }

    /**
     * The directory comes from FiskalPrinter.FilePath, and the absolute path is what the writer
     * receives.
     */
    private String getOutputFile(Invoice invoice) {
        return new File(Configuration.getProperty("FiskalPrinter.FilePath"),
                getFileName(invoice.getNumber())).getAbsolutePath();
    }

    // ABC_<organization unit name>_<invoice number>.xml
    private String getFileName(DocumentNumber invoiceNumber) {
        return "ABC_" + Party.currentOrganizationUnit().getName() + "_" + invoiceNumber + ".xml";
    }

    private WriterAdapter getWriteAdapter() {
        String property = Configuration.getProperty("FiskalPrinter.RemoteFileManagerIp", null);
        // An absent or empty FiskalPrinter.RemoteFileManagerIp selects local file writing. Any
        // other value selects the remote service, which reads the same property as its address.
        if (property == null || property.isEmpty()) {
            return new FileWriterAdapter();
        }
        return new RemoteFileWriterAdapter();
    }
}
