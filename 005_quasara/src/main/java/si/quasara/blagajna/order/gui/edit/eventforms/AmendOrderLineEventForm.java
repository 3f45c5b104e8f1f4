/*
 * Displays an amend-order-line event as the reason text plus the old and new order lines, each
 * rendered by its own OrderLineEventForm. The constructor builds the grid: reason in row 0,
 * old-line panel in row 1 and new-line panel in row 2. It then processes the titled borders and
 * plugs one sub-form into each line panel. updateForm refreshes both sub-forms and hides whichever
 * line panel has no line.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.event.AmendOrderLineEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class AmendOrderLineEventForm implements EventForm<AmendOrderLineEvent> {
  private JPanel mainPanel;
  private MgTextField reasonTextField;
  private OrderLineEventForm oldOrderLineEventForm;
  private OrderLineEventForm newOrderLineEventForm;
  private JPanel newLinePanel;
  private JPanel oldLinePanel;

  public AmendOrderLineEventForm() {
    $$$setupUI$$$();
    // Runs after $$$setupUI$$$ because the titled borders it works on are only created there.
    MgWidgetUtils.i18nTitledBorders(mainPanel);

    oldOrderLineEventForm = new OrderLineEventForm();
    // Replaces the designer's one-cell grid layout with BorderLayout. The sub-form added without
    // constraints then goes to the centre and fills the titled panel.
    oldLinePanel.setLayout(new BorderLayout());
    oldLinePanel.add(oldOrderLineEventForm.getComponent());

    newOrderLineEventForm = new OrderLineEventForm();
    newLinePanel.setLayout(new BorderLayout());
    newLinePanel.add(newOrderLineEventForm.getComponent());
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(AmendOrderLineEvent amendOrderLineEvent) {
    // The old-line form gets the original line first and the new line second. The new-line form
    // below gets them in the mirrored order, so each sub-form sees its own line followed by the
    // other one.
    oldOrderLineEventForm.updateForm(
        amendOrderLineEvent.getOriginalOrderLine(),
        amendOrderLineEvent.getNewOrderLine()
    );
    // When an event has no original line, such as one that only adds a line, the old panel is
    // hidden and only the new one shows. The same rule hides the new panel when the new line is
    // missing.
    oldLinePanel.setVisible(amendOrderLineEvent.getOriginalOrderLine() != null);

    newOrderLineEventForm.updateForm(
        amendOrderLineEvent.getNewOrderLine(),
        amendOrderLineEvent.getOriginalOrderLine()
    );
    newLinePanel.setVisible(amendOrderLineEvent.getNewOrderLine() != null);

    // The reason is read-only here and is refreshed on every update, replacing the previous
    // event's text.
    reasonTextField.setText(amendOrderLineEvent.getReason());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Reason:");
    mgLabel1.setZz_i18n("AmendOrderLineEventForm.ReasonLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    reasonTextField = new MgTextField();
    reasonTextField.setEditable(false);
    // Preferred width is 150 pixels, with the height left unset as -1.
    mainPanel.add(reasonTextField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
    oldLinePanel = new JPanel();
    oldLinePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    // Both line panels span the two columns (column span 2), so they stretch under the whole
    // reason row.
    mainPanel.add(oldLinePanel, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, false));
    oldLinePanel.setBorder(BorderFactory.createTitledBorder("Old Order line $$AmendOrderLineEventForm.OldOrderLinePaneTitle"));
    newLinePanel = new JPanel();
    newLinePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(newLinePanel, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, false));
    newLinePanel.setBorder(BorderFactory.createTitledBorder("New Order line $$AmendOrderLineEventForm.NewOrderLinePaneTitle"));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
