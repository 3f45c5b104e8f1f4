/*
 * Builds a read-only panel with three label and text field rows plus a bottom spacer, and fills it
 * from an AmendPartySummaryEvent. The constructor runs $$$setupUI$$$ first, so every field is in
 * place before getComponent or updateForm is used. updateForm turns the role and both party
 * summaries into single lines of text and overwrites all three fields on every call.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.event.AmendPartySummaryEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Shows a change of one of the order's parties (purchaser, vendor, sales agent...), with its role.
 */
public class AmendPartySummaryEventForm implements EventForm<AmendPartySummaryEvent> {
  private JPanel mainPanel;
  private MgTextField roleField;
  private MgTextField oldPartyField;
  private MgTextField newPartyField;

  public AmendPartySummaryEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(AmendPartySummaryEvent amendPartySummaryEvent) {
    // A missing role shows as an empty field; otherwise the field shows whatever the role's
    // toString returns.
    roleField.setText(amendPartySummaryEvent.getRole() == null ? "" : amendPartySummaryEvent.getRole().toString());
    // Each party summary is reduced to its name and address on one line. Either summary may be
    // null, and its field is then set to the empty string rather than keeping the previous event's
    // text.
    oldPartyField.setText(amendPartySummaryEvent.getOriginalPartySummary() == null ? "" : amendPartySummaryEvent.getOriginalPartySummary().getNameAndAddressInSingleLine());
    newPartyField.setText(amendPartySummaryEvent.getNewPartySummary() == null ? "" : amendPartySummaryEvent.getNewPartySummary().getNameAndAddressInSingleLine());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Four rows by two columns: role, old party and new party in rows 0 to 2, and in row 3 a
    // spacer across both columns that takes any extra height.
    mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Role:");
    mgLabel1.setZz_i18n("AmendPartySummaryEventForm.RoleLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    roleField = new MgTextField();
    roleField.setEditable(false);
    mainPanel.add(roleField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("Old party:");
    mgLabel2.setZz_i18n("AmendPartySummaryEventForm.OldPartyLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    oldPartyField = new MgTextField();
    oldPartyField.setEditable(false);
    mainPanel.add(oldPartyField,
        new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel3 = new MgLabel();
    mgLabel3.setText("New party:");
    mgLabel3.setZz_i18n("AmendPartySummaryEventForm.NewPartyLabel");
    mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    newPartyField = new MgTextField();
    newPartyField.setEditable(false);
    mainPanel.add(newPartyField,
        new GridConstraints(2, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    mainPanel.add(new Spacer(), new GridConstraints(3, 0, 1, 2, 0, 2, 1, 6, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
