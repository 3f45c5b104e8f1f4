/*
 * Builds a panel of two read-only label and text field rows and fills it from an
 * AmendDescriptionEvent. The constructor lays out every component through $$$setupUI$$$, so the
 * fields exist before any caller reaches getComponent or updateForm. Each updateForm call
 * overwrites both fields with the event's old and new description, so one instance can show one
 * event after another.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.event.AmendDescriptionEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Shows a change of the order's description, the old text above the new.
 */
public class AmendDescriptionEventForm implements EventForm<AmendDescriptionEvent> {
  private JPanel mainPanel;
  private MgTextField oldDescriptionField;
  private MgTextField newDescriptionField;

  public AmendDescriptionEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(AmendDescriptionEvent amendDescriptionEvent) {
    // Both descriptions are plain strings, so they go straight into the fields without the
    // empty-string substitution used where a value has to be read from a nested object.
    oldDescriptionField.setText(amendDescriptionEvent.getOldDescription());
    newDescriptionField.setText(amendDescriptionEvent.getNewDescription());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Three rows by two columns: a label and field pair in each of rows 0 and 1, and a spacer
    // spanning both columns in row 2; the -1 gaps leave spacing to the layout's default.
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Old description:");
    mgLabel1.setZz_i18n("AmendDescriptionEventForm.OldDescriptionLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    oldDescriptionField = new MgTextField();
    oldDescriptionField.setEditable(false);
    mainPanel.add(oldDescriptionField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("New description:");
    mgLabel2.setZz_i18n("AmendDescriptionEventForm.NewDescriptionLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    newDescriptionField = new MgTextField();
    newDescriptionField.setEditable(false);
    mainPanel.add(newDescriptionField,
        new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    // This spacer grows vertically to take any extra height, which keeps the two rows packed at
    // the top.
    mainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 2, 0, 2, 1, 6, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
