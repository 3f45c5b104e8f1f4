/*
 * Loads payment records for invoices from a DBF table in the Gastrodat folder and exposes each
 * record as one GastrodatInvoicePayment. The static find methods open the table with DBFReader,
 * wrap each record in this entity, keep those whose date falls inside the requested interval and,
 * optionally, whose invoice id matches, and return them keyed by invoice id. Each instance also
 * holds a list of GastrodatInvoiceLine objects that callers fill in. getTotalNetAmount sums the
 * net totals of those lines, while the payment amounts and the gross total come from the record's
 * own columns.
 */
package si.quasara.blagajna.common.util.gastrodat;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFReader;
import si.quasara.common.dbfreader.DBFRecord;
import si.quasara.common.util.DateUtils;

/**
 * One row of the payment table: the invoice and purchaser it belongs to, its date, one amount per
 * payment column and the gross total.
 */
public class GastrodatInvoicePayment extends GastrodatDbfEntity {

    /**
     * Name of the DBF table that find opens, resolved against getGastrodatFolder().
     */
    private static final String INVOICE_PAYMENTS_FILE_NAME = "Zahlein.dbf";
    private Long id;
    private Long invoiceId;
    private Long purchaserId;
    private Date date;
    private BigDecimal cashAmount;
    private BigDecimal visaAmount;
    private BigDecimal amexAmount;
    private BigDecimal restantAmount;
    private BigDecimal euroCardAmount;
    private BigDecimal dinersAmount;
    private BigDecimal sonst1Amount;
    private BigDecimal sonst2Amount;
    private BigDecimal sonst3Amount;
    private BigDecimal sonst4Amount;
    private BigDecimal sonst5Amount;
    private BigDecimal sonst6Amount;
    private BigDecimal sonst7Amount;
    private BigDecimal sonst8Amount;
    private BigDecimal sonst9Amount;
    private BigDecimal sonst10Amount;
    private BigDecimal totalGrossAmount;

    /**
     * Starts empty and is never filled here; callers add lines through the live list that
     * getInvoiceLines returns, and getTotalNetAmount reads from it.
     */
    private List<GastrodatInvoiceLine> invoiceLines = new ArrayList<>();

    /**
     * The record is handed unchanged to the superclass; field values are not assigned anywhere in
     * this class.
     */
    public GastrodatInvoicePayment(DBFRecord dbfRecord) {
        super(dbfRecord);
    }

    @Override
    public Map<String, DbfColumnManager> getFieldNameToDbfColumnMap() {
        Map<String, DbfColumnManager> fieldNameToDbfColumnMap = new HashMap<>();
        fieldNameToDbfColumnMap.put("id", new DbfColumnManager("LFNUMMER", Long.class));
        fieldNameToDbfColumnMap.put("purchaserId", new DbfColumnManager("PERS_NR", Long.class));
        fieldNameToDbfColumnMap.put("invoiceId", new DbfColumnManager("RECH_NR", Long.class));
        fieldNameToDbfColumnMap.put("date", new DbfColumnManager("DATUM", Date.class));
        fieldNameToDbfColumnMap.put("cashAmount", new DbfColumnManager("BAR", BigDecimal.class));
        fieldNameToDbfColumnMap.put("visaAmount", new DbfColumnManager("VISA", BigDecimal.class));
        fieldNameToDbfColumnMap.put("amexAmount", new DbfColumnManager("AMEX", BigDecimal.class));
        fieldNameToDbfColumnMap.put("restantAmount", new DbfColumnManager("RESTANT", BigDecimal.class));
        fieldNameToDbfColumnMap.put("euroCardAmount", new DbfColumnManager("EURO", BigDecimal.class));
        fieldNameToDbfColumnMap.put("dinersAmount", new DbfColumnManager("DINERS", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst1Amount", new DbfColumnManager("SONST1", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst2Amount", new DbfColumnManager("SONST2", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst3Amount", new DbfColumnManager("SONST3", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst4Amount", new DbfColumnManager("SONST4", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst5Amount", new DbfColumnManager("SONST5", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst6Amount", new DbfColumnManager("SONST6", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst7Amount", new DbfColumnManager("SONST7", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst8Amount", new DbfColumnManager("SONST8", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst9Amount", new DbfColumnManager("SONST9", BigDecimal.class));
        fieldNameToDbfColumnMap.put("sonst10Amount", new DbfColumnManager("SONST10", BigDecimal.class));
        fieldNameToDbfColumnMap.put("totalGrossAmount", new DbfColumnManager("SUMME", BigDecimal.class));
        return fieldNameToDbfColumnMap;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<GastrodatInvoiceLine> getInvoiceLines() {
        return invoiceLines;
    }

    /**
     * Builds the text year, dash, invoice id and parses it, so a date in year Y with invoiceId 145
     * gives "Y-145". Both date and invoiceId must be set; a null invoiceId throws a
     * NullPointerException at toString().
     */
    public DocumentNumber getInvoiceNumber() {
        return DocumentNumber.parse(DateUtils.getYear(getDate()) + "-" + invoiceId.toString());
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Long getPurchaserId() {
        return purchaserId;
    }

    public void setPurchaserId(Long purchaserId) {
        this.purchaserId = purchaserId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Every payment-column getter passes its value through zeroIfNull, so a blank column reads as
     * zero and callers can add the amounts together without null checks.
     */
    public BigDecimal getCashAmount() {
        return zeroIfNull(cashAmount);
    }

    public void setCashAmount(BigDecimal cashAmount) {
        this.cashAmount = cashAmount;
    }

    public BigDecimal getVisaAmount() {
        return zeroIfNull(visaAmount);
    }

    public void setVisaAmount(BigDecimal visaAmount) {
        this.visaAmount = visaAmount;
    }

    public BigDecimal getAmexAmount() {
        return zeroIfNull(amexAmount);
    }

    public void setAmexAmount(BigDecimal amexAmount) {
        this.amexAmount = amexAmount;
    }

    public BigDecimal getRestantAmount() {
        return zeroIfNull(restantAmount);
    }

    public void setRestantAmount(BigDecimal restantAmount) {
        this.restantAmount = restantAmount;
    }

    public BigDecimal getEuroCardAmount() {
        return zeroIfNull(euroCardAmount);
    }

    public void setEuroCardAmount(BigDecimal euroCardAmount) {
        this.euroCardAmount = euroCardAmount;
    }

    public BigDecimal getDinersAmount() {
        return zeroIfNull(dinersAmount);
    }

    public void setDinersAmount(BigDecimal dinersAmount) {
        this.dinersAmount = dinersAmount;
    }

    public BigDecimal getSonst1Amount() {
        return zeroIfNull(sonst1Amount);
    }

    public void setSonst1Amount(BigDecimal sonst1Amount) {
        this.sonst1Amount = sonst1Amount;
    }

    public BigDecimal getSonst2Amount() {
        return zeroIfNull(sonst2Amount);
    }

    public void setSonst2Amount(BigDecimal sonst2Amount) {
        this.sonst2Amount = sonst2Amount;
    }

    public BigDecimal getSonst3Amount() {
        return zeroIfNull(sonst3Amount);
    }

    public void setSonst3Amount(BigDecimal sonst3Amount) {
        this.sonst3Amount = sonst3Amount;
    }

    public BigDecimal getSonst4Amount() {
        return zeroIfNull(sonst4Amount);
    }

    public void setSonst4Amount(BigDecimal sonst4Amount) {
        this.sonst4Amount = sonst4Amount;
    }

    public BigDecimal getSonst5Amount() {
        return zeroIfNull(sonst5Amount);
    }

    public void setSonst5Amount(BigDecimal sonst5Amount) {
        this.sonst5Amount = sonst5Amount;
    }

    public BigDecimal getSonst6Amount() {
        return zeroIfNull(sonst6Amount);
    }

    public void setSonst6Amount(BigDecimal sonst6Amount) {
        this.sonst6Amount = sonst6Amount;
    }

    public BigDecimal getSonst7Amount() {
        return zeroIfNull(sonst7Amount);
    }

    public void setSonst7Amount(BigDecimal sonst7Amount) {
        this.sonst7Amount = sonst7Amount;
    }

    public BigDecimal getSonst8Amount() {
        return zeroIfNull(sonst8Amount);
    }

    public void setSonst8Amount(BigDecimal sonst8Amount) {
        this.sonst8Amount = sonst8Amount;
    }

    public BigDecimal getSonst9Amount() {
        return zeroIfNull(sonst9Amount);
    }

    public void setSonst9Amount(BigDecimal sonst9Amount) {
        this.sonst9Amount = sonst9Amount;
    }

    public BigDecimal getSonst10Amount() {
        return zeroIfNull(sonst10Amount);
    }

    public void setSonst10Amount(BigDecimal sonst10Amount) {
        this.sonst10Amount = sonst10Amount;
    }

    /**
     * Unlike the payment amounts, this is returned as stored and may be null when the SUMME column
     * is blank.
     */
    public BigDecimal getTotalGrossAmount() {
        return totalGrossAmount;
    }

    public void setTotalGrossAmount(BigDecimal totalGrossAmount) {
        this.totalGrossAmount = totalGrossAmount;
    }

    /**
     * Sums getNetTotal() over the attached invoice lines, independent of totalGrossAmount. With no
     * lines attached the result is zero. With lines of 10.00 and 5.50 it is 15.50.
     */
    public BigDecimal getTotalNetAmount() {
        BigDecimal netTotal = BigDecimal.ZERO;
        for (GastrodatInvoiceLine line : invoiceLines) {
            netTotal = netTotal.add(line.getNetTotal());
        }
        return netTotal;
    }

    /**
     * Maps a null amount to BigDecimal.ZERO and returns any other value unchanged.
     */
    private BigDecimal zeroIfNull(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * Passes a null invoice number, which checkInvoiceNumber treats as matching every record, so
     * only the date filter applies.
     */
    public static Map<Long, GastrodatInvoicePayment> find(DateTimeInterval dateInterval) {
        return find(dateInterval, null);
    }

    /**
     * The result is keyed by invoice id. If two matching records share an invoice id, the one read
     * later replaces the earlier one. If nothing matches, an empty map is returned rather than
     * null.
     */
    public static Map<Long, GastrodatInvoicePayment> find(DateTimeInterval dateInterval, String invoiceNumber) {
        Map<Long, GastrodatInvoicePayment> invoices = new HashMap<>();
        try {
            // The table is opened again and scanned in full on every call; nothing is cached
            // between calls.
            DBFReader dbfReader = new DBFReader(new File(getGastrodatFolder(), INVOICE_PAYMENTS_FILE_NAME));
            try {
                while (dbfReader.hasNextRecord()) {
                    GastrodatInvoicePayment line = new GastrodatInvoicePayment(dbfReader.nextRecord());
                    // Records with no date are skipped before the interval check, so
                    // dateInterval.contains is never passed null.
                    if (line.getDate() != null) {
                        if (dateInterval.contains(line.getDate())) {
                            if (checkInvoiceNumber(invoiceNumber, line)) {
                                // getInvoiceId() may be null here, in which case the record is
                                // stored under a null key, which HashMap allows.
                                invoices.put(line.getInvoiceId(), line);
                            }
                        }
                    }
                }
            } finally {
                // Closing inside finally releases the file even when reading a record throws
                // partway through the scan.
                dbfReader.close();
            }
        } catch (DBFException e) {
            // Read failures are rethrown unchecked, so callers of find do not declare DBFException
            // and get no partial map.
            throw new RuntimeException(e);
        }
        return invoices;
    }

    /**
     * A null or empty filter matches every record. Otherwise the filter must equal the decimal
     * text of the invoice id exactly: "145" matches id 145, but "0145" and " 145" do not. A null
     * id becomes the text "null" through String.valueOf.
     */
    private static boolean checkInvoiceNumber(String invoiceNumber, GastrodatInvoicePayment line) {
        return invoiceNumber == null || invoiceNumber.isEmpty() ||
                 String.valueOf(line.getInvoiceId()).equals(invoiceNumber);
    }
}
