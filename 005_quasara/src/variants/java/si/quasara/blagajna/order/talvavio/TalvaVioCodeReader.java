/*
 * Reads one document from a TalvaVio scanning device through the TalvaVioAPI native library and
 * maps it to a TalvaVioDocument. The static block loads the library before any TalvaVio call.
 * readArCode opens the device, scans, copies the header fields, walks the items by index and
 * closes the device in a finally block. Most text fields pass through fixCaron to repair the
 * character set of the native strings. Any exception is logged and turned into a UserException
 * that asks for a new read.
 */
package si.quasara.blagajna.order.talvavio;

import talvavio.TalvaVio;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

import si.quasara.blagajna.order.receiptimport.ReceiptDocumentImportLine;
import si.quasara.common.UserException;
import si.quasara.common.util.NativeLibraryUtils;

public class TalvaVioCodeReader {
    private static final Logger LOG = Logger.getLogger(TalvaVioCodeReader.class);
    /**
     * Parses the document date, which the device returns as a number whose digits follow yyyyMMdd.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    static {
        // This must run before loadLibrary so the TalvaVioAPI native library can be found on
        // the classpath. A load failure surfaces on first use of this class.
        NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();
        System.loadLibrary("TalvaVioAPI");
    }

    public static void main(String[] args) {
        // Only turns on TalvaVio debug output to the named file; the static block has already
        // loaded the library by then.
        TalvaVio.SetDebug("debug.java.txt");
    }

    public static TalvaVioDocument readArCode() {
        try {
            TalvaVio.Device.Open();
            try {
                // Scan must finish before any Document getter is called, since the getters read
                // the scanned document.
                TalvaVio.Document.Scan();
                TalvaVioDocument arCodeDocument = new TalvaVioDocument();
                arCodeDocument.setDocumentNumber(fixCaron(TalvaVio.Document.GetNumber()));
                arCodeDocument.setDocumentDate(DATE_FORMAT.parse(String.valueOf(TalvaVio.Document.GetDocumentDate())));
                arCodeDocument.setComment(fixCaron(TalvaVio.Document.GetComment()));
                arCodeDocument.setSupplierName(fixCaron(TalvaVio.Document.Invoicee.GetName()));
                // The VAT id is the only header text field taken without fixCaron.
                arCodeDocument.setSupplierVatId(TalvaVio.Document.Invoicee.GetVATId());
                arCodeDocument.setAddress(fixCaron(TalvaVio.Document.Invoicee.GetStreet()));
                arCodeDocument.setZipCode(fixCaron(TalvaVio.Document.Invoicee.GetPostalCode()));
                arCodeDocument.setPost(fixCaron(TalvaVio.Document.Invoicee.GetCity()));

                int itemCount = TalvaVio.Document.GetItemCount();
                for(int i=0;i<itemCount;i++){
                    // The item getters read the item at the current index, so SetItemIndex must
                    // come first on each pass.
                    TalvaVio.Document.SetItemIndex(i);
                    ReceiptDocumentImportLine talvaVioLine = new ReceiptDocumentImportLine();
                    talvaVioLine.setEanCode(TalvaVio.Document.Item.GetEAN());
                    talvaVioLine.setProductName(fixCaron(TalvaVio.Document.Item.GetName()));
                    talvaVioLine.setNetPrice(new BigDecimal(TalvaVio.Document.Item.GetPrice()));
                    talvaVioLine.setAmount(new BigDecimal(TalvaVio.Document.Item.GetAmount()));
                    talvaVioLine.setTax(new BigDecimal(TalvaVio.Document.Item.GetVAT()));
                    talvaVioLine.setDiscount(new BigDecimal(TalvaVio.Document.Item.GetDiscount()));
                    arCodeDocument.addLine(talvaVioLine);
                }
                return arCodeDocument;
            } finally {
                // Closes the device on both success and failure, before the catch below logs and
                // wraps the error.
                TalvaVio.Device.Close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new UserException(e, "Reading 'Absolute read' code fail. Please read again!");
        }
    }

    // Reinterprets text decoded as ISO-8859-1 as windows-1250 so that caron letters come out right.
    private static String fixCaron(String value) {
        try {
            // Each char of the ISO-8859-1 string turns back into its original byte, and the bytes
            // are then decoded as windows-1250: for example è (byte 0xE8) becomes č.
            return new String(value.getBytes("8859_1"), "windows-1250");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
