/*
 * Shows cancellation-type order events: a human-readable event type line and, below it, the reason
 * text in a read-only scrolling pane. updateForm accepts any OrderEvent and always refreshes the
 * type label. It fills the reason only when the event is a CancelEvent or a CancelInvoiceEvent.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.order.data.event.CancelEvent;
import si.quasara.blagajna.order.data.event.CancelInvoiceEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextPane;

public class CancelEventForm implements EventForm<OrderEvent> {
  private JPanel mainPanel;
  private JLabel eventType;
  private MgTextPane reasonField;

  public CancelEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(OrderEvent orderEvent) {
    eventType.setText(orderEvent.getHumanReadableOrderEventType());
    // The two type checks are independent. For any other event type neither one matches, and
    // reasonField keeps whatever text it held before this call.
    if (orderEvent instanceof CancelEvent) {
      CancelEvent cancelEvent = (CancelEvent) orderEvent;
      reasonField.setText(cancelEvent.getReason());
    }
    if (orderEvent instanceof CancelInvoiceEvent) {
      CancelInvoiceEvent cancelInvoiceEvent = (CancelInvoiceEvent) orderEvent;
      reasonField.setText(cancelInvoiceEvent.getReason());
    }
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Three rows in one column: event type in row 0, the Reason label in row 1 and the scroll pane
    // in row 2. These rows come from the GridConstraints, not from the order in which components
    // are added.
    mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
    eventType = new JLabel();
    eventType.setText("Label");
    mainPanel.add(eventType, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    JScrollPane scrollPane1 = new JScrollPane();
    // Only the scroll pane may grow in both directions, so extra height goes to the reason text.
    mainPanel.add(scrollPane1, new GridConstraints(2, 0, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
    reasonField = new MgTextPane();
    // Not editable but still enabled, so the reason text can be selected and scrolled.
    reasonField.setEditable(false);
    reasonField.setEnabled(true);
    scrollPane1.setViewportView(reasonField);
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Reason:");
    mgLabel1.setZz_i18n("CancelEventForm.ReasonLabel");
    mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
