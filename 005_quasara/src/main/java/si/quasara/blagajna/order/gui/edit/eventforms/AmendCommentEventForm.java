/*
 * Read-only view of an AmendCommentEvent. The constructor builds a grid with two non-editable text
 * fields, and updateForm copies the event's old and new comment into them. getComponent returns
 * that panel to whoever shows the event, and the same instance can show another event through a
 * further updateForm call.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.event.AmendCommentEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Shows a change of the order's comment, the old text above the new.
 */
public class AmendCommentEventForm implements EventForm<AmendCommentEvent> {
  private JPanel mainPanel;
  private MgTextField oldCommentField;
  private MgTextField newCommentField;

  public AmendCommentEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(AmendCommentEvent amendCommentEvent) {
    // The event must not be null. Each call overwrites both fields, so nothing is left over from
    // an earlier event.
    oldCommentField.setText(amendCommentEvent.getOldComment());
    newCommentField.setText(amendCommentEvent.getNewComment());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Old comment:");
    mgLabel1.setZz_i18n("AmendCommentEventForm.OldCommentLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    oldCommentField = new MgTextField();
    // Not editable, so typing in the field cannot change what updateForm put there; the same is
    // done for the new comment.
    oldCommentField.setEditable(false);
    mainPanel.add(oldCommentField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("New comment:");
    mgLabel2.setZz_i18n("AmendCommentEventForm.NewCommentLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    newCommentField = new MgTextField();
    newCommentField.setEditable(false);
    mainPanel.add(newCommentField,
        new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    // A Spacer in the third row spans both columns and takes the remaining room below the two
    // fields.
    mainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 2, 0, 2, 1, 6, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getComponent.
    return mainPanel;
  }
}
