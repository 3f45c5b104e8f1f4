/*
 * One invoice line from Faktur.dbf, filled from the mapped DBF columns by the base constructor.
 * addToInvoices scans the whole file once and appends each line to the payment carrying the same
 * invoice id. The net and tax totals are derived from the stored gross total and tax percentage.
 */
package si.quasara.blagajna.common.util.gastrodat;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFReader;
import si.quasara.common.dbfreader.DBFRecord;

public class GastrodatInvoiceLine extends GastrodatDbfEntity {
    private static final String INVOICE_LINES_FILE_NAME = "Faktur.dbf";

    private Long id;
    private Long invoiceId;
    private Date date;
    private String productTypeName;
    private BigDecimal grossTotal;
    private BigDecimal taxPercentage;
    private Long productTypeGroupId;
    private Long quantityAmount;

    public GastrodatInvoiceLine(DBFRecord dbfRecord) {
        super(dbfRecord);
    }

    public Map<String, DbfColumnManager> getFieldNameToDbfColumnMap() {
        Map<String, DbfColumnManager> fieldNameToDbfColumnMap = new HashMap<>();
        fieldNameToDbfColumnMap.put("id", new DbfColumnManager("LFNUMMER", Long.class));
        fieldNameToDbfColumnMap.put("date", new DbfColumnManager("DATUM", Date.class));
        fieldNameToDbfColumnMap.put("productTypeName", new DbfColumnManager("KURZBEZ", String.class));
        fieldNameToDbfColumnMap.put("grossTotal", new DbfColumnManager("SUMME", BigDecimal.class));
        fieldNameToDbfColumnMap.put("taxPercentage", new DbfColumnManager("STEUER", BigDecimal.class));
        fieldNameToDbfColumnMap.put("productTypeGroupId", new DbfColumnManager("GRUPPE", Long.class));
        fieldNameToDbfColumnMap.put("invoiceId", new DbfColumnManager("RECH_NR", Long.class));
        fieldNameToDbfColumnMap.put("quantityAmount", new DbfColumnManager("ANZAHL_T", Long.class));
        return fieldNameToDbfColumnMap;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setProductTypeName(String productTypeName) {
        this.productTypeName = productTypeName;
    }

    public void setGrossTotal(BigDecimal grossTotal) {
        this.grossTotal = grossTotal;
    }

    public void setTaxPercentage(BigDecimal taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public void setProductTypeGroupId(Long productTypeGroupId) {
        this.productTypeGroupId = productTypeGroupId;
    }

    public void setQuantityAmount(Long quantityAmount) {
        this.quantityAmount = quantityAmount;
    }

    public Long getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public BigDecimal getGrossTotal() {
        return grossTotal;
    }

    /**
     * Net equals gross divided by (100 + tax) / 100, rounded half up to the default currency
     * digits. For example, gross 122 at 22 percent divides by 1.22, giving 100. The inner division
     * by 100 always has an exact decimal result, so it needs no rounding mode.
     */
    public BigDecimal getNetTotal() {
        return grossTotal.divide(new BigDecimal(100).add(getTaxPercentage()).divide(new BigDecimal(100)), Currency.getDefaultMaxDigits(),
                BigDecimal.ROUND_HALF_UP);
    }

    /**
     * A missing tax rate counts as zero, so in that case net equals gross.
     */
    public BigDecimal getTaxPercentage() {
        return taxPercentage == null ? BigDecimal.ZERO : taxPercentage;
    }

    public Long getProductTypeGroupId() {
        return productTypeGroupId;
    }

    public Long getQuantityAmount() {
        return quantityAmount;
    }

    /**
     * Lines are appended in file order. Lines for invoice ids not in the map are skipped, and
     * records flagged deleted are not filtered here.
     */
    public static void addToInvoices(Map<Long, GastrodatInvoicePayment> invoices) {
        try {
            DBFReader dbfReader = new DBFReader(new File(getGastrodatFolder(), INVOICE_LINES_FILE_NAME));
            try {
                while (dbfReader.hasNextRecord()) {
                    GastrodatInvoiceLine line = new GastrodatInvoiceLine(dbfReader.nextRecord());
                    if (invoices.containsKey(line.getInvoiceId()))
                        invoices.get(line.getInvoiceId()).getInvoiceLines().add(line);
                }
            } finally {
                dbfReader.close();
            }
        } catch (DBFException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tax is the remainder after net, so all rounding comes from getNetTotal. For example, gross
     * 122 at 22 percent gives 22.
     */
    public BigDecimal getTaxTotal() {
        return getGrossTotal().subtract(getNetTotal());
    }
}
