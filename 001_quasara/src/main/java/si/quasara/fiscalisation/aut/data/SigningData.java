/*
 * Holds the values of one receipt and joins them into the single underscore-separated text that
 * gets signed. Amounts are printed with two decimals and a comma. The time has no zone and uses
 * the JVM's default time zone.
 */
package si.quasara.fiscalisation.aut.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The machine readable data of an Austrian receipt that the signature card signs: cash register
 * and receipt id, time, the gross amounts per tax rate, the encrypted turnover counter, the
 * certificate serial and the chain value, joined by "_" after the "_R1-AT1" prefix.
 */
public class SigningData {
    /**
     * A further "_" follows this prefix, so the text starts with "_R1-AT1_" and then the cash
     * register id.
     */
    private static final String PREFIX = "_R1-AT1";

    private final String cashRegisterId;
    private final String receiptId;
    private final Date timestamp;
    /**
     * These are the gross amounts per tax rate bucket. They appear in the output in the order of
     * the AutTaxType constants: normal, reduced 1, reduced 2, zero, special.
     */
    private final double amountNormal;
    private final double amountReduced1;
    private final double amountReduced2;
    private final double amountZero;
    private final double amountSpecial;
    private final String encryptedSalesCounter;
    private final String certificateSerialNumber;
    private final String chainValue;

    public SigningData(String cashRegisterId, String receiptId, Date timestamp, double amountNormal, double amountReduced1,
                       double amountReduced2, double amountZero, double amountSpecial, String encryptedSalesCounter,
                       String certificateSerialNumber, String chainValue) {
        this.cashRegisterId = cashRegisterId;
        this.receiptId = receiptId;
        this.timestamp = timestamp;
        this.amountNormal = amountNormal;
        this.amountReduced1 = amountReduced1;
        this.amountReduced2 = amountReduced2;
        this.amountZero = amountZero;
        this.amountSpecial = amountSpecial;
        this.encryptedSalesCounter = encryptedSalesCounter;
        this.certificateSerialNumber = certificateSerialNumber;
        this.chainValue = chainValue;
    }

    public String getDataToBeSigned() {
        // The pattern "0.00" uses German symbols and no grouping. So 1234.5 becomes "1234,50" and
        // -3 becomes "-3,00". The default HALF_EVEN rounding turns 0.125 into "0,12".
        DecimalFormat amount = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.GERMANY));
        // Eleven fields follow the prefix: the two ids, the time, five amounts, the encrypted
        // counter, the certificate serial and the chain value.
        return PREFIX + "_" + cashRegisterId + "_" + receiptId + "_"
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(timestamp) + "_"
                + amount.format(amountNormal) + "_" + amount.format(amountReduced1) + "_" + amount.format(amountReduced2) + "_"
                + amount.format(amountZero) + "_" + amount.format(amountSpecial) + "_"
                + encryptedSalesCounter + "_" + certificateSerialNumber + "_" + chainValue;
    }
}
