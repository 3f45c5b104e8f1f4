package si.quasara.blagajna.common.report;

import java.util.Map;

import javax.swing.JComponent;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;

/**
 * All would-be report properties (title, report, parameters and data source) are
 * grouped into one ReportData object.
 */
public interface ReportData{
    String getTitle();
    JasperReport getReport() throws JRException;
    Map<String, Object> getParameters();
    JRDataSource getDataSource();
    /**
     * ReportForm calls this after showing the report, even when showing throws.
     */
    void close();
    void performBeforeReportShown(JComponent dialogOwner);
}
