/*
 * Builds a printable report of sales orders of one SalesOrderType for an organization unit and
 * date range, optionally limited to one user's orders; representation, internal consumption and
 * write-off each get a title. The constructor fills two parameter maps and computes a per-tax-type
 * summary once, through generateTaxesDataSource, which runs its own query in a separate session.
 * getDataSource then returns a fresh MyDataSource that queries totals grouped by sales agent and
 * tax percentage, and each of its rows also hands out the shared tax summary and its parameters
 * for a subreport. printReport sends these either to a draft printer or to the generic print path.
 * Cancelled orders are excluded from both queries.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractPrintableReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.report.SalesOrderUsageReportPrint;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;

public class SalesOrderUsageReport extends AbstractPrintableReportData {

    private DateTimeInterval dateInterval;
    private SalesOrderType salesOrderType;
    /**
     * Tax summary built once in the constructor; every MyDataSource row returns this same instance
     * for the RepresentationTaxesDataSource field.
     */
    public JRDataSource taxesDataSource;

    @SuppressWarnings("rawtypes")
	private HashMap<String,Object> representationParameters = new HashMap<String, Object>();
    @SuppressWarnings("rawtypes")
	private HashMap<String,Object> parameters = new HashMap<String, Object>();
    private User user;
    private Party organizationUnit;

	public SalesOrderUsageReport(DateTimeInterval dateInterval, SalesOrderType salesOrderType, Party organizationUnit) {
        // With no user, orders of every sales agent are included.
        this(dateInterval, salesOrderType, organizationUnit, null);
    }
    @SuppressWarnings("unchecked")
	public SalesOrderUsageReport(DateTimeInterval dateInterval, SalesOrderType salesOrderType, Party organiziationUnit, User user) {
        super("/si/quasara/blagajna/sale/report/ZReportRepresentationReport.jasper");
        this.dateInterval = dateInterval;
        this.salesOrderType = salesOrderType;
        this.organizationUnit = organiziationUnit;
        this.user = user;
        // Must come after the fields above are set, since the tax query reads the interval, type,
        // organization unit and user. It also writes reportTotalAmount into
        // representationParameters, which already exists because field initializers run before
        // this body.
        taxesDataSource = generateTaxesDataSource();

        JasperReport representationTaxesReport = null;
        try {
            representationTaxesReport = (JasperReport) JRLoader.loadObject(
                    ZReport.class.getResourceAsStream("/si/quasara/blagajna/sale/report/ZReportTaxSubReport.jasper"));
        } catch (JRException e) {
            // A missing or unreadable subreport resource makes the constructor itself fail with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
        parameters.put("RepresentationTaxesSubReport", representationTaxesReport);

        String title = "";

        // Types other than the three listed leave the title empty, so the report label becomes
        // just a colon.
        if (salesOrderType == SalesOrderType.REPRESENTATION)
            title = I18n.i18n("DraftRepresentationReport.RepresentationTitle", "Representation");
        else
        if (salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION)
            title = I18n.i18n("DraftRepresentationReport.InternalConsumptionTitle", "Internal consumption");
        else
        if (salesOrderType == SalesOrderType.WRITE_OFF)
            title = I18n.i18n("SalesOrderUsageReport.WriteOfftitle", "Write off");

        parameters.put("title", title);
        representationParameters.put("isOrganizationUnitVatLiable", true);
        representationParameters.put("netAmountLabel", I18n.i18n("ZReportData.NetAmountLabel2", "Base"));
        representationParameters.put("taxAmountLabel", I18n.i18n("ZReportData.TaxAmountLabel2", "Vat amount"));
        representationParameters.put("grossAmountLabel", I18n.i18n("ZReportData.GrossAmountLabel2", "Total"));
        representationParameters.put("printFullZReport", true);

        representationParameters.put("reportLabel", title + ":");
    }

    @Override
    public Map<String, Object> getParameters() {

        // The shared map is updated in place on every call, so printDate reflects the most recent
        // call.
        parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
        parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
        parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency().getCode());
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));

        return parameters;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	private class MyDataSource extends IteratorDataSource<Object[]> {

        // Maps report field names to positions in each query row: agent name, tax percentage,
        // gross total and tax total.
        private Map<String, Integer> FIELD_NAME_TO_COL_INDEX_MAP = new HashMap<String, Integer>();


        public MyDataSource(DateTimeInterval dateInterval, SalesOrderType salesOrderType) {
            FIELD_NAME_TO_COL_INDEX_MAP.put("userName", 0);
            FIELD_NAME_TO_COL_INDEX_MAP.put("taxPercentage", 1);
            FIELD_NAME_TO_COL_INDEX_MAP.put("amountWithTax", 2);
            FIELD_NAME_TO_COL_INDEX_MAP.put("taxAmount", 3);

            // Produces one row per pair of agent name and tax percentage, ordered by agent name,
            // summing gross with both discounts and tax over the matching order lines.
            Query query = getSession().createQuery("SELECT o.salesAgentParty.name, ol.taxOnLine.percentage, " +
                    Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", " +
                    Order.Hql.taxTotal("o", "ol") +
                    "FROM SalesOrder o JOIN o.orderLines ol " +
                    "WHERE o.createdTimestamp BETWEEN :fromDate AND :toDate AND o.salesOrderType = :type " +
                    "AND o.status != :cancelledStatus AND o.vendorParty = :vendorParty " +
                    (user == null ? "" : "AND o.salesAgentParty = :userParty ") +
                    "GROUP BY o.salesAgentParty.name, ol.taxOnLine.percentage ORDER BY o.salesAgentParty.name");

            query.setTimestamp("fromDate", dateInterval.getFromDate());
            query.setTimestamp("toDate", dateInterval.getToDate());
            query.setParameter("type", salesOrderType);
            query.setParameter("cancelledStatus", OrderStatus.CANCELLED);
            query.setParameter("vendorParty", organizationUnit);
            // The user parameter is bound only when the query text contains its clause; Hibernate
            // rejects binding a named parameter the query does not declare, and also leaving a
            // declared one unbound.
            if (user != null) {
                query.setParameter("userParty", user.getParty());
            }

            setIterator(query.iterate());
        }

        @Override
        public Object getFieldValue(net.sf.jasperreports.engine.JRField field) throws JRException {
            Integer index = FIELD_NAME_TO_COL_INDEX_MAP.get(field.getName());
            // Gross and tax are read and rounded on every field request, even for fields that do
            // not use them, so columns 2 and 3 must hold BigDecimal values.
            Money amountWithTax = new Money((BigDecimal)(getCurrentElement())[2]).round();
            Money taxAmount = new Money((BigDecimal)(getCurrentElement())[3]).round();

            if ("base".equals(field.getName())) {
                // Base is derived from the already rounded values: gross 12.20 and tax 2.20 give
                // 10.00.
                return amountWithTax.subtract(taxAmount);
            }
            else
            if ("amountWithTax".equals(field.getName())) {
                return amountWithTax;
            }
            else
            if ("taxAmount".equals(field.getName())) {
                return taxAmount;
            }
            else
            if ("RepresentationTaxesDataSource".equals(field.getName())) {
                return taxesDataSource;
            }
            else
            if ("RepresentationTaxesParameters".equals(field.getName())) {
                return representationParameters;
            }
            else {
                // Remaining names go through the index map; userName and taxPercentage return raw
                // columns 0 and 1, and unknown names return null.
                return index == null ? null : getCurrentElement()[index];
            }
        }
    }

    private JRDataSource generateTaxesDataSource() {
        // Opens a session of its own, closed in the finally block, so the TaxLine objects are
        // built before it ends.
        Session session = HibernateUtils.createSession();

        try {
            // Tax types are loaded once and keyed by id so each grouped row can resolve its tax
            // type id without another query; an id that is not found yields a null tax type.
            Map<Long, TaxType> taxTypes = new HashMap<Long, TaxType>();
            for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
                taxTypes.put(taxType.getId(), taxType);
            }

            // Uses the same filters as MyDataSource, but groups per tax type and orders by its
            // percentage.
            Query taxesQuery = session.createQuery(
                    "SELECT tt.id, " +
                            Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", " +
                            Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", " +
                            Order.Hql.taxTotal("o", "ol") +
                    "FROM SalesOrder o JOIN o.orderLines ol JOIN ol.taxOnLine.taxType tt " +
                    "WHERE o.createdTimestamp BETWEEN :fromDate AND :toDate AND o.salesOrderType = :type " +
                    "AND o.status != :cancelledStatus AND o.vendorParty = :vendorParty " +
                    (user == null ? "" : "AND o.salesAgentParty = :userParty ") +
                    "GROUP BY tt.id, tt.percentage ORDER BY tt.percentage");

            taxesQuery.setTimestamp("fromDate", dateInterval.getFromDate());
            taxesQuery.setTimestamp("toDate", dateInterval.getToDate());
            taxesQuery.setParameter("type", salesOrderType);
            taxesQuery.setParameter("cancelledStatus", OrderStatus.CANCELLED);
            taxesQuery.setParameter("vendorParty", organizationUnit);
            if (user != null) {
                taxesQuery.setParameter("userParty", user.getParty());
            }

            Iterator taxesIterator = taxesQuery.iterate();

            List<TaxLine> myTaxLines = new ArrayList<>();
            Money representationSum = new Money("0");

            while (taxesIterator.hasNext()) {
                Object[] row = (Object[]) taxesIterator.next();
                Long taxTypeId = (Long)row[0];
                TaxType taxType = taxTypes.get(taxTypeId);
                // Only the gross column is used; the net and tax amounts returned later come from
                // the TaxLine built from it.
                Money grossAmount = new Money((BigDecimal)row[1]).round();
                TaxLine myTaxLine = new TaxLine(taxType, grossAmount);
                myTaxLine.getTaxName();
                myTaxLines.add(myTaxLine);
                // The total sums rounded gross amounts; for example, rows of 12.20 and 5.50 give
                // 17.70, which is stored formatted as reportTotalAmount.
                representationSum = representationSum.add(grossAmount);
            }

            representationParameters.put("reportTotalAmount", I18n.i18n(representationSum));

            // Returns localized strings rather than Money for the amount fields, and null for any
            // other field name.
            return (new IteratorDataSource<TaxLine>(myTaxLines) {
                @Override
                public Object getFieldValue(net.sf.jasperreports.engine.JRField jrField) {
                    TaxLine taxLine = getCurrentElement();

                    if ("taxTypeName".equals(jrField.getName())) {
                        return taxLine.getTaxName();
                    } else if ("netAmount".equals(jrField.getName())) {
                        return I18n.i18n(taxLine.getNetTotal().round());
                    } else if ("taxAmount".equals(jrField.getName())) {
                        return I18n.i18n(taxLine.getTaxTotal().round());
                    } else if ("grossAmount".equals(jrField.getName())) {
                        return I18n.i18n(taxLine.getGrossTotal().round());
                    } else {
                        return null;
                    }
                }
            });

        } finally {
            session.close();
        }
    }

    @Override
    public void printReport(String posPrinter) {
        // Draft printers get the parameters and a fresh data source directly; any other printer
        // goes through PrintUtils with this report object.
        if (PrintUtils.isDraftPrinter(posPrinter)) {
            new SalesOrderUsageReportPrint(getParameters(), getDataSource(), new DraftPrint(posPrinter)).print(false);
        }
        else {
            PrintUtils.print(this, posPrinter);
        }
    }

    @Override
    public JRDataSource getDataSource() {
        // Creates a new data source and query on each call, so every print rereads the orders.
        return new MyDataSource(dateInterval, salesOrderType);
    }
}
