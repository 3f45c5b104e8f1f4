/*
 * Builds a panel with a label that shows the event type as readable text, above a read-only,
 * scrollable text pane for the reason. updateForm accepts any OrderEvent and fills the reason only
 * when the event is an OpenEvent; for any other event, the pane is emptied.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.order.data.event.OpenEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextPane;

/**
 * Shows the opening or closing of an order: its type, and for an opening the reason given.
 */
public class LifeCycleEventForm implements EventForm<OrderEvent> {
  private JPanel mainPanel;
  private JLabel eventType;
  private MgTextPane reasonField;

  public LifeCycleEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(OrderEvent orderEvent) {
    eventType.setText(orderEvent.getHumanReadableOrderEventType());
    // Checking for OpenEvent before the cast keeps other event types from throwing
    // ClassCastException. Those events get an empty reason instead of the previous event's text.
    reasonField.setText(orderEvent instanceof OpenEvent ? ((OpenEvent) orderEvent).getReason() : "");
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
    eventType = new JLabel();
    // Placeholder text that updateForm replaces.
    eventType.setText("Label");
    mainPanel.add(eventType, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Reason:");
    mgLabel1.setZz_i18n("LifeCycleEventForm.ReasonLabel");
    mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
    JScrollPane scrollPane1 = new JScrollPane();
    // The scroll pane fills its cell in both directions and can grow, so the reason takes all
    // leftover height; that is why this form has no spacer row.
    mainPanel.add(scrollPane1, new GridConstraints(2, 0, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
    reasonField = new MgTextPane();
    reasonField.setEditable(false);
    scrollPane1.setViewportView(reasonField);
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
