/*
 * Holds one aggregated registration count for a date, daily offer type and catalog product, and
 * orders rows by date, then type name, then product name.
 */
package si.quasara.blagajna.registration;

import java.text.Collator;
import java.util.Date;

public class RegistrationsReportDailyDataRow implements Comparable<RegistrationsReportDailyDataRow>{
    private Date date;
    private String dailyOfferTypeName;
    private String catalogProductName;
    private Long amount;

    public RegistrationsReportDailyDataRow(Date date, String dailyOfferTypeName, String catalogProductName, Long amount) {
        this.date = date;
        this.dailyOfferTypeName = dailyOfferTypeName;
        this.catalogProductName = catalogProductName;
        this.amount = amount;
    }

    public Date getDate() {
        return date;
    }

    public Long getAmount() {
        return amount;
    }

    public String getDailyOfferTypeName() {
        return dailyOfferTypeName;
    }

    public String getCatalogProductName() {
        return catalogProductName;
    }

    @Override
    public int compareTo(RegistrationsReportDailyDataRow o) {
        int dateComparer = getDate().compareTo(o.getDate());
        if (dateComparer != 0) return dateComparer;

        // Names are compared with the default-locale Collator, so the order follows the locale's
        // alphabet rather than raw char values; this ordering is the grouping the POS report
        // relies on.
        Collator collator = Collator.getInstance();
        int compareResult = collator.compare(getDailyOfferTypeName(), o.getDailyOfferTypeName());
        if (compareResult != 0) return compareResult;
        return collator.compare(getCatalogProductName(), o.getCatalogProductName());
    }
}
