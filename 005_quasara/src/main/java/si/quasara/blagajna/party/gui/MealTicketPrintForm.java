/*
 * Prints meal tickets as plain text to the current workstation's POS printer. It prints one ticket
 * for each day of the chosen interval, for each selected meal group, and repeats the whole run
 * once per requested copy. The inputs are restored from the current user's internal properties
 * when the panel is built. They are saved again on each print, after the interval check passes and
 * before any ticket is printed. When printing finishes the panel fires a "Close" action to its
 * listeners, and the close button's events are forwarded the same way.
 */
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
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

/**
 * za tiskanje bonov za vrste obroka
 */
public class MealTicketPrintForm extends JPanel implements ActionComponent {

  private MgButton printButton;
  /**
   * Its text is printed on every ticket and is kept between sessions in the user properties.
   */
  private MgTextField stevilkaOdlocbeField;
  private OrganizationUnitComboBox organizationUnitComboBox;
  private JDateIntervalChooser dateIntervalField;
  /**
   * Sets how many times the full run over days and groups is repeated. It starts at 1 when nothing
   * is stored.
   */
  private MgIntegerField numberOfCopiesField;
  private JClose closeButton;
  private JPanel mainPanel;
  private ProductTypeGroupsWithMenuParrentComboBox productTypeGroupsWithMenuParentComboBox;

  public MealTicketPrintForm() {
    super(new BorderLayout());

    // The layout must be built first, because add(mainPanel) and loadFormState both use the
    // components it creates. Called earlier, they would hit null fields.
    $$$setupUI$$$();
    add(mainPanel);
    loadFormState();

    printButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
         // The interval is checked before anything is saved, so a missing interval is never
         // stored. The UserException stops the handler before any printing.
         if (MealTicketPrintForm.this.dateIntervalField.getDateInterval(false) == null) {
            throw new UserException("MealTicketPrintForm.DateIntervalShouldNotBeNull", "You must enter the date interval");
         }

          // State is saved before printing, so the entered values are kept even if a print call
          // fails.
          saveFormState();

          Integer numberOfCopies = MealTicketPrintForm.this.numberOfCopiesField.getValue();
          // An empty copies field means one copy. A value of zero or less prints nothing but still
          // fires "Close". For example, 2 copies over 3 days with 2 groups gives 2 × 3 × 2 = 12
          // tickets.
          if (numberOfCopies == null) {
            numberOfCopies = 1;
          }

          for(int i = 0; i < numberOfCopies; i ++){
            // Copies are numbered from 1 when passed to printTicket.
            printTicket(i + 1);
          }

          // Listeners receive "Close" only after every copy has been printed.
          MealTicketPrintForm.this.fireActionPerformed("Close");
        }
      });

    closeButton.addActionListener(new ForwardingActionListener(this));
  }

  /**
   * Builds a 7-row, 2-column grid with labels on the left and inputs on the right. The rows are:
   * org unit, decision number, meal type, date interval, copies, a spacer, and the button row.
   * Components are added out of row order; the GridConstraints row argument decides where each one
   * sits.
   */
  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
    final MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Org. enota:");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("Št. odločbe:");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    // The button panel sits in the last row, anchored to the right-hand side.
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
    dateIntervalField = new JDateIntervalChooser();
    mainPanel.add(dateIntervalField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    // The spacer in row 5 wants to grow vertically, so extra height collects there and the buttons
    // stay at the bottom.
    mainPanel.add(spacer1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    numberOfCopiesField = new MgIntegerField();
    numberOfCopiesField.setColumns(5);
    mainPanel.add(numberOfCopiesField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel4 = new MgLabel();
    mgLabel4.setText("Število bonov:");
    mainPanel.add(mgLabel4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    productTypeGroupsWithMenuParentComboBox = new ProductTypeGroupsWithMenuParrentComboBox();
    mainPanel.add(productTypeGroupsWithMenuParentComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final MgLabel mgLabel5 = new MgLabel();
    mgLabel5.setText("Vrsta obroka:");
    mainPanel.add(mgLabel5, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * Returns the designer-built panel rather than this wrapper.
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }

  /**
   * Every key is prefixed with the form name. Meal groups are stored as a list of ids, not as
   * objects, and are matched back to combo items by id in loadFormState.
   */
  private void saveFormState() {
    InternalUserProperties internalUserProperties = User.currentUser().getInternalProperties();
    internalUserProperties.setProperty("MealTicketPrintForm.StevilkaOdlocbe", stevilkaOdlocbeField.getText());
    internalUserProperties.setProperty("MealTicketPrintForm.DateTimeInterval", dateIntervalField.getDateTimeInterval());
    internalUserProperties.setProperty("MealTicketPrintForm.NumberOfCopies", numberOfCopiesField.getValue());
    List<Long> ptgIds = getSelectedProductTypeGroupsId();
    internalUserProperties.setProperty("MealTicketPrintForm.ProductTypeGroups", ptgIds);
  }

  /**
   * Each setter mirrors a key written by saveFormState. The copies field falls back to 1 through
   * the default argument.
   */
  private void loadFormState() {
    InternalUserProperties internalUserProperties = User.currentUser().getInternalProperties();
    stevilkaOdlocbeField.setText(internalUserProperties.getProperty("MealTicketPrintForm.StevilkaOdlocbe"));
    // The stored value is a date-time interval, which is wrapped in a DateInterval for the
    // chooser.
    dateIntervalField.setDateInterval(new DateInterval(internalUserProperties.getDateTimeIntervalProperty("MealTicketPrintForm.DateTimeInterval")));
    numberOfCopiesField.setValue(internalUserProperties.getIntProperty("MealTicketPrintForm.NumberOfCopies", 1));
    setSelecedProductTypeGroups(internalUserProperties.getListOfLongsProperty("MealTicketPrintForm.ProductTypeGroups"));
  }

  /**
   * Pairs each element of getAllItems with the combo item at the same index via the counter. This
   * assumes both follow the same order. Items whose ids appear in the list are selected. Nothing
   * is ever deselected, and stored ids with no matching item are ignored.
   */
  private void setSelecedProductTypeGroups(List<Long> productTypeGroupsId){

    Collection<?> productTypeGroups = productTypeGroupsWithMenuParentComboBox.getAllItems();
    int counter = 0;

    for (Object productTypeGroup: productTypeGroups){
      ProductTypeGroup ptg = (ProductTypeGroup)productTypeGroupsWithMenuParentComboBox.getItemAt(counter);

      if (productTypeGroupsId.contains(ptg.getId())) {
        productTypeGroupsWithMenuParentComboBox.setItemSelected(productTypeGroup, true);
      }
      counter++;
    }

  }

  /**
   * Uses the same index pairing as setSelecedProductTypeGroups and returns ids in item order. If
   * nothing is selected, the result is an empty list.
   */
  private List<Long> getSelectedProductTypeGroupsId(){
    List<Long> productTypeGroupIds = new ArrayList<>();
    Collection<?> productTypeGroups = productTypeGroupsWithMenuParentComboBox.getAllItems();
    int counter = 0;

    for (Object productTypeGroup: productTypeGroups){
      if (productTypeGroupsWithMenuParentComboBox.isSelected(productTypeGroup)) {
        ProductTypeGroup ptg = (ProductTypeGroup) productTypeGroupsWithMenuParentComboBox.getItemAt(counter);
        productTypeGroupIds.add(ptg.getId());
      }
      counter++;
    }
    return productTypeGroupIds;
  }

  /**
   * Walks the days from fromDate through toDate inclusive, one day at a time, printing one ticket
   * per selected group for each day. For example, Monday to Wednesday with groups A and B prints
   * A-Mon, B-Mon, A-Tue, B-Tue, A-Wed, B-Wed. If fromDate is after toDate, nothing is printed.
   */
  private void printTicket(int numberOfTicket) {
    Party organizationUnit = organizationUnitComboBox.getOrganizationUnit();
    List<ProductTypeGroup> productTypeGroups = productTypeGroupsWithMenuParentComboBox.getSelectedObjectsAsList();

    // This uses the no-argument getDateInterval, while the button handler checked the result of
    // getDateInterval(false).
    DateInterval dateInterval = dateIntervalField.getDateInterval();
    Date fromDate = dateInterval.getFromDate();
    Date toDate = dateInterval.getToDate();

    Date printDate = fromDate;
    while (printDate.before(toDate) || printDate.equals(toDate)) {
      for (ProductTypeGroup productTypeGroup : productTypeGroups) {
        // Only the group's name is passed. A null name prints the "no meal chosen" placeholder.
        print(organizationUnit, productTypeGroup.getName(), printDate);
      }
      printDate = DateUtils.addDays(printDate, 1);
    }
  }

  private void print(Party organizationUnit, String productTypeGroup, Date date) {
    // Builds a three-line ticket: the org unit name (or a placeholder when none is chosen), the
    // decision number, and the meal name followed by the date with its day name.
    String content = (organizationUnit == null ? "<org enota ni izbrana>" : organizationUnit.getName()) + "\n"
      + "Št. odločbe: " + stevilkaOdlocbeField.getText() + "\n"
      + (productTypeGroup == null ? "<obrok ni izbran>" : productTypeGroup) + " - "
      + I18n.i18n(date, DateFormatKey.DAY_NAME_AND_SHORT_DATE);
    // String.getBytes() with no argument encodes with the platform's default charset. Each call
    // sends one ticket to the workstation's POS printer.
    DraftPrintUtils.print(content.getBytes(), Workstation.currentWorkstation().getPosPrinter());
  }

 @Override
  public void addActionListener(ActionListener listener) {
    // Listeners are kept in the listenerList inherited from JComponent, under the ActionListener
    // class key.
    listenerList.add(ActionListener.class, listener);
  }

  public void removeActionListener(ActionListener listener) {
    listenerList.remove(ActionListener.class, listener);
  }

  protected void fireActionPerformed(String actionCommand) {
    // This panel is the event source, and the command string is passed through unchanged.
    ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    for (final ActionListener listener : listenerList.getListeners(ActionListener.class)) {
      listener.actionPerformed(actionEvent);
    }
  }

}
