/*
 * Builds a read-only panel for a ConsignmentEvent that shows the document number and the names of
 * the source and target inventories. The constructor lays out three label and field rows and a
 * spacer through $$$setupUI$$$. updateForm then overwrites all three fields from each event it is
 * given. Missing parts of the event become empty fields, so nothing from an earlier event remains.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.event.ConsignmentEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Shows a consignment: its document and the inventories the goods moved between.
 */
public class ConsignmentEventForm implements EventForm<ConsignmentEvent> {
  private JPanel mainPanel;
  private MgTextField documentField;
  private MgTextField fromInventoryField;
  private MgTextField toInventoryField;

  public ConsignmentEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(ConsignmentEvent consignmentEvent) {
    // The document is shown as the full number of the event's number object; with no number, the
    // field is emptied.
    documentField.setText(consignmentEvent.getNumber() == null ? "" : consignmentEvent.getNumber().getFullNumber());
    // Inventories appear by name only; a null inventory on either side gives an empty field.
    fromInventoryField.setText(consignmentEvent.getFromInventory() == null ? "" : consignmentEvent.getFromInventory().getName());
    toInventoryField.setText(consignmentEvent.getToInventory() == null ? "" : consignmentEvent.getToInventory().getName());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Four rows by two columns: rows 0 to 2 hold the label and field pairs, and row 3 holds a
    // spacer spanning both columns.
    mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Document:");
    mgLabel1.setZz_i18n("ConsignmentEventForm.DocumentLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    documentField = new MgTextField();
    documentField.setEditable(false);
    // The preferred width is 300 with the height left unset (-1); the field fills its cell
    // horizontally.
    mainPanel.add(documentField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("From inventory:");
    mgLabel2.setZz_i18n("ConsignmentEventForm.FromInventoryLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    fromInventoryField = new MgTextField();
    fromInventoryField.setEditable(false);
    mainPanel.add(fromInventoryField,
        new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel3 = new MgLabel();
    mgLabel3.setText("To inventory:");
    mgLabel3.setZz_i18n("ConsignmentEventForm.ToInventoryLabel");
    mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    toInventoryField = new MgTextField();
    toInventoryField.setEditable(false);
    mainPanel.add(toInventoryField,
        new GridConstraints(2, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    // The spacer grows vertically to take leftover height, which keeps the three rows at the top.
    mainPanel.add(new Spacer(), new GridConstraints(3, 0, 1, 2, 0, 2, 1, 6, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
