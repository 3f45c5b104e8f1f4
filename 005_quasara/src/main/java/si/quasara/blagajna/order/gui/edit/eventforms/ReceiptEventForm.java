/*
 * Builds a read-only panel with the document number, net total and gross total of a ReceiptEvent,
 * laid out as three label and field rows above a spacer. $$$setupUI$$$ runs in the constructor and
 * creates the fields. updateForm then overwrites them from whatever event it receives, emptying
 * any value the event lacks. Totals are turned into text through I18n.i18n.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.event.ReceiptEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Shows the receipt of goods: its receipt document and totals.
 */
public class ReceiptEventForm implements EventForm<ReceiptEvent> {
  private JPanel mainPanel;
  private MgTextField documentField;
  private MgTextField netTotalField;
  private MgTextField grossTotalField;

  public ReceiptEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(ReceiptEvent receiptEvent) {
    // When a receipt document is present, the field shows the full number of that document's
    // number. The number itself is read without a null check, so a document must carry one.
    documentField.setText(receiptEvent.getReceiptDocument() == null ? "" : receiptEvent.getReceiptDocument().getNumber().getFullNumber());
    // Net and gross totals are each checked for null and shown empty when missing, rather than
    // being passed to I18n.i18n.
    netTotalField.setText(receiptEvent.getNetTotal() == null ? "" : I18n.i18n(receiptEvent.getNetTotal()));
    grossTotalField.setText(receiptEvent.getGrossTotal() == null ? "" : I18n.i18n(receiptEvent.getGrossTotal()));
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Four rows by two columns: three label and field pairs, and a last row holding a spacer
    // across both columns that takes spare height.
    mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Document:");
    mgLabel1.setZz_i18n("ReceiptEventForm.DocumentLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    documentField = new MgTextField();
    documentField.setEditable(false);
    // A width of 300 is the preferred size; -1 leaves the height to the field.
    mainPanel.add(documentField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("Net total:");
    mgLabel2.setZz_i18n("ReceiptEventForm.NetTotalLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    netTotalField = new MgTextField();
    netTotalField.setEditable(false);
    mainPanel.add(netTotalField,
        new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel3 = new MgLabel();
    mgLabel3.setText("Gross total:");
    mgLabel3.setZz_i18n("ReceiptEventForm.GrossTotalLabel");
    mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    grossTotalField = new MgTextField();
    grossTotalField.setEditable(false);
    mainPanel.add(grossTotalField,
        new GridConstraints(2, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    mainPanel.add(new Spacer(), new GridConstraints(3, 0, 1, 2, 0, 2, 1, 6, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
