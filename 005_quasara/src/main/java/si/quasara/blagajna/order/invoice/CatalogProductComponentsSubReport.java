/*
 * Supplies a subreport listing the bill-of-material components of one document line's product. The
 * compiled report is cached statically and reloaded on every call in development mode.
 * getDataSource stores the line so that each component row can scale its quantity by that line's
 * amount.
 */
package si.quasara.blagajna.order.invoice;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.ProductType;

public class CatalogProductComponentsSubReport {

    private static JasperReport jasperReport;
    private Map<String, Object> parameters = new HashMap<> ();
    private DocumentPrintLine line;

    public static JasperReport getReport() throws JRException {
        if (jasperReport == null || Application.isDevelopmentMode()) {
            jasperReport = (JasperReport) JRLoader.loadObject (
                    CatalogProductComponentsSubReport.class.getResourceAsStream (
                            "/si/quasara/blagajna/sale/report/CatalogProductComponentsSubReport.jasper"));
            I18n.i18n(jasperReport);
        }
        return jasperReport;
    }

    public RewindableIteratorDataSource getDataSource(DocumentPrintLine documentPrintLine) {
        // The inner data source reads this field when fields are fetched. Calling getDataSource
        // again on the same instance therefore changes the line used by sources created earlier.
        this.line = documentPrintLine;
        // A line without a product type gives an empty list and so no component rows.
        return new MyDataSource(documentPrintLine.getProductType()==null ?
                Collections.<BillOfMaterialLine>emptyList() :
                documentPrintLine.getProductType().getCurrentBillOfMaterialSnapshot().getComponents());
    }

    public Map getParameters() {
        return parameters;
    }

    private class MyDataSource extends RewindableIteratorDataSource<BillOfMaterialLine> {

        public MyDataSource(List<BillOfMaterialLine> list) {
            setCollection(list);
        }

        @Override
        public Object getFieldValue (JRField jrField) throws JRException {
            BillOfMaterialLine component = getCurrentElement();
            ProductType productType = component.getProductType();

            if ("productTypeName".equals(jrField.getName())) {
                return productType.getName();
            } else if ("quantityAndMetric".equals(jrField.getName())) {
                // Multiplies the component quantity by the line amount, then adds " x " and the
                // metric code. For example, 2 per unit on a line of amount 3 prints 6 (formatted
                // by I18n) followed by " x " and the code.
                return I18n.i18n(component.getQuantity().multiply(line.getAmount())) +
                        " x " + component.getProductType().getMetric().getCode();
            } else if ("inventoryUnitValue".equals(jrField.getName())) {
                return null;
            }
            return null;
        }
    }
}
