/*
 * Scans one document with a native TalvaVio reader and turns it into a TalvaVioDocument with
 * header fields, supplier data and item lines. The static initializer must run first, since it
 * makes the native library loadable from the classpath, loads it and sets the native debug file.
 * readArCode opens the device, scans, reads the header, then selects each item by index before
 * reading its fields, and always closes the device. Text from the device is re-decoded by
 * fixCaron, and any failure reaches the caller as a UserException.
 */
package si.quasara.blagajna.order.talvavio;

import talvavio.TalvaVio;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentImportLine;
import si.quasara.common.UserException;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.NativeLibraryUtils;
import si.quasara.common.util.StringUtils;

public class TalvaVioCodeReader {

    private final static Logger LOG = Logger.getLogger(TalvaVioCodeReader.class);
    /**
     * Pattern for dates the device returns as eight-digit year-month-day numbers, which are turned
     * into strings before parsing.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    static {
        NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();
        // Loading has to follow the classpath setup, or the library would be searched for only on
        // the system path.
        System.loadLibrary("TalvaVioAPI");
        TalvaVio.SetDebug("debug.talvavio.txt");
    }

    public static void main(String[] args) {
        TalvaVio.SetDebug("debug.java.txt");
    }

    public static TalvaVioDocument readArCode() {
        try {
            TalvaVio.Device.Open();
            try {
                System.out.println("DeviceStatus " + TalvaVio.Device.GetStatus());
                TalvaVio.Document.Scan();

                TalvaVioDocument arCodeDocument = new TalvaVioDocument();
                arCodeDocument.setDocumentNumber(fixCaron(TalvaVio.Document.GetNumber()));
                arCodeDocument.setDocumentDate(DATE_FORMAT.parse(String.valueOf(TalvaVio.Document.GetDocumentDate())));
                // The service date has no time of day, so it is merged with the workstation's
                // default goods reception time.
                arCodeDocument.setServiceDate(DateUtils.createDate(DATE_FORMAT.parse(
                        String.valueOf(TalvaVio.Document.GetServiceDate())),
                        GlobalSettings.getInstance().getDefaultGoodsReceptionTime()));
                arCodeDocument.setComment(fixCaron(TalvaVio.Document.GetComment()));
                arCodeDocument.setSupplierName(fixCaron(TalvaVio.Document.Invoicee.GetName()));
                arCodeDocument.setSupplierVatId(TalvaVio.Document.Invoicee.GetVATId());
                arCodeDocument.setAddress(fixCaron(TalvaVio.Document.Invoicee.GetStreet()));
                arCodeDocument.setZipCode(fixCaron(TalvaVio.Document.Invoicee.GetPostalCode()));
                arCodeDocument.setPost(fixCaron(TalvaVio.Document.Invoicee.GetCity()));

                int itemCount = TalvaVio.Document.GetItemCount();
                for (int i = 0; i < itemCount; i++) {
                    // The Item getters read whichever item was selected last, so this call must
                    // come before them.
                    TalvaVio.Document.SetItemIndex(i);
                    ReceiptDocumentImportLine talvaVioLine = new ReceiptDocumentImportLine();
                    talvaVioLine.setEanCode(StringUtils.removeSpaces(TalvaVio.Document.Item.GetEAN()));
                    talvaVioLine.setProductName(fixCaron(TalvaVio.Document.Item.GetName()));
                    talvaVioLine.setNetPrice(new BigDecimal(TalvaVio.Document.Item.GetPrice()));
                    talvaVioLine.setAmount(new BigDecimal(TalvaVio.Document.Item.GetAmount()));
                    talvaVioLine.setTax(new BigDecimal(TalvaVio.Document.Item.GetVAT()));
                    talvaVioLine.setDiscount(new BigDecimal(TalvaVio.Document.Item.GetDiscount()));
                    arCodeDocument.addLine(talvaVioLine);
                }
                return arCodeDocument;
            } finally {
                // Close runs before the catch below, so the device is released even when a date
                // fails to parse or an item read fails.
                TalvaVio.Device.Close();
            }

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Parse errors and device errors alike are logged and then shown to the user as one
            // request to scan again.
            throw new UserException(e, "Reading 'Absolute read' code fail. Please read again!");
        }
    }

    /**
     * Takes each char as one ISO-8859-1 byte and decodes the bytes as windows-1250, so the char
     * U+00E8 (byte 0xE8) becomes č. A char above U+00FF becomes '?' first, and a null value throws
     * NullPointerException.
     */
    private static String fixCaron(String value) {
        try {
            return new String(value.getBytes("8859_1"), "windows-1250");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
