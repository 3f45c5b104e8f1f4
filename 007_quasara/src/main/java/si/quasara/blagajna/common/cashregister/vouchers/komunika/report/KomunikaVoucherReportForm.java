/*
 * Read-only report that pairs each voucher sold in the chosen interval with its return. The filter
 * runs two HQL queries over order lines. The first finds the sale-voucher lines inside the
 * interval and keys them by the serial number parsed from each line's JSON comment. The second
 * finds the return-voucher lines, queried without the interval, and matches their serial numbers
 * back onto the sale rows. Rows appear in order of sale.
 */
package si.quasara.blagajna.common.cashregister.vouchers.komunika.report;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.vouchers.komunika.KomunikaVoucher;
import si.quasara.blagajna.common.cashregister.vouchers.komunika.KomunikaVoucherProductResolver;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Read-only list of the vouchers sold in the chosen interval, each with the time it was sold and,
 * when it has been returned, the time of its return.
 */
public class KomunikaVoucherReportForm extends JTableAndEditForm<DummyForm<KomunikaVoucherReportForm.VoucherRow>, KomunikaVoucherReportForm.VoucherRow> {

    public KomunikaVoucherReportForm() {
        // The property paths name the VoucherRow getters below (serialNumber, soldTimestamp,
        // returnedTimestamp); renaming a getter means changing its path here.
        super(I18n.i18n("KomunikaVoucherReportForm.Title", "Komunika vouchers report"),
                new JSuperTable(Arrays.asList(
                        new PropertyPathTableColumnProvider("serialNumber", I18n.i18n("KomunikaVoucherReportForm.SerialNumber", "Serial number"), String.class, "serialNumber"),
                        new PropertyPathTableColumnProvider("soldTimestamp", I18n.i18n("KomunikaVoucherReportForm.Sold", "Sold"), Date.class, "soldTimestamp"),
                        new PropertyPathTableColumnProvider("returnedTimestamp", I18n.i18n("KomunikaVoucherReportForm.Returned", "Returned"), Date.class, "returnedTimestamp")
                )),
                new VoucherFilterForm(),
                false, false, false, false);
    }

    @Override
    protected DummyForm<VoucherRow> createEditForm() {
        // The report has no edit form, so the base class is given null.
        return null;
    }

    /**
     * One voucher. Its serial number and sale time are fixed at creation; the return time stays
     * null until a matching return line sets it.
     */
    public static class VoucherRow {
        private final String serialNumber;
        private final Date soldTimestamp;
        /**
         * Not final, because getList sets it after the row has been put in the map; it stays null
         * for a voucher with no matching return.
         */
        private Date returnedTimestamp;

        VoucherRow(String serialNumber, Date soldTimestamp) {
            this.serialNumber = serialNumber;
            this.soldTimestamp = soldTimestamp;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public Date getSoldTimestamp() {
            return soldTimestamp;
        }

        public Date getReturnedTimestamp() {
            return returnedTimestamp;
        }
    }

    private static class VoucherFilterForm extends JFilter<VoucherRow> {
        private JPanel mainPanel;
        private JPanel filterButtonsPanel;
        private JDateIntervalTimeHideableChooser dateIntervalChooser;

        VoucherFilterForm() {
            $$$setupUI$$$();
            add(mainPanel);
            // Takes the button panel that $$$setupUI$$$ created, so that call must come first.
            initFilter(filterButtonsPanel);
        }

        @Override
        protected Collection<? extends VoucherRow> getList(Session session, Integer maxResults) {
            DateTimeInterval interval = dateIntervalChooser.getDateTimeInterval();
            KomunikaVoucherProductResolver resolver = KomunikaVoucherProductResolver.getInstance();
            // The LinkedHashMap keeps one row per serial number in query order. If a serial is
            // sold twice in the interval, it keeps its first position, but the later sale's row
            // and time replace the earlier one.
            Map<String, VoucherRow> rows = new LinkedHashMap<String, VoucherRow>();
            for (Object[] line : findLines(session, resolver.getSaleVoucherProduct(session), interval)) {
                String serialNumber = getSerialNumber((String) line[0]);
                // Sale lines whose comment is null or is not voucher JSON are skipped.
                if (serialNumber != null) {
                    rows.put(serialNumber, new VoucherRow(serialNumber, (Date) line[1]));
                }
            }
            // Returns are queried with a null interval rather than the chosen one. A return whose
            // serial matches no sale row is ignored, and so is a comment that parses to null,
            // since the map holds no null key. When several returns match one serial, the latest
            // wins because lines arrive ordered by creation time.
            for (Object[] line : findLines(session, resolver.getReturnVoucherProduct(session), null)) {
                VoucherRow row = rows.get(getSerialNumber((String) line[0]));
                if (row != null) {
                    row.returnedTimestamp = (Date) line[1];
                }
            }
            // Copies the rows into a new list, keeping the order of sale.
            return new ArrayList<VoucherRow>(rows.values());
        }

        private static List<Object[]> findLines(Session session, ProductType productType, DateTimeInterval interval) {
            // If the resolver finds no product type, the result is an empty list and no query is
            // run with a null parameter.
            if (productType == null) {
                return new ArrayList<Object[]>();
            }
            // The interval condition goes between the product filter and ORDER BY, and
            // setQueryParameters below must get the same interval so its parameters match.
            Query query = session.createQuery("SELECT ol.comment, ol.createdTimestamp FROM OrderLine ol WHERE ol.productType = :productType"
                    + DateTimeInterval.Hql.createDateIntervalCondition(" AND", interval, "ol.createdTimestamp")
                    + " ORDER BY ol.createdTimestamp");
            query.setParameter("productType", productType);
            DateTimeInterval.Hql.setQueryParameters(query, interval);
            // A two-column SELECT makes Hibernate return each row as an Object[] holding the
            // comment and the created timestamp, in that order.
            return query.list();
        }

        /**
         * Null for a line whose comment is not voucher JSON.
         */
        private static String getSerialNumber(String comment) {
            try {
                // Null is checked before parsing. A comment that fromJson rejects with a
                // UserException also gives null; any other exception still reaches the caller.
                return comment == null ? null : KomunikaVoucher.fromJson(comment).getSerialNumber();
            } catch (UserException e) {
                return null;
            }
        }

        /**
         * @noinspection ALL
         */
        private void $$$setupUI$$$() {
            mainPanel = new JPanel();
            // One row: the interval label, the chooser, and the filter button panel, which may
            // grow to take the remaining width.
            mainPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
            final MgLabel mgLabel1 = new MgLabel();
            mgLabel1.setText("Interval");
            mgLabel1.setZz_i18n("KomunikaVoucherReportForm.IntervalLabel");
            mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            dateIntervalChooser = new JDateIntervalTimeHideableChooser();
            mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            filterButtonsPanel = new JPanel();
            filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
            mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
            // Links the label to the chooser, so the label's mnemonic and accessible name refer to
            // it.
            mgLabel1.setLabelFor(dateIntervalChooser);
        }
    }
}
