package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.date.JDateAndDaysField;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class QuotationForm extends DocumentEventForm<Quotation> {
    private JPanel mainPanel;
    private JDateChooser dateField;
    private JPanel linesTableFrame;
    private JDateAndDaysField toDateAndDaysField;
    private DocumentNumberField numberField;
    private MgTextArea descriptionTextArea;
    private SalesOrderForm salesOrderForm;
    private SalesOrderLinesTable linesTable;
    private String defaultDescription;

    public QuotationForm(SalesOrderForm salesOrderForm, boolean isAddMode) {
        $$$setupUI$$$();
        setLayout(new BorderLayout(5,5));
        add(mainPanel);

        numberField.setDocumentType(DocumentType.QUOTATION);

        this.salesOrderForm = salesOrderForm;

        linesTable = new SalesOrderLinesTable(
                        salesOrderForm.getDispatchDateProvider(),
                        salesOrderForm.getOrderLinesForm().getDiscountDataProvider());
        linesTable.setName("QuotationForm.LinesTable");
        linesTableFrame.add(linesTable);
        linesTableFrame.setVisible(!isAddMode);

        // save the default comment
        defaultDescription = CommentType.QUOTATION_COMMENT.getPredefinedDescription();
    }

    @Override
    public boolean isEDocumentPossible() {
        return false;
    }

    @Override
    public boolean isEDocumentEnabled() {
        return false;
    }

    @Override
    public void updateForm(Quotation data) {
        super.updateForm(data);
        if (data==null) {
            dateField.setDate(DateUtils.today());
            toDateAndDaysField.setDays(OrganizationUnitSettings.getInstance().getDefaultQuotationValidityDays());
            linesTable.setListModel(salesOrderForm.getOrderLinesListModel());
            numberField.setNumber(null);
            numberField.updateNumberField(dateField.getDate());
            descriptionTextArea.setText(defaultDescription);
        } else {
            dateField.setDate(data.getDocumentTimestamp());
            toDateAndDaysField.setDays(data.getDaysValid());
            numberField.setNumber(data.getNumber());
            linesTable.setListModel(new MutableListModelListImpl<>(data.getOrderLines()));
            descriptionTextArea.setText(data.getDescription());
        }
    }

    @Override
    public Quotation updateData(Quotation data) {
        if (data==null) {
            data = new Quotation(salesOrderForm.getSalesOrder());
            data.getOrderLines().addAll(salesOrderForm.getSalesOrder().getOrderLines());
            salesOrderForm.getSalesOrder().addQuotation(data);
        }
        data.setDocumentTimestamp(dateField.getDate());
        data.setDaysValid(toDateAndDaysField.getDays());
        data.setDescription(descriptionTextArea.getText());
        if (numberField.isEntered())
            data.setNumber(numberField.getNumber());
        data.recalculateTotals();
        return data;
    }

    @Override
    public void assertFormDataValid(Quotation data) {
        if (dateField.getDate()==null)
            throw new FieldValidationException(I18n.i18n("QuotationForm.NoDateEntered","You need to enter quotation date!"), dateField);
        if (toDateAndDaysField.getDaysField().getValue()==null)
            throw new FieldValidationException(I18n.i18n("QuotationForm.CreateQuotationWithNoValidityTitle","Quotation Validity Not Set"), toDateAndDaysField.getDaysField());
    }

    @Override
    public boolean isModified(Quotation data) {
        if (data==null)
            return dateField.isEntered() ||
                    numberField.isEntered() ||
                    toDateAndDaysField.getDaysField().isEntered() ||
                    ObjectUtils.isDifferent(descriptionTextArea.getText(),defaultDescription);
        else return ObjectUtils.isDifferent(dateField.getDate(),data.getDocumentTimestamp()) ||
                ObjectUtils.isDifferent(toDateAndDaysField.getDays(),data.getDaysValid()) ||
                numberField.isModified(data.getDocument().getNumber()) ||
                ObjectUtils.isDifferent(descriptionTextArea.getText(),data.getDescription());
    }

    @Override
    public boolean canDocumentBeVoided(Quotation quotation) {
        return !quotation.isCancelled();
    }

    @Override
    public boolean canDocumentBeRestored(Quotation quotation) {
        return quotation.isCancelled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dateField.setEditable2(enabled);
        toDateAndDaysField.setEditable(enabled);
        descriptionTextArea.setEditable(enabled);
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
        mainPanel.setLayout(new GridLayoutManager(3, 6, new Insets(0, 0, 0, 0), -1, -1));
        linesTableFrame = new JPanel();
        linesTableFrame.setLayout(new BorderLayout(0, 0));
        mainPanel.add(linesTableFrame, new GridConstraints(1, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        mainPanel.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setFont(new Font(mgLabel1.getFont().getName(), mgLabel1.getFont().getStyle(), 9));
        mgLabel1.setText("(shown on quote)");
        mgLabel1.setVerticalAlignment(1);
        mgLabel1.setZz_i18n("QuotationForm.ShownOnDocumentLabel");
        panel1.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Note:");
        mgLabel2.setToolTipText("This comment is visible on invoice");
        mgLabel2.setZz_i18n("QuotationForm.DescriptionLabel");
        panel1.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(2, 1, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setEnabled(true);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(3);
        descriptionTextArea.setWrapStyleWord(false);
        scrollPane1.setViewportView(descriptionTextArea);
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Offer date:");
        mgLabel3.setZz_i18n("QuotationForm.DateLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateField = new JDateChooser();
        dateField.setExcessiveDateOffsetWarningEnabled(true);
        mainPanel.add(dateField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Offer validity:");
        mgLabel4.setZz_i18n("QuotationForm.ValidityLabel");
        mainPanel.add(mgLabel4, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        toDateAndDaysField = new JDateAndDaysField();
        mainPanel.add(toDateAndDaysField, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Quote Number:");
        mgLabel5.setZz_i18n("QuotationForm.QuoteNumberLabel");
        mainPanel.add(mgLabel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberField = new DocumentNumberField();
        mainPanel.add(numberField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(descriptionTextArea);
        mgLabel2.setLabelFor(descriptionTextArea);
        toDateAndDaysField.setFromDateChooser(dateField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
