/*
 * The two dates a report can be based on: the issue date or the VAT date.
 */
package si.quasara.blagajna.sale.gui;

public enum ReportDateType {
    ISSUED_DATE, VAT_DATE
}
