/*
 * A Swing form that gathers options for a sales report grouped by user and packs them into a
 * UserSaleReport. The constructor builds the layout with $$$setupUI$$$ first, then sets the title,
 * a one-day default interval, the sort choices and the document-type options. Listeners on the
 * document field and on the three user radio buttons keep dependent controls enabled or disabled.
 * validateForm requires at least one document type. getReportData reads every control, and its
 * user lookup can throw a ValidationException when a "particular users" choice has no users
 * picked.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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
import si.quasara.blagajna.common.gui.UserMultiComboBox;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.DateUtils;

/**
 * Adds user, sort, document-type and display options to the date interval and organization unit
 * fields of the base form, and gives the base form its bottom panel.
 */
public class UserSaleReportForm extends DateIntervalAndOrgUnitReportForm {

    private MgCheckBox specifyPaymentsCheckBox;
    private MgCheckBox specifyDaysCheckBox;
    private JPanel mainPanel;
    private MgCheckBox showPointsCheckBox;
    private MgCheckBox showMetricTypeCheckBox;
    private JSelectField includedDocumentsJSelectField;
    private MgCheckBox renderChart;
    private MgComboBox orderByComboBox;
    private MgCheckBox specifyProductsCheckBox;
    private MgRadioButton allUsersRadioButton;
    private MgRadioButton particularActiveUserRadioButton;
    private UserMultiComboBox activeUserMultiComboBox;
    private UserMultiComboBox userMultiComboBox;
    private MgRadioButton particularUserRadioButton;

    public UserSaleReportForm() {
        // Must run first, because it creates every component field the rest of the constructor
        // uses; any call before it would hit null fields.
        $$$setupUI$$$();
        // The title depends on the organization unit's restaurant flag: waiters for restaurants,
        // sales agents otherwise.
        putClientProperty("title", OrganizationUnitSettings.getInstance().isRestaurant() ?
                I18n.i18n("UserSaleReportForm.Title.ByWaiters", "Sale report form (by waiters)") :
                I18n.i18n("UserSaleReportForm.Title.BySalesAgents", "Sale report form (by sales agents)"));
        Date today = DateUtils.today();
        // The default interval starts at DateUtils.today() and ends at the end of that same day.
        dateIntervalAndOrgUnitField.setDateInterval(new DateTimeInterval(today, DateUtils.getEndOfTheDay(today)));
        orderByComboBox.addItems(UserSaleReportOrder.values());
        orderByComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
        orderByComboBox.setDefaultSelectedItem(UserSaleReportOrder.BY_SALES_AGENT_NAME);
        // The points option is shown only when the global settings enable points.
        showPointsCheckBox.setVisible(GlobalSettings.getInstance().isUsePoints());
        includedDocumentsJSelectField.setRenderer(new TextRenderer() {
            @Override
            public String render(Object obj) {
                // The cast holds because every option passed to setOptions below is a
                // DocumentType.
                return ((DocumentType) obj).toLocalizedString(true);
            }
        });
        includedDocumentsJSelectField.setOptions(Arrays.asList(DocumentType.INVOICE,
                DocumentType.INTERNAL_CONSUMPTION, DocumentType.REPRESENTATION, DocumentType.WRITE_OFF,
                DocumentType.DISPATCH_DOCUMENT));
        // Keeps the document types and the payments option consistent. If DISPATCH_DOCUMENT is
        // selected, setEnabledAll(false) and selectAll(false) are called with DISPATCH_DOCUMENT in
        // the extra array, and payments are disabled. Otherwise all options are re-enabled, and
        // payments are enabled only if INVOICE is selected. Example: selecting INVOICE and
        // REPRESENTATION enables payments; adding DISPATCH_DOCUMENT then disables it again.
        includedDocumentsJSelectField.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {

                JSelectField selectField = (JSelectField) e.getSource();
                Set selectedOptions = selectField.getSelectedOptions();

                if (selectedOptions.contains(DocumentType.DISPATCH_DOCUMENT)) {
                    selectField.setEnabledAll(false, new Object[]{DocumentType.DISPATCH_DOCUMENT});
                    selectField.selectAll(false, new Object[]{DocumentType.DISPATCH_DOCUMENT});
                    specifyPaymentsCheckBox.setEnabled(false);
                } else {
                    selectField.setEnabledAll(true);
                    boolean invoicesChecked = selectedOptions.contains(DocumentType.INVOICE);
                    specifyPaymentsCheckBox.setEnabled(invoicesChecked);
                }
            }
        });

        // This default leaves both user combo boxes disabled once updateUserComboBoxes runs in
        // addNotify.
        allUsersRadioButton.setSelected(true);
        // One listener serves all three radio buttons, because it only re-reads which button is
        // selected.
        ActionListener actionListener = getActionListener();
        allUsersRadioButton.addActionListener(actionListener);
        particularActiveUserRadioButton.addActionListener(actionListener);
        particularUserRadioButton.addActionListener(actionListener);

        // mainPanel, built by $$$setupUI$$$, is placed below the base form's own fields.
        setBottomPanel(mainPanel);
        setSeparatePagesCheckBoxVisible(false);
        // An empty text is shown when every user is selected, in both combo boxes.
        activeUserMultiComboBox.setAllSelectedText("");
        userMultiComboBox.setAllSelectedText("");
    }

    @Override
    public void addNotify() {
        super.addNotify();
        updateUserComboBoxes();
    }

    private ActionListener getActionListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateUserComboBoxes();
            }
        };
    }

    /**
     * Each combo box is enabled only while its own radio button is selected. The ButtonGroup
     * allows at most one of them to be selected at a time.
     */
    private void updateUserComboBoxes() {
        activeUserMultiComboBox.setEnabled(particularActiveUserRadioButton.isSelected());
        userMultiComboBox.setEnabled(particularUserRadioButton.isSelected());
    }

    @Override
    protected void validateForm() {
        super.validateForm();
        if (includedDocumentsJSelectField.getSelectedOptions().isEmpty()) {
            throw new ValidationException(I18n.i18n("UserSaleReportForm.NoDocumentTypeSelectedException",
                    "You must select at least one document type!"));
        }
    }

    @Override
    protected ReportData getReportData() {
        return new UserSaleReport(getSelectedOrganizationUnits(),
                dateIntervalAndOrgUnitField.isByOrganizationUnitRadioButtonSelected(),
                getUsers(),
                dateIntervalAndOrgUnitField.getDateInterval(),
                specifyPaymentsCheckBox.isSelectedAndEnabled(),
                specifyDaysCheckBox.isSelected(),
                showPointsCheckBox.isSelected(),
                includedDocumentsJSelectField.getSelectedOptions(),
                showMetricTypeCheckBox.isSelected(),
                renderChart.isSelected(),
                (UserSaleReportOrder) orderByComboBox.getSelectedItem(),
                specifyProductsCheckBox.isSelected());
    }

    private List<User> getUsers() {
        // An empty list is passed when the all-users button is selected. Otherwise the users
        // picked in the combo box that matches the selected radio button are used.
        return allUsersRadioButton.isSelected() ? new ArrayList<User>() : getSelectedUsers();
    }

    /**
     * Reads the combo box of whichever "particular users" button is selected. If that combo box
     * has no users, or neither button is selected, the list is empty and a ValidationException is
     * thrown, using the message key of the work log filter form.
     */
    private List<User> getSelectedUsers() {
        List<User> selectedUsers = new ArrayList<User>();
        if (particularUserRadioButton.isSelected()) {
            selectedUsers = userMultiComboBox.getSelectedUsers();
        } else if (particularActiveUserRadioButton.isSelected()) {
            selectedUsers = activeUserMultiComboBox.getSelectedUsers();
        }
        if (selectedUsers.isEmpty()) {
            throw new ValidationException(I18n.i18n("WorkLogFilterForm.NoUsersSelectedException", "You must select at least one user!"));
        }
        return selectedUsers;
    }

    /**
     * Creates userMultiComboBox with a true argument before $$$setupUI$$$ configures and places
     * it. activeUserMultiComboBox, in contrast, is built inside $$$setupUI$$$ with the no-argument
     * constructor.
     */
    private void createUIComponents() {
        userMultiComboBox = new UserMultiComboBox(true);
    }

    // Builds the form layout as laid out in the GUI designer.
    private void $$$setupUI$$$() {
        // Must precede the layout code, because userMultiComboBox is used without being created
        // here.
        createUIComponents();
        mainPanel = new JPanel();
        // Four rows: user label and user panel, sort label and combo box, a horizontal separator
        // spanning both columns, and the options panel spanning both columns.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        JPanel optionsPanel = new JPanel();
        // Two rows by three columns: the check boxes span both rows in column 0, a vertical
        // separator sits in column 1, and the document label above the document field fills column
        // 2.
        optionsPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(optionsPanel, new GridConstraints(3, 0, 1, 2, 0, 3, 5, 3, null, null, null, 0, false));
        JSeparator verticalSeparator = new JSeparator();
        // 1 is JSeparator.VERTICAL (SwingConstants.VERTICAL).
        verticalSeparator.setOrientation(1);
        optionsPanel.add(verticalSeparator, new GridConstraints(0, 1, 2, 1, 0, 3, 0, 4, null, null, null, 0, false));
        MgLabel includedDocumentsLabel = new MgLabel();
        includedDocumentsLabel.setText("Include following documents in report:");
        includedDocumentsLabel.setZz_i18n("UserSaleReportForm.IncludeFollowingDocumentsInReport");
        optionsPanel.add(includedDocumentsLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        includedDocumentsJSelectField = new JSelectField();
        includedDocumentsJSelectField.setMultipleSelection(true);
        includedDocumentsJSelectField.setName("UserSaleReportForm.includedDocumentsJSelectField");
        includedDocumentsJSelectField.setVerticalLayout(true);
        optionsPanel.add(includedDocumentsJSelectField,
                new GridConstraints(1, 2, 1, 1, 9, 0, 4, 4, null, null, null, 0, false));
        JPanel checkBoxPanel = new JPanel();
        // Six rows, one per check box. The grid row, not the order of the add calls, sets the
        // order on screen, so the chart option (row 3) appears above payments (row 4).
        checkBoxPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1));
        optionsPanel.add(checkBoxPanel, new GridConstraints(0, 0, 2, 1, 0, 3, 3, 3, null, null, null, 0, false));
        showMetricTypeCheckBox = new MgCheckBox();
        showMetricTypeCheckBox.setText("Show metric type");
        showMetricTypeCheckBox.setZz_i18n("UserSaleReportForm.ShowMetricType");
        checkBoxPanel.add(showMetricTypeCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        showPointsCheckBox = new MgCheckBox();
        showPointsCheckBox.setText("Show points");
        showPointsCheckBox.setZz_i18n("UserSaleReportForm.ShowPoints");
        checkBoxPanel.add(showPointsCheckBox,
                new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, new Dimension(84, 27), null, 0, false));
        specifyDaysCheckBox = new MgCheckBox();
        specifyDaysCheckBox.setText("Specify by days");
        specifyDaysCheckBox.setZz_i18n("UserSaleReportForm.SpecifyDays");
        checkBoxPanel.add(specifyDaysCheckBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        specifyPaymentsCheckBox = new MgCheckBox();
        // Starts disabled and stays so until the document-type listener sees INVOICE selected
        // without DISPATCH_DOCUMENT.
        specifyPaymentsCheckBox.setEnabled(false);
        specifyPaymentsCheckBox.setText("Specify payments");
        specifyPaymentsCheckBox.setZz_i18n("UserSaleReportForm.SpecifyPayments");
        checkBoxPanel.add(specifyPaymentsCheckBox, new GridConstraints(4, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        renderChart = new MgCheckBox();
        renderChart.setText("Render Chart");
        renderChart.setZz_i18n("UserSaleReportForm.RenderChart");
        checkBoxPanel.add(renderChart, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        specifyProductsCheckBox = new MgCheckBox();
        specifyProductsCheckBox.setEnabled(true);
        specifyProductsCheckBox.setText("Specify products");
        specifyProductsCheckBox.setZz_i18n("UserSaleReportForm.SpecifyProducts");
        checkBoxPanel.add(specifyProductsCheckBox, new GridConstraints(5, 0, 1, 1, 9, 0, 3, 4, null, null, null, 0, false));
        orderByComboBox = new MgComboBox();
        orderByComboBox.setName("UserSaleReportForm.orderByComboBox");
        mainPanel.add(orderByComboBox, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel selectSortLabel = new MgLabel();
        selectSortLabel.setText("Select sort");
        selectSortLabel.setZz_i18n("UserSaleReportForm.SelectSortLabel");
        mainPanel.add(selectSortLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        JPanel userPanel = new JPanel();
        // Three rows: the all-users button across both columns, then each "particular users"
        // button with its combo box in the next column.
        userPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(userPanel, new GridConstraints(0, 1, 1, 1, 8, 2, 0, 0, null, null, null, 0, false));
        allUsersRadioButton = new MgRadioButton();
        allUsersRadioButton.setText("All users (deleted included)");
        allUsersRadioButton.setZz_i18n("UserSaleReportForm.AllUsersLabel");
        userPanel.add(allUsersRadioButton, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 3, null, null, null, 0, false));
        particularActiveUserRadioButton = new MgRadioButton();
        particularActiveUserRadioButton.setText("Particular users only:");
        particularActiveUserRadioButton.setZz_i18n("UserSaleReportForm.ParticularActiveUsers");
        userPanel.add(particularActiveUserRadioButton,
                new GridConstraints(1, 0, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        activeUserMultiComboBox = new UserMultiComboBox();
        // The all-items option is turned off in both combo boxes, so all users can only be chosen
        // with the all-users button.
        activeUserMultiComboBox.setAllItemsOptionEnabled(false);
        activeUserMultiComboBox.setName("UserSaleReportForm.activeUserMultiComboBox");
        userPanel.add(activeUserMultiComboBox, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        userMultiComboBox.setAllItemsOptionEnabled(false);
        userMultiComboBox.setName("UserSaleReportForm.userMultiComboBox");
        userPanel.add(userMultiComboBox, new GridConstraints(2, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        particularUserRadioButton = new MgRadioButton();
        particularUserRadioButton.setText("Particular users only:");
        particularUserRadioButton.setZz_i18n("UserSaleReportForm.ParticularUsers");
        userPanel.add(particularUserRadioButton, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
        MgLabel userLabel = new MgLabel();
        userLabel.setFocusTraversalPolicyProvider(true);
        userLabel.setText("Select user");
        userLabel.setZz_i18n("UserSaleReportForm.UserLabel");
        mainPanel.add(userLabel, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        JSeparator horizontalSeparator = new JSeparator();
        mainPanel.add(horizontalSeparator, new GridConstraints(2, 0, 1, 2, 0, 3, 4, 0, null, null, null, 0, false));
        // Makes the three user radio buttons mutually exclusive, which updateUserComboBoxes and
        // getSelectedUsers rely on.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(allUsersRadioButton);
        buttonGroup.add(particularActiveUserRadioButton);
        buttonGroup.add(particularUserRadioButton);
    }

    @Override
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
