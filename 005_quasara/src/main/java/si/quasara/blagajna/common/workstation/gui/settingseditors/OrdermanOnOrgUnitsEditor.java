/*
 * Edits Orderman settings for organization units as a value with two positions: position 0 is the
 * server address text field and position 1 is the payment-selection-on-receipt checkbox. Each
 * sub-field forwards its changes with its own position. setData and getData go through
 * PartialGuiFieldHelper, so the value is an Object[] of two entries in that order.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.workstation.gui.ForwardingPartialGuiFieldListener;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

public class OrdermanOnOrgUnitsEditor extends JPartialGuiFieldsPanel implements PartialGuiField {
  private MgTextField ordermanServerAddressField;
  private MgCheckBox paymentSelectionOnReceiptCheckbox;
  private JPanel mainPanel;

  private List<? extends GuiField> components;

  public OrdermanOnOrgUnitsEditor() {
    $$$setupUI$$$();
    // No layout is set, so mainPanel sits in the FlowLayout that JPanel gives this panel by
    // default.
    add(mainPanel);
    ordermanServerAddressField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
    paymentSelectionOnReceiptCheckbox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
    // The list order must match the positions passed to the listeners above.
    components = Arrays.asList(ordermanServerAddressField, paymentSelectionOnReceiptCheckbox);
  }

  @Override
  public Object getPartialData(int position) {
    return components.get(position).getData();
  }

  @Override
  public void setPartialData(Object data, int position) {
    components.get(position).setData(data);
  }

  @Override
  public void setData(Object data) {
    PartialGuiFieldHelper.setData(this, data, components.size());
  }

  @Override
  public Object getData() {
    // Returns a new two-element array, for example {address text, checkbox value}, filled by
    // calling getPartialData for positions 0 and 1.
    return PartialGuiFieldHelper.getData(this, components.size());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    ordermanServerAddressField = new MgTextField();
    // The address field asks for a preferred width of 150.
    mainPanel.add(ordermanServerAddressField, new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
    final MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Orderman server address:");
    mgLabel1.setZz_i18n("OrdermanOnOrgUnitsEditor.OrdermanServerAddressLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    paymentSelectionOnReceiptCheckbox = new MgCheckBox();
    paymentSelectionOnReceiptCheckbox.setText("Payment method selection on receipt");
    paymentSelectionOnReceiptCheckbox.setZz_i18n("OrdermanOnOrgUnitsEditor.PaymentSelectionOnReceiptCheckBox");
    // The checkbox spans both grid columns of the second row, under the label and the address
    // field.
    mainPanel.add(paymentSelectionOnReceiptCheckbox, new GridConstraints(1, 0, 1, 2, 8, 0, 3, 0, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
