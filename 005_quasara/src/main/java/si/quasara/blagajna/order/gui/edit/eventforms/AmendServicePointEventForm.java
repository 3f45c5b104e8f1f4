/*
 * Builds a read-only panel that shows the old and new service point of an AmendServicePointEvent,
 * one label and text field per row. $$$setupUI$$$, run by the constructor, creates the panel and
 * the fields that updateForm later writes into. getComponent and $$$getRootComponent$$$ both
 * return that same panel.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.event.AmendServicePointEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Shows the move of an order from one service point to another.
 */
public class AmendServicePointEventForm implements EventForm<AmendServicePointEvent> {
  private JPanel mainPanel;
  private MgTextField oldServicePointField;
  private MgTextField newServicePointField;

  public AmendServicePointEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(AmendServicePointEvent amendServicePointEvent) {
    // The event returns each service point as a string, which goes into its field unchanged; each
    // call replaces the text of both fields.
    oldServicePointField.setText(amendServicePointEvent.getOldServicePoint());
    newServicePointField.setText(amendServicePointEvent.getNewServicePoint());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // The GridLayoutManager gets rows for the two pairs plus one spacer row, two columns, no outer
    // margin and default gaps (-1).
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Old service point:");
    mgLabel1.setZz_i18n("AmendServicePointEventForm.OldServicePointLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    oldServicePointField = new MgTextField();
    // Read-only, since the panel only reports what the event recorded.
    oldServicePointField.setEditable(false);
    mainPanel.add(oldServicePointField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("New service point:");
    mgLabel2.setZz_i18n("AmendServicePointEventForm.NewServicePointLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    newServicePointField = new MgTextField();
    newServicePointField.setEditable(false);
    mainPanel.add(newServicePointField,
        new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    // Spanning both columns and growing vertically, the spacer keeps the rows at the top when the
    // panel is taller than they need.
    mainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 2, 0, 2, 1, 6, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
