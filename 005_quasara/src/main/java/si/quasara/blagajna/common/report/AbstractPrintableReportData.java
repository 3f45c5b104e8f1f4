/*
 * Report data that can also be printed to a printer named by the caller; without a title, the
 * parent derives one.
 */
package si.quasara.blagajna.common.report;

public abstract class AbstractPrintableReportData extends AbstractReportData {
    protected AbstractPrintableReportData(String reportFilename) {
        this(reportFilename, null);
    }

    protected AbstractPrintableReportData(String reportFilename, String title) {
        super(reportFilename, title);
    }

    public abstract void printReport(String printer);
}
