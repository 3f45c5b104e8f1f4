package si.quasara.blagajna.order.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.DateUtils;

public class DebtsFilterForm extends JFilter {

    private OrganizationUnitComboBox orgUnitComboBox;
    private JDateChooser dateChooser;
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private MgComboBox dateSelectionField;

    public DebtsFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();
        this.add(mainPanel);
        initFilter(filterButtonsPanel);

        orgUnitComboBox.setNullElementEnabled(true);
        orgUnitComboBox.setNullMeansAll(true);

        dateChooser.setDate(new Date());

        dateSelectionField.addItems(DateSelectionFieldOptions.values());
        dateSelectionField.setRenderer(MgListCellRenderer.createLocalizedRenderer());
    }

    @Override
    public Collection getList(Session session, Integer maxResults) {

        Party selectedOrgUnit = orgUnitComboBox.getOrganizationUnit();
        Date date = DateUtils.getEndOfTheDay(dateChooser.getDate() == null ? new Date() : dateChooser.getDate());

        String currencyCode = OrganizationUnitSettings.getInstance().getCurrency().getCode();
        String grossTotal = "po.grossTotal.amount * get_currency_exchange_rate(po.grossTotal.currency, '"
                    + currencyCode + "', po.createdTimestamp)";
        String paidTotal
                    = "(SELECT COALESCE(SUM(pay.moneyPaidInOrderCurrency.amount), 0)"
                    // convert paid money to currency other than order currency if needed, using the exchange
                    // rate at the time order was made
                    + " * get_currency_exchange_rate(po.grossTotal.currency, '"
                    + currencyCode + "', po.createdTimestamp) "
                    + "FROM Payment pay WHERE pay.order = po AND pay.timestamp <= :date)";

        Query purchaseDocumentsQuery = session.createQuery(
                "SELECT vp.id, vp.name, vp.vatNumber, ri.paymentDueDate, \n"
                    + grossTotal + ", \n"
                    + paidTotal + " \n"
                    + "FROM ReceivedInvoice ri, \n"
                    + "PurchaseOrder po JOIN po.vendorParty vp \n"
                    + "WHERE ri.cancelled = false \n"
                    + "AND po.status != 'CANCELLED' \n"
                    + "AND po.purchaseOrderType != 'CONSIGNMENT_PURCHASE' \n"
                    + "AND po = ri.order \n"
                    + (selectedOrgUnit == null ? "" : "AND po.purchaserParty = :organizationUnit ")
                    + (dateSelectionField.getSelectedItem().equals(DateSelectionFieldOptions.PAYMENT_DUE_DATE) ?
                    "AND ri.paymentDueDate <= :date \n" :
                    "AND ri.documentTimestamp <= :date \n")
                    + "GROUP BY vp.id, po.grossTotal, po.purchaseOrderType, "
                    + "vp.name, vp.vatNumber, ri.paymentDueDate, po.id, po.createdTimestamp, ri \n"

                    // skip documents that are already fully paid
                    + "HAVING " +
                    grossTotal + " <> " + paidTotal);

        if (maxResults != null) {
            purchaseDocumentsQuery.setMaxResults(maxResults);
        }

        if (selectedOrgUnit != null) {
            purchaseDocumentsQuery.setParameter("organizationUnit", selectedOrgUnit);
        }
        purchaseDocumentsQuery.setParameter("date", date);
        Iterator purchaseDocumentsIterator = purchaseDocumentsQuery.iterate();

        Map<Long, DebtSummary> resultMap = new HashMap<>();
        while (purchaseDocumentsIterator.hasNext()) {
            Object[] row = (Object[]) purchaseDocumentsIterator.next();
            long vendorId = (Long) row[0];
            String vendor = (String) row[1];
            String vatNumber = (String) row[2];
            Date paymentDueDate = (Date) row[3];
            Currency currency = Currency.getCurrencyByCode(currencyCode);
            Money total = row[4] == null ? new Money(BigDecimal.ZERO, currency) :
                    new Money((BigDecimal) row[4], currency);
            Money paid = row[5] == null ? new Money(BigDecimal.ZERO, currency) : new Money((BigDecimal) row[5], currency);

            if (resultMap.containsKey(vendorId)) {
                DebtSummary debtSummary = resultMap.get(vendorId);
                debtSummary.update(total, paid, paymentDueDate);
            } else {
                resultMap.put(vendorId, new DebtSummary(vendorId, vendor, "",
                        "", "", "", total, paid, paymentDueDate, vatNumber));
            }
        }
        return new ArrayList<>(resultMap.values());
    }

    public Date getDate() {
        return dateChooser.getDate();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        orgUnitComboBox = new OrganizationUnitComboBox();
        mainPanel.add(orgUnitComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Purchased in:");
        mgLabel1.setZz_i18n("DebtsFilterForm.PurchasedInLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateChooser = new JDateChooser();
        mainPanel.add(dateChooser, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateSelectionField = new MgComboBox();
        mainPanel.add(dateSelectionField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(orgUnitComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private static enum DateSelectionFieldOptions implements Localized {
        PAYMENT_DUE_DATE,
        INVOICE_DATE;

        @Override
        public String toLocalizedString() {
            return I18n.i18n("DebtsFilterForm.DateSelectionFieldOptions." + name());
        }
    }
}
