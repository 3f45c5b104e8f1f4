package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.gui.ProductTypeGroupsWithMenuParrentComboBox;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.draftprint.DraftPrintUtils;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class MealTicketPrintForm extends JPanel implements ActionComponent {

    private MgButton printButton;
    private MgTextField stevilkaOdlocbeField;
    private OrganizationUnitComboBox organizationUnitComboBox;
    private JDateIntervalTimeHideableChooser dateIntervalField;
    private MgIntegerField numberOfCopiesField;
    private JClose closeButton;
    private JPanel mainPanel;
    private ProductTypeGroupsWithMenuParrentComboBox productTypeGroupsWithMenuParentComboBox;

    public MealTicketPrintForm() {
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);

        loadFormState();

        printButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (dateIntervalField.getDateInterval() == null) throw new UserException("MealTicketPrintForm.DateIntervalShouldNotBeNull", "You must enter the date interval");
                saveFormState();
                Integer numberOfCopies = numberOfCopiesField.getValue();
                if (numberOfCopies == null) numberOfCopies = 1;
                for (int i = 0; i < numberOfCopies; i++) {
                    printTicket(i + 1);
                }

                fireActionPerformed("Close");
            }
        });
        closeButton.addActionListener(new ForwardingActionListener(this));
    }

    private void saveFormState() {
        InternalUserProperties internalUserProperties = User.currentUser().getInternalProperties();
        internalUserProperties.setProperty("MealTicketPrintForm.StevilkaOdlocbe", stevilkaOdlocbeField.getText());
        internalUserProperties.setProperty("MealTicketPrintForm.DateTimeInterval", dateIntervalField.getDateTimeInterval());
        internalUserProperties.setProperty("MealTicketPrintForm.NumberOfCopies", numberOfCopiesField.getValue());
        List<Long> selectedProductTypeGroupsId = getSelectedProductTypeGroupsId();
        internalUserProperties.setProperty("MealTicketPrintForm.ProductTypeGroups", selectedProductTypeGroupsId);
    }

    private void loadFormState() {
        InternalUserProperties internalUserProperties = User.currentUser().getInternalProperties();
        stevilkaOdlocbeField.setText(internalUserProperties.getProperty("MealTicketPrintForm.StevilkaOdlocbe"));
        dateIntervalField.setDateInterval(new DateInterval(internalUserProperties.getDateTimeIntervalProperty("MealTicketPrintForm.DateTimeInterval")));
        numberOfCopiesField.setValue(internalUserProperties.getIntProperty("MealTicketPrintForm.NumberOfCopies", 1));
        setSelecedProductTypeGroups(internalUserProperties.getListOfLongsProperty("MealTicketPrintForm.ProductTypeGroups"));

    }

    private void setSelecedProductTypeGroups(List<Long> ids) {
        Collection allItems = productTypeGroupsWithMenuParentComboBox.getAllItems();
        int index = 0;
        for (Object object : allItems) {
            ProductTypeGroup ptg = (ProductTypeGroup) productTypeGroupsWithMenuParentComboBox.getItemAt(index);
            if (ids.contains(ptg.getId())) {
                productTypeGroupsWithMenuParentComboBox.setItemSelected(object, true);

            }
            index++;
        }
    }

    private List<Long> getSelectedProductTypeGroupsId() {
        List<Long> ids = new ArrayList<>();
        Collection allItems = productTypeGroupsWithMenuParentComboBox.getAllItems();
        int index = 0;
        for (Object object : allItems) {
            if (productTypeGroupsWithMenuParentComboBox.isSelected(object)) {
                ProductTypeGroup ptg = (ProductTypeGroup) productTypeGroupsWithMenuParentComboBox.getItemAt(index);
                ids.add(ptg.getId());
            }
            index++;
        }
        return ids;
    }

    private void printTicket(int ticketNumber) {
        Party organizationUnit = organizationUnitComboBox.getOrganizationUnit();
        List<ProductTypeGroup> productTypeGroups = productTypeGroupsWithMenuParentComboBox.getSelectedObjectsAsList();
        DateInterval interval = dateIntervalField.getDateInterval();
        Date startDate = interval.getFromDate();
        Date endDate = interval.getToDate();
        Date currentDate = startDate;
        while (currentDate.before(endDate) || currentDate.equals(endDate)) {
            for (ProductTypeGroup ptg : productTypeGroups) {
                print(organizationUnit, ptg.getName(), currentDate);
            }
            currentDate = DateUtils.addDays(currentDate, 1);
        }
    }

    private void print(Party organizationUnit, String productTypeGroup, Date date) {
        String organizationUnitString = organizationUnit == null ? "<org enota ni izbrana>" : organizationUnit.getName();
        String productTypeString = productTypeGroup == null ? "<obrok ni izbran>" : productTypeGroup;
        String ticket = organizationUnitString + "\n" +
                "\u0160t. odlo\u010dbe: " + stevilkaOdlocbeField.getText() + "\n" +
                productTypeString + " - " +
                I18n.i18n(date, DateFormatKey.DAY_NAME_AND_SHORT_DATE);

        DraftPrintUtils.print(ticket.getBytes(), Workstation.currentWorkstation().getPosPrinter());
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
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
        mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Org. enota:");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("\u0160t. odlo\u010dbe:");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        printButton = new MgButton();
        printButton.setText("Tiskaj");
        panel1.add(printButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeButton = new JClose();
        panel1.add(closeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        stevilkaOdlocbeField = new MgTextField();
        stevilkaOdlocbeField.setColumns(10);
        mainPanel.add(stevilkaOdlocbeField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        organizationUnitComboBox = new OrganizationUnitComboBox();
        mainPanel.add(organizationUnitComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Tiskanje za datume od:");
        mainPanel.add(mgLabel3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalField = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        numberOfCopiesField = new MgIntegerField();
        numberOfCopiesField.setColumns(5);
        mainPanel.add(numberOfCopiesField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("\u0160tevilo bonov:");
        mainPanel.add(mgLabel4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeGroupsWithMenuParentComboBox = new ProductTypeGroupsWithMenuParrentComboBox();
        mainPanel.add(productTypeGroupsWithMenuParentComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Vrsta obroka:");
        mainPanel.add(mgLabel5, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
