/*
 * Builds the list of Gastrodat payment methods and uses it to split an invoice payment into one
 * summary per method actually used. Six methods are fixed. Ten more take their display names from
 * the Zahlart section of ini/gastro.ini in the Gastrodat folder, so construction fails when that
 * file can't be read.
 */
package si.quasara.blagajna.common.util.gastrodat;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.ini4j.Wini;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.util.export.ExportPaymentSummary;
import si.quasara.common.BusinessException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class GastrodatPaymentMethodsManager {

    private final static String INI_FILE_RELATIVE_PATH = "ini/gastro.ini";

    /**
     * The order of this list is the order of the summaries produced below. getPaymentMethods
     * returns this same list, not a copy.
     */
    List<GastrodatPaymentMethod> paymentMethods = new ArrayList<>();

    public GastrodatPaymentMethodsManager() {
        paymentMethods.add(new GastrodatPaymentMethod(1L, "cashAmount", I18n.i18n("GastrodatPaymentMethod.Bar", "Cash")));
        paymentMethods.add(new GastrodatPaymentMethod(2L, "visaAmount", I18n.i18n("GastrodatPaymentMethod.Visa", "Visa")));
        paymentMethods.add(new GastrodatPaymentMethod(3L, "amexAmount", I18n.i18n("GastrodatPaymentMethod.Amex", "American Express")));
        paymentMethods.add(new GastrodatPaymentMethod(4L, "restantAmount", I18n.i18n("GastrodatPaymentMethod.Restant", "Restant")));
        paymentMethods.add(new GastrodatPaymentMethod(5L, "euroCardAmount", I18n.i18n("GastrodatPaymentMethod.Euro", "Eurocard")));
        paymentMethods.add(new GastrodatPaymentMethod(6L, "dinersAmount", I18n.i18n("GastrodatPaymentMethod.Diners", "Diners")));

        try {
            Wini gastrodatIni = new Wini(new File(Configuration.getProperty("GastrodatFolder"), INI_FILE_RELATIVE_PATH));
            // Adds ids 7 to 16 with field names sonst1Amount to sonst10Amount. The ini key is the
            // title-cased column name built from "sonst" plus the number.
            for (int i = 1; i <= 10; i++) {
                String sonstDbfColumnName = "sonst" + i;
                String sonstFieldName = sonstDbfColumnName + "Amount";
                paymentMethods.add(new GastrodatPaymentMethod(
                        6L + i,
                        sonstFieldName,
                        gastrodatIni.get("Zahlart", StringUtils.toTitleCase(sonstDbfColumnName), String.class))
                );
            }
        } catch (IOException e) {
            // Any IOException while reading the ini file becomes this message, not only a missing
            // file.
            throw new BusinessException(I18n.i18n("GastrodatPaymentMethodsManager.IniFileNotFound", "Gastrodat ini file not found. Please contact support."));
        }
    }

    public List<GastrodatPaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public List<ExportPaymentSummary> getExportPaymentSummaries(GastrodatInvoicePayment gastrodatInvoicePayment) {
        List<ExportPaymentSummary> payments = new ArrayList<>();
        for (GastrodatPaymentMethod gastrodatPaymentMethod : paymentMethods) {
            // Reads the amount by reflection from the field named by the method. Every fieldName
            // must therefore exist on GastrodatInvoicePayment and hold a BigDecimal, or the cast
            // fails.
            BigDecimal paidAmount = (BigDecimal) ReflectionUtils.getFieldValue(gastrodatInvoicePayment, gastrodatPaymentMethod.getFieldName());
            // compareTo ignores scale, so 0.00 is skipped just like 0. For example, a payment with
            // cash 12.50 and Visa 0.00 yields one summary, with method id 1.
            if (paidAmount != null && paidAmount.compareTo(BigDecimal.ZERO) != 0) {
                payments.add(new ExportPaymentSummary(gastrodatInvoicePayment.getInvoiceId(), paidAmount, gastrodatPaymentMethod.getId(),
                        gastrodatPaymentMethod.getFieldName(), gastrodatPaymentMethod.getDisplayName(), null));
            }
        }
        return payments;
    }

}
