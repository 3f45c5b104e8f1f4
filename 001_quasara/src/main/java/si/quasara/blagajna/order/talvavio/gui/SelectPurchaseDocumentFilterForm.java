package si.quasara.blagajna.order.talvavio.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.talvavio.cloudservice.dto.ListDocument;
import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.order.talvavio.TalvaVioCloudService;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class SelectPurchaseDocumentFilterForm extends JFilter<ListDocument> {

    private static final Logger LOG = Logger.getLogger(SelectPurchaseDocumentFilterForm.class);
    private JPanel mainPanel;
    private JDateIntervalChooser dateDateIntervalField;
    private MgCheckBox unreadDocumentsCheckBoxField;
    private JPanel filterButtonsPanel;

    private JPanel advancedPanel;

    private MgTextField documentField;
    private JPartySummaryField supplierField;
    private JMoneyField amountFromField;
    private JMoneyField amountToField;
    private JSelectField documentTypeSelectField;

    private final DateTimeInterval dateInterval;


    public SelectPurchaseDocumentFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        $$$setupUI$$$();

        add(mainPanel);
        initFilter(filterButtonsPanel, advancedPanel);

        Date today = DateUtils.today();
        dateInterval = new DateTimeInterval(DateUtils.addDays(today, -30), DateUtils.getEndOfTheDay(today));
        dateDateIntervalField.setUseDefaultDayBoundary(false);
        dateDateIntervalField.setDateTimeInterval(dateInterval);

        supplierField.setFilter(PartyFilter.SUPPLIERS_ONLY);

        documentTypeSelectField.setOptions(Arrays.asList(ARDocumentType.values()));
        documentTypeSelectField.setSelectedOption(ARDocumentType.ALL);
    }

    @Override
    protected Collection<? extends ListDocument> getList(Session session, Integer maxResults) {
        String supplierVAT = (supplierField.getPartySummary() != null) ? supplierField.getPartySummary().getVatNumber() : null;
        Date fromDate = dateDateIntervalField.getFromDate() == null ? dateInterval.getFromDate() : dateDateIntervalField.getFromDate();
        Date toDate = dateDateIntervalField.getToDate() == null ? dateInterval.getToDate() : dateDateIntervalField.getToDate();

        int documentType = ((ARDocumentType) documentTypeSelectField.getSelectedOption()).getType();

        if (!fromDate.equals(dateDateIntervalField.getFromDate()) || !toDate.equals(dateDateIntervalField.getToDate())) {
            dateDateIntervalField.setDateTimeInterval(new DateTimeInterval(fromDate, toDate));
        }

        try {
            return new ArrayList<>(TalvaVioCloudService.getInstance()
                    .getDocuments(fromDate, toDate, supplierVAT, unreadDocumentsCheckBoxField.isSelected())).stream()
                    .filter(d -> StringUtils.isEmptyOrNull(documentField.getText()) || d.getName().contains(documentField.getText()))
                    .filter(d -> (amountFromField.getMoney() == null || amountFromField.getMoney().getAmount().compareTo(d.getAmount()) <= 0)
                        && (amountToField.getMoney() == null || amountToField.getMoney().getAmount().compareTo(d.getAmount()) >= 0))
                    .filter(d -> (documentType == 0 || d.getType().longValue() == documentType))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LOG.error("TalvaVio getList error: ", e);
            throw new UserException("Napaka pri pridobivanju podatkov iz TalvaVio strežnika.");
        }
    }

    public enum ARDocumentType implements Localized {
        ALL(0),
        INVOICE(1),
        DISPATCH_DOCUMENT(2);

        private final int type;

        ARDocumentType(final int type) {
            this.type = type;
        }

        @Override
        public String toLocalizedString() {
            return I18n.i18n("SelectPurchaseDocumentFilterForm.ARDocumentType." + name());
        }

        @Override
        public String toString() {
            return toLocalizedString();
        }

        public String toOriginalString() {
            return super.toString();
        }

        public int getType() {
            return type;
        }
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
        mainPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
        dateDateIntervalField = new JDateIntervalChooser();
        mainPanel.add(dateDateIntervalField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        unreadDocumentsCheckBoxField = new MgCheckBox();
        unreadDocumentsCheckBoxField.setSelected(true);
        unreadDocumentsCheckBoxField.setText("Unread documents");
        unreadDocumentsCheckBoxField.setZz_i18n("SelectPurchaseDocumentFilterForm.UnreadDocumentCheckBox");
        mainPanel.add(unreadDocumentsCheckBoxField, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Date:");
        mgLabel1.setZz_i18n("SelectPurchaseDocumentFilterForm.DateLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Document:");
        mgLabel2.setZz_i18n("SelectPurchaseDocumentFilterForm.DocumentLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        advancedPanel = new JPanel();
        advancedPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(advancedPanel, new GridConstraints(1, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Supplier:");
        mgLabel3.setZz_i18n("SelectPurchaseDocumentFilterForm.SupplierLabel");
        advancedPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        supplierField = new JPartySummaryField();
        advancedPanel.add(supplierField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        advancedPanel.add(separator1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Amount:");
        mgLabel4.setZz_i18n("SelectPurchaseDocumentFilterForm.AmountLabel");
        advancedPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        advancedPanel.add(panel1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        amountFromField = new JMoneyField();
        panel1.add(amountFromField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("to");
        mgLabel5.setZz_i18n("SelectPurchaseDocumentFilterForm.AmountToLabel");
        panel1.add(mgLabel5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        amountToField = new JMoneyField();
        panel1.add(amountToField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Document type:");
        mgLabel6.setZz_i18n("SelectPurchaseDocumentFilterForm.DocumentTypeLabel");
        advancedPanel.add(mgLabel6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        documentTypeSelectField = new JSelectField();
        documentTypeSelectField.setVerticalLayout(false);
        advancedPanel.add(documentTypeSelectField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        documentField = new MgTextField();
        mainPanel.add(documentField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        mgLabel1.setLabelFor(dateDateIntervalField);
        mgLabel2.setLabelFor(documentField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
