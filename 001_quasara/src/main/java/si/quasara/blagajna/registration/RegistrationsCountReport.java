/*
 * Builds a two-column Jasper report that counts meal registrations per daily offer type. The
 * constructor defines the report layout through the builder and then aggregates the given
 * registrations into rows. getJasperPrint fills that layout from the stored rows through an
 * iterator data source, so it can be called only after the constructor has done both steps.
 */
package si.quasara.blagajna.registration;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.constants.Page;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.collections.map.HashedMap;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;
import si.quasara.blagajna.registration.data.MealRegistration;

public class RegistrationsCountReport {
    private Collection<RegistrationsCountReportRow> data;
    private DynamicReport dynamicReport;

    public RegistrationsCountReport(List<MealRegistration> list, String filterString) throws ClassNotFoundException, ColumnBuilderException {
        MgFastReportBuilder drb = new MgFastReportBuilder();
        drb.setTitle(I18n.i18n("RegistrationsCountReport.Title", "Registrations report"), false);
        drb.setSubtitle(filterString);
        drb.setUseFullPageWidth(true);
        drb.setPageSizeAndOrientation(Page.Page_A4_Portrait());

        // One font size is shared by the detail and group header styles so both columns line up in
        // height.
        int fontSize = 9;
        Style titleStyle = new MgFastReportBuilder.TitleStyle();
        Style detailStyle = new MgFastReportBuilder.DetailStyle(fontSize);
        Style headerStyle = new MgFastReportBuilder.GroupHeaderStyle(fontSize);
        Style footerStyle = new MgFastReportBuilder.FooterStyle();   

        drb.setDefaultStyles(titleStyle, null, headerStyle, detailStyle);
        drb.setDefaultMargins();

        drb.addAutoText(new MgFastReportBuilder.QuasaraFooterAutoText(footerStyle));
        drb.addAutoText(new MgFastReportBuilder.PaginationFooterAutoText(footerStyle));

        drb.addColumn(I18n.i18n("RegistrationsCountReport.DailyOfferTypeName", "Daily offer type name"), "dailyOfferTypeName", String.class, 300);
        // The count column is declared as String, so the data source converts the number to text
        // before handing it over.
        drb.addColumn(I18n.i18n("RegistrationsCountReport.DailyOfferTypeCount", "Daily offer type count"), "dailyOfferTypeCount", String.class, 150);

        dynamicReport = drb.build();
        // The report definition is already built here; the rows are computed separately and only
        // read when getJasperPrint fills the report.
        createDataRows(list);
    }

    public JasperPrint getJasperPrint() throws JRException {
        return DynamicJasperHelper.generateJasperPrint(dynamicReport, new ClassicLayoutManager(), createDataSource());
    }

    /**
     * Example: registrations whose offer type ids are 5, 5 and 7 give two rows, type 5 with count
     * 2 and type 7 with count 1.
     */
    private void createDataRows(List<MealRegistration> list) {
        // Rows are keyed by offer type id, so two types with the same name give two rows.
        // Registrations without a daily offer type are not counted.
        Map<Long, RegistrationsCountReportRow> map = new HashedMap();
        for (MealRegistration registration : list) {
            if (registration.getDailyOfferType() == null) {
                continue;
            }
            if(map.containsKey(registration.getDailyOfferType().getId())) {
               map.get(registration.getDailyOfferType().getId()).increaseDailyOfferTypeCount(); 
            } else {
                map.put(registration.getDailyOfferType().getId(), new RegistrationsCountReportRow(registration.getDailyOfferType().getName(), 1));
            }
        }
        // A view of the Commons HashedMap is kept, so rows print in hash order, not sorted by name
        // or count.
        this.data = map.values();
    }

    private JRDataSource createDataSource() {
        return new IteratorDataSource<RegistrationsCountReportRow>(data) {

            @Override
            public Object getFieldValue(JRField jrField) throws JRException {
                // The current row is the element the iterator data source has moved to for this
                // record.
                RegistrationsCountReportRow row = getCurrentElement();

                if ("dailyOfferTypeName".equals(jrField.getName())) {
                    return row.getDailyOfferTypeName();
                }
                if ("dailyOfferTypeCount".equals(jrField.getName())) {
                    return row.getDailyOfferTypeCount().toString();
                }
                // Any other field name yields null, which leaves the cell empty.
                return null;
            }
        };
    }
}
