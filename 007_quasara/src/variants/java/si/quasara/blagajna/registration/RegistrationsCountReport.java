/*
 * Builds a two-column report that counts registrations per daily offer type and renders it with
 * DynamicJasper. The constructor first lays out the report, then tallies the given registrations
 * into rows. Later, getJasperPrint fills that layout from the rows through an iterator data
 * source. The data source answers each field by name, so its names must match the column property
 * names given in the constructor.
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
import si.quasara.blagajna.registration.data.Registration;

public class RegistrationsCountReport {

    private Collection<RegistrationsCountReportRow> data;
    private DynamicReport dynamicReport;

    public RegistrationsCountReport(List<Registration> registrationList, String filterString) throws ClassNotFoundException, ColumnBuilderException {
        MgFastReportBuilder drb = new MgFastReportBuilder();
        drb.setTitle(I18n.i18n("RegistrationsCountReport.Title", "Registrations report"), false);
        drb.setSubtitle(filterString);
        drb.setUseFullPageWidth(true);
        drb.setPageSizeAndOrientation(Page.Page_A4_Portrait());

        //styling
        int fontSize = 9;
        Style titleStyle = new MgFastReportBuilder.TitleStyle();
        Style detailStyle = new MgFastReportBuilder.DetailStyle(fontSize);
        Style headerStyle = new MgFastReportBuilder.GroupHeaderStyle(fontSize);
        Style footerStyle = new MgFastReportBuilder.FooterStyle();
        // The second style slot gets null, so no style is set for it here.
        drb.setDefaultStyles(titleStyle, null, headerStyle, detailStyle);
        drb.setDefaultMargins();

        drb.addAutoText(new MgFastReportBuilder.QuasaraFooterAutoText(footerStyle));
        drb.addAutoText(new MgFastReportBuilder.PaginationFooterAutoText(footerStyle));

        drb.addColumn(I18n.i18n("RegistrationsCountReport.DailyOfferTypeName", "Daily offer type name"), "dailyOfferTypeName", String.class, 300);
        // The count column is declared as String, which is why the data source hands the count
        // back as text rather than as an Integer.
        drb.addColumn(I18n.i18n("RegistrationsCountReport.DailyOfferTypeCount", "Daily offer type count"), "dailyOfferTypeCount", String.class, 150);

        dynamicReport = drb.build();

        // Rows are built only after the layout, and always within the constructor, so data is set
        // before getJasperPrint can read it.
        createDataRows(registrationList);
    }

    public JasperPrint getJasperPrint() throws JRException {
        return DynamicJasperHelper.generateJasperPrint(dynamicReport, new ClassicLayoutManager(), createDataSource());
    }


    private void createDataRows(List<Registration> registrationList) {
        // Rows are keyed by offer type id, so registrations whose types share an id merge into one
        // row, named from the first one seen. For example, ids 5, 5, 7 yield two rows, with counts
        // 2 and 1.
        Map<Long, RegistrationsCountReportRow> reportRowMap = new HashedMap();
        for (Registration registration : registrationList){
            // Registrations with no daily offer type are left out of every count.
            if (registration.getDailyOfferType() == null) {
                continue;
            }
            if (reportRowMap.containsKey(registration.getDailyOfferType().getId())){
                reportRowMap.get(registration.getDailyOfferType().getId()).increaseDailyOfferTypeCount();
            } else {
                reportRowMap.put(registration.getDailyOfferType().getId(), new RegistrationsCountReportRow(registration.getDailyOfferType().getName(), 1));
            }
        }
        // This is the map's value view, so row order follows hashing rather than input order. An
        // empty list gives a report with no detail rows.
        this.data = reportRowMap.values();
    }

    private JRDataSource createDataSource() {
        return new IteratorDataSource<RegistrationsCountReportRow>(data) {
            // Any field name other than the two columns yields null.
            public Object getFieldValue(JRField jrField) throws JRException {
                RegistrationsCountReportRow row = getCurrentElement();
                if ("dailyOfferTypeName".equals(jrField.getName())) {
                    return row.getDailyOfferTypeName();
                } else if ("dailyOfferTypeCount".equals(jrField.getName())) {
                    return row.getDailyOfferTypeCount().toString();
                } else {
                    return null;
                }
            }

        };
    }

}
