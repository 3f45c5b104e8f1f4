package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;

public abstract class AbstractSaleReportForm extends DateIntervalAndOrgUnitReportForm {
    private JPanel bottomPanel;
    protected MgCheckBox showBySalesAgentCheckBox;
    protected MgCheckBox showByDayCheckBox;
    protected JSelectField includedDocumentsJSelectField;
    protected MgCheckBox showPointsCheckBox;
    protected MgCheckBox showMetricTypeCheckBox;
    protected MgCheckBox showByWorkstationCheckBox;
    protected MgCheckBox showByWorkstationGroupsCheckBox;
    protected MgCheckBox specifyPaymentsCheckBox;
    protected MgRadioButton documentsRadioButton;
    protected MgRadioButton dispatchDocumentsRadioButton;
    protected MgCheckBox showVATInvoices;
    protected MgCheckBox specifyDetailedTaxInformation;
    protected MgRadioButton byVatDateField;
    protected MgRadioButton byIssuedDateField;
    protected MgCheckBox showByProductGroupsCheckBox;

    public AbstractSaleReportForm() {
        $$$setupUI$$$();
        putClientProperty("title", getTitle());
        setComponentName();
        documentsRadioButton.setSelected(true);
        showPointsCheckBox.setVisible(GlobalSettings.getInstance().isUsePoints());
        showByWorkstationGroupsCheckBox.setVisible(GlobalSettings.getInstance().isUseWorkstationGroups());
        showMetricTypeCheckBox.setVisible(false);
        specifyPaymentsCheckBox.setEnabled(false);

        showBySalesAgentCheckBox.setWidgetI18n(
                OrganizationUnitSettings.getInstance().isRestaurant()
                        ? I18n.widgetI18n("SaleReportForm.ShowWaitersCheckBoxLabel", "Show waiters")
                        : I18n.widgetI18n("SaleReportForm.ShowSalesAgentsCheckBoxLabel", "Show sales agents")
        );
        includedDocumentsJSelectField.setRenderer(new TextRenderer() {
            @Override
            public String render(Object obj) {
                return ((DocumentType)obj).toLocalizedString(true);
            }
        });
        includedDocumentsJSelectField.setOptions(Arrays.asList(
                DocumentType.INVOICE,
                DocumentType.INTERNAL_CONSUMPTION,
                DocumentType.REPRESENTATION,
                DocumentType.WRITE_OFF));
        includedDocumentsJSelectField.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateSpecifyPaymentsAndShowVATInvoicesCheckBox();
            }
        });
        updateSpecifyPaymentsAndShowVATInvoicesCheckBox();

        dispatchDocumentsRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateSelectFieldVisibility();
            }
        });
        updateSelectFieldVisibility();

        setBottomPanel(bottomPanel);

        setSeparatePagesCheckBoxVisible(false);

        updateBottomPanel();
    }

    private void setComponentName() {
        String clazzName = getClass().getSimpleName();
        showBySalesAgentCheckBox.setName(clazzName + ".showBySalesAgentCheckBox");
        showByDayCheckBox.setName(clazzName + ".showByDayCheckBox");
        includedDocumentsJSelectField.setName(clazzName + ".includedDocumentsJSelectField");
        showPointsCheckBox.setName(clazzName + ".showPointsCheckBox");
        showMetricTypeCheckBox.setName(clazzName + ".showMetricTypeCheckBox");
        showByWorkstationCheckBox.setName(clazzName + ".showByWorkstationCheckBox");
        showByWorkstationGroupsCheckBox.setName(clazzName + ".showByWorkstationGroupsCheckBox");
        specifyPaymentsCheckBox.setName(clazzName + ".specifyPaymentsCheckBox");
        documentsRadioButton.setName(clazzName + ".documentsRadioButton");
        dispatchDocumentsRadioButton.setName(clazzName + ".dispatchDocumentsRadioButton");
        showVATInvoices.setName(clazzName + ".showVATInvoices");
        specifyDetailedTaxInformation.setName(clazzName + ".specifyDetailedTaxInformation");
        byVatDateField.setName(clazzName + ".byVatDateField");
        byIssuedDateField.setName(clazzName + ".byIssuedDateField");
        showByProductGroupsCheckBox.setName(clazzName + ".showByProductGroupsCheckBox");
    }

    public abstract String getTitle();

    public abstract void updateBottomPanel();

    private void updateSpecifyPaymentsAndShowVATInvoicesCheckBox() {
        boolean selected = invoicesSelected();
        specifyPaymentsCheckBox.setEnabled(selected);
        showVATInvoices.setEnabled(selected);
        specifyDetailedTaxInformation.setEnabled(selected);
    }

    private boolean invoicesSelected() {
        return
                includedDocumentsJSelectField.getSelectedOptions().contains(DocumentType.INVOICE) &&
                        includedDocumentsJSelectField.isEnabled(DocumentType.INVOICE);
    }

    private void updateSelectFieldVisibility() {
        includedDocumentsJSelectField.setEnabledAll(!dispatchDocumentsSelected());
        updateSpecifyPaymentsAndShowVATInvoicesCheckBox();
    }

    private boolean dispatchDocumentsSelected() {
        return dispatchDocumentsRadioButton.isSelected();
    }

    private Set<DocumentType> getIncludedDocuments() {
        if (dispatchDocumentsSelected()) {
            return Collections.singleton(DocumentType.DISPATCH_DOCUMENT);
        } else {
            return includedDocumentsJSelectField.getSelectedOptions();
        }
    }

    @Override
    protected ReportData getReportData() {
        return new SaleReport(
                dateIntervalAndOrgUnitField.getDateInterval(),
                new HashSet(getSelectedOrganizationUnits()),
                getIncludedDocuments(),
                showBySalesAgentCheckBox.isSelected(),
                showByDayCheckBox.isSelected(),
                showPointsCheckBox.isSelected(),
                showByWorkstationCheckBox.isSelected(),
                showByWorkstationGroupsCheckBox.isSelected(),
                specifyPaymentsCheckBox.isSelectedAndEnabled(),
                showVATInvoices.isSelectedAndEnabled(),
                specifyDetailedTaxInformation.isSelectedAndEnabled(),
                byIssuedDateField.isSelected() ? ReportDateType.ISSUED_DATE : ReportDateType.VAT_DATE,
                showByProductGroupsCheckBox.isSelected(),
                getTitle()
        );
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
        bottomPanel.add(panel1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Include following in report:");
        mgLabel1.setZz_i18n("SaleReportForm.IncludeFollowingDocumentsInReport");
        panel1.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        documentsRadioButton = new MgRadioButton();
        documentsRadioButton.setText("Documents");
        documentsRadioButton.setZz_i18n("SaleReportForm.DocumentsRadioButton");
        panel1.add(documentsRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dispatchDocumentsRadioButton = new MgRadioButton();
        dispatchDocumentsRadioButton.setText("Dispatch documents");
        dispatchDocumentsRadioButton.setZz_i18n("SaleReportForm.DispatchDocumentsRadioButton");
        panel1.add(dispatchDocumentsRadioButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        includedDocumentsJSelectField = new JSelectField();
        includedDocumentsJSelectField.setMultipleSelection(true);
        includedDocumentsJSelectField.setName("SaleReportForm.includedDocumentsJSelectField");
        includedDocumentsJSelectField.setVerticalLayout(true);
        panel2.add(includedDocumentsJSelectField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 2, false));
        showVATInvoices = new MgCheckBox();
        showVATInvoices.setText("Show VAT invoices");
        showVATInvoices.setZz_i18n("SaleReportForm.ShowVATInvoices");
        panel2.add(showVATInvoices, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        specifyPaymentsCheckBox = new MgCheckBox();
        specifyPaymentsCheckBox.setText("Specify payments");
        specifyPaymentsCheckBox.setZz_i18n("SaleReportForm.SpecifyPayments");
        panel2.add(specifyPaymentsCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1));
        bottomPanel.add(panel3, new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        showBySalesAgentCheckBox = new MgCheckBox();
        showBySalesAgentCheckBox.setText("Specify by sales agent");
        panel3.add(showBySalesAgentCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showMetricTypeCheckBox = new MgCheckBox();
        showMetricTypeCheckBox.setText("Show metric type");
        showMetricTypeCheckBox.setZz_i18n("SaleReportForm.ShowMetricType");
        panel3.add(showMetricTypeCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        showByWorkstationCheckBox = new MgCheckBox();
        showByWorkstationCheckBox.setText("Specify by workstation");
        showByWorkstationCheckBox.setZz_i18n("SaleReportForm.ShowWorkstations");
        panel3.add(showByWorkstationCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showPointsCheckBox = new MgCheckBox();
        showPointsCheckBox.setText("Show points");
        showPointsCheckBox.setZz_i18n("SaleReportForm.ShowPoints");
        panel3.add(showPointsCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showByDayCheckBox = new MgCheckBox();
        showByDayCheckBox.setText("Specify by day");
        showByDayCheckBox.setZz_i18n("SaleReportForm.ShowDaysLabel");
        panel3.add(showByDayCheckBox, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showByWorkstationGroupsCheckBox = new MgCheckBox();
        showByWorkstationGroupsCheckBox.setText("Specify by workstation groups");
        showByWorkstationGroupsCheckBox.setZz_i18n("SaleReportForm.ShowWorkstationGroups");
        panel3.add(showByWorkstationGroupsCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        specifyDetailedTaxInformation = new MgCheckBox();
        specifyDetailedTaxInformation.setSelected(false);
        specifyDetailedTaxInformation.setText("Specify detailed tax information");
        specifyDetailedTaxInformation.setZz_i18n("SaleReportForm.SpecifyDetailedTaxInformation");
        panel3.add(specifyDetailedTaxInformation, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showByProductGroupsCheckBox = new MgCheckBox();
        showByProductGroupsCheckBox.setText("Specify by product groups");
        showByProductGroupsCheckBox.setZz_i18n("SaleReportForm.ShowByProductGroups");
        panel3.add(showByProductGroupsCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        separator1.setOrientation(1);
        bottomPanel.add(separator1, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        bottomPanel.add(panel4, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Date used:");
        mgLabel2.setZz_i18n("VatReportByOrgUnitsForm.DateFieldLabel");
        panel4.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        byVatDateField = new MgRadioButton();
        byVatDateField.setSelected(true);
        byVatDateField.setText("By VAT date");
        byVatDateField.setZz_i18n("VatReportByOrgUnitsForm.ByVATDateLabel");
        panel4.add(byVatDateField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        byIssuedDateField = new MgRadioButton();
        byIssuedDateField.setSelected(false);
        byIssuedDateField.setText("By issued date");
        byIssuedDateField.setZz_i18n("VatReportByOrgUnitsForm.ByIssedDateLabel");
        panel4.add(byIssuedDateField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(documentsRadioButton);
        buttonGroup.add(dispatchDocumentsRadioButton);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(byIssuedDateField);
        buttonGroup.add(byVatDateField);
    }

    /**
     * @noinspection ALL
     */
    @Override
    public JComponent $$$getRootComponent$$$() {
        return bottomPanel;
    }
}
