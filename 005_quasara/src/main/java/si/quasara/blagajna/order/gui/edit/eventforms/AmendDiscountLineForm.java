/*
 * Shows a read-only comparison of a discount before and after an amend-discount event.
 * $$$setupUI$$$ lays out a two-by-two grid with labels in the left column and non-editable
 * discount fields on the right. updateForm fills both fields from the event each time it is
 * called, so one form instance can be reused for successive events.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.event.AmendDiscountLineEvent;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.mgwidget.MgLabel;

public class AmendDiscountLineForm implements EventForm<AmendDiscountLineEvent> {
  private JPanel mainPanel;
  private JDiscountField oldDiscountField;
  private JDiscountField newDiscountField;

  public AmendDiscountLineForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(AmendDiscountLineEvent orderEvent) {
    // A missing original or new discount line does not fail here. For example, an event with only
    // a new line passes null to the previous-discount field and the real discount to the new one.
    oldDiscountField.setDiscount(orderEvent.getOriginalDiscountLine() == null ?
        null : orderEvent.getOriginalDiscountLine().getDiscount());
    newDiscountField.setDiscount(orderEvent.getNewDiscountLine() == null ?
        null : orderEvent.getNewDiscountLine().getDiscount());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Two rows and two columns: row 0 holds the previous discount and row 1 the new one.
    mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Previous discount:");
    mgLabel1.setZz_i18n("DiscountEventField.PreviousDiscountLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    oldDiscountField = new JDiscountField();
    // Both fields are display-only, and this form never reads values back from them.
    oldDiscountField.setEditable(false);
    mainPanel.add(oldDiscountField, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("New discount:");
    mgLabel2.setZz_i18n("DiscountEventField.NewDiscountLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    newDiscountField = new JDiscountField();
    newDiscountField.setEditable(false);
    mainPanel.add(newDiscountField, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
