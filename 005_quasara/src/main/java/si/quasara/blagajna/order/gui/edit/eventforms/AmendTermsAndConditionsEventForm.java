/*
 * Builds a read-only panel that shows the old and the new terms and conditions of an
 * AmendTermsAndConditionsEvent. The constructor assembles the panel through $$$setupUI$$$. That
 * must run before updateForm, because it creates the two fields that method writes to. Each
 * updateForm call replaces both texts, so the same instance can follow a series of events.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.event.AmendTermsAndConditionsEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Shows a change of the order's terms and conditions, the old text above the new.
 */
public class AmendTermsAndConditionsEventForm implements EventForm<AmendTermsAndConditionsEvent> {
  private JPanel mainPanel;
  private MgTextField oldTermsAndConditionsField;
  private MgTextField newTermsAndConditionsField;

  public AmendTermsAndConditionsEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(AmendTermsAndConditionsEvent amendTermsAndConditionsEvent) {
    // Both values are strings taken straight from the event, with no empty-string substitution for
    // missing text.
    oldTermsAndConditionsField.setText(amendTermsAndConditionsEvent.getOldTermsAndConditions());
    newTermsAndConditionsField.setText(amendTermsAndConditionsEvent.getNewTermsAndConditions());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Two label and field rows and a final spacer row, in two columns with no margin; -1 asks for
    // the default horizontal and vertical gaps.
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Old terms and conditions:");
    mgLabel1.setZz_i18n("AmendTermsAndConditionsEventForm.OldTermsAndConditionsLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    oldTermsAndConditionsField = new MgTextField();
    oldTermsAndConditionsField.setEditable(false);
    mainPanel.add(oldTermsAndConditionsField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("New terms and conditions:");
    mgLabel2.setZz_i18n("AmendTermsAndConditionsEventForm.NewTermsAndConditionsLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    newTermsAndConditionsField = new MgTextField();
    newTermsAndConditionsField.setEditable(false);
    mainPanel.add(newTermsAndConditionsField,
        new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    mainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 2, 0, 2, 1, 6, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
