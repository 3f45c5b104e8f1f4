/*
 * Builds a DynamicJasper bill-of-materials report for a list of product types and fills it from an
 * in-memory data source. The constructor sets up the columns from the options, adding change
 * timestamp and previous bill columns only for a change report. getJasperPrint renders the built
 * report with a layout manager that truncates text at characters. The inner data source walks the
 * product types and, for each, a sorted set of dates, producing one row per product type and date.
 * getFieldValue reads the product type and date that the latest next call stored.
 */
package si.quasara.blagajna.product.gui;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.constants.Border;
import ar.com.fdvs.dj.domain.constants.Font;
import ar.com.fdvs.dj.domain.constants.Page;
import ar.com.fdvs.dj.domain.constants.VerticalAlign;
import ar.com.fdvs.dj.domain.entities.DJGroup;
import ar.com.fdvs.dj.domain.entities.columns.AbstractColumn;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignTextField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ReflectionUtils;

public class BillOfMaterialReport {

    private List<ProductType> list;
    private JRDataSource dataSource;
    private DynamicReport dynamicReport;
    /**
     * Decides both the column set in the constructor and which dates the data source emits for
     * each product type.
     */
    private BillOfMaterialReportOptionsForm.BillOfMaterialReportOptions options;

    public BillOfMaterialReport(
            List<ProductType> list,
            BillOfMaterialReportOptionsForm.BillOfMaterialReportOptions options
    ) throws ClassNotFoundException, ColumnBuilderException {
        this.list = list;
        this.options = options;
        MgFastReportBuilder drb = new MgFastReportBuilder();
        drb.setTitle(I18n.i18n("BillOfMaterialReport.Title", "Bill of materials report"), false);
        drb.setSubtitle(options.toLocalizedString());
        drb.setUseFullPageWidth(true);
        drb.setPageSizeAndOrientation(Page.Page_A4_Portrait());
        // Shared by the detail and group header styles, so both render at the same size.
        int fontSize = 8;
        Style titleStyle = new MgFastReportBuilder.TitleStyle();
        Style detailStyle = new MyDetailStyle(fontSize);
        Style headerStyle = new MgFastReportBuilder.GroupHeaderStyle(fontSize);
        Style footerStyle = new MgFastReportBuilder.FooterStyle();
        drb.setDefaultStyles(titleStyle, null, headerStyle, detailStyle);
        drb.setDefaultMargins();
        drb.addAutoText(new MgFastReportBuilder.QuasaraFooterAutoText(footerStyle));
        drb.addAutoText(new MgFastReportBuilder.PaginationFooterAutoText(footerStyle));
        // Each column's property name is the field name that getFieldValue dispatches on; "name"
        // has no explicit branch there and is read by reflection.
        drb.addColumn(
                I18n.i18n("BillOfMaterialReport.ProductTypeName", "Product type name"),
                "name",
                String.class,
                150);
        // Only a change report adds these two columns, which are filled from the row's change
        // date.
        if (options.isChangeReport()) {
            drb.addColumn(
                    I18n.i18n("BillOfMaterialReport.ChangeTimestamp", "Change timestamp"),
                    "changeTimestamp",
                    String.class,
                    180);
            drb.addColumn(
                    I18n.i18n("BillOfMaterialReport.PreviousBillOfMaterial", "Previous bill of material"),
                    "previousBillOfMaterial",
                    String.class,
                    300);
        }
        drb.addColumn(
                I18n.i18n("BillOfMaterialReport.BillOfMaterial", "Bill of material"),
                "billOfMaterial",
                String.class,
                300);
        dynamicReport = drb.build();
        // Created once here and reused by every getJasperPrint call.
        dataSource = new MyDataSource();
    }

    public JasperPrint getJasperPrint() throws JRException {
        return DynamicJasperHelper.generateJasperPrint(dynamicReport, new ClassicLayoutManager() {
            @Override
            protected JRDesignTextField generateTextFieldFromColumn(AbstractColumn col, int height, DJGroup group) {
                JRDesignTextField f = super.generateTextFieldFromColumn(col, height, group);
                // Cells cut overflowing text at a character boundary rather than at a word
                // boundary.
                f.getPropertiesMap().setProperty("net.sf.jasperreports.text.truncate.at.char", "true");
                return f;
            }
        }, dataSource);
    }

    private class MyDataSource implements JRDataSource {

        private Iterator<ProductType> itt;

        private ProductType productType = null;

        private Iterator<Date> printForDatesItt;
        private Date date;

        private MyDataSource() {
            itt = list.iterator();
            printForDatesItt = null;
        }

        @Override
        public boolean next() throws JRException {
            // Rows end only when no product types remain and the current product type has no
            // pending dates.
            if (!itt.hasNext() && (printForDatesItt == null || !printForDatesItt.hasNext())) {
                return false;
            }
            // Moves to the next product type once its dates are used up, or on the first call.
            if (printForDatesItt == null || !printForDatesItt.hasNext()) {
                productType = itt.next();
                SortedSet<Date> printForDates = new TreeSet<Date>();
                if (options.isChangeReport()) {
                    printForDates = productType.getBillOfMaterialChangeDates(options.getSelectedInterval());
                    // A product type whose bill did not change in the interval gives no rows and
                    // is skipped by recursion. For example, types A {d1,d2}, B {} and C {d3} give
                    // rows (A,d1), (A,d2) and (C,d3).
                    if (printForDates.isEmpty()) {
                        return next();
                    }
                } else {
                    // A non-change report uses the single specific day, so each product type gives
                    // exactly one row.
                    printForDates.add(options.getSpecificDay());
                }
                printForDatesItt = printForDates.iterator();
            }
            // Stored for getFieldValue, which builds every field of this row from this date.
            date = printForDatesItt.next();
            return true;
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            if ("billOfMaterial".equals(jrField.getName())) {
                // Product types kept as no inventory or by product type show the localized method
                // name instead of a component list.
                if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
                    return InventoryKeepingMethod.NO_INVENTORY.toLocalizedString();
                }
                if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
                    return InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE.toLocalizedString();
                }
                Iterator<Map.Entry<ProductType, Quantity>> iterator = productType.getComponentQuantitiesMap(date).entrySet().iterator();
                return buildBillOfMaterialString(iterator);
            } else if ("previousBillOfMaterial".equals(jrField.getName())) {
                // The previous bill is the component map one day before the change date, so a
                // change on the 10th is compared with the bill of the 9th.
                Iterator<Map.Entry<ProductType, Quantity>> iterator = productType.getComponentQuantitiesMap(DateUtils.addDays(date, -1)).entrySet().iterator();
                return buildBillOfMaterialString(iterator);
            } else if ("changeTimestamp".equals(jrField.getName())) {
                return I18n.i18n(date, DateFormatKey.SHORT_DATE_ZEROPAD);
            } else {
                // Any other column reads the ProductType field that has the column's property
                // name.
                return ReflectionUtils.getFieldValue(productType, jrField.getName());
            }
        }

        private String buildBillOfMaterialString(Iterator<Map.Entry<ProductType, Quantity>> iterator) {
            StringBuilder sb = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<ProductType, Quantity> entry = iterator.next();
                // Writes one "name quantity" line per component, with newlines only between
                // entries; an empty map gives an empty string.
                sb.append(entry.getKey().getName() + " " + entry.getValue().toLocalizedString() + (iterator.hasNext() ? "\n" : ""));
            }
            return sb.toString();
        }
    }

    /**
     * Top-aligned text, stretching cells and a top border keep multi-line bills readable and
     * separate each row from the one above.
     */
    private class MyDetailStyle extends Style {
        private MyDetailStyle(int fontSize) {
            setFont(new Font(fontSize, "Arial", false));
            setStretchWithOverflow(true);
            setVerticalAlign(VerticalAlign.TOP);
            setBorderTop(Border.PEN_1_POINT);
        }
    }
}
