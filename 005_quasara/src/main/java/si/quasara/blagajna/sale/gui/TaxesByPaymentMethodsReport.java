/*
 * Ties the compiled taxes-by-payment-methods Jasper report to its data. The constructor passes the
 * report resource and a localized window title to the base class. getParameters adds a localized
 * title label to the Z report parameters, and getDataSource builds a data source for the stored
 * sales interval.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.report.ZMasterData;

public class TaxesByPaymentMethodsReport extends AbstractReportData {

    private ZMasterData zMasterData;
    private SalesInterval salesInterval;

    public TaxesByPaymentMethodsReport(ZMasterData zMasterData, SalesInterval salesInterval) {
        super("/si/quasara/blagajna/sale/report/TaxesByPaymentMethodsReport.jasper", I18n.i18n("TaxesByPaymentMethodsReport.WindowTitle", "Taxes By Payment Methods Report"));
        this.zMasterData = zMasterData;
        this.salesInterval = salesInterval;
    }

    public JasperReport getReport() throws JRException  {
        return super.getReport();
    }

    public Map<String, Object> getParameters() {
        // The title label is put straight into the map that zMasterData returns, not into a
        // separate map.
        Map<String, Object> parameters = zMasterData.getParameters();
        parameters.put("titleLabel", I18n.i18n("ZReportData.TaxesByPaymentMethods", "Taxes by payment methods"));
        return parameters;
    }

    /**
     * Each call builds a new data source, which reads the invoice payment lines again through the
     * session from the base class.
     */
    public JRDataSource getDataSource() {
        return new TaxesByPaymentMethodsDataSource(getSession(), salesInterval, zMasterData);
    }

}
