/*
 * Builds a read-only panel showing the sales channel before and after an AmendSalesChannelEvent.
 * The constructor builds the two label and field rows through $$$setupUI$$$, after which
 * updateForm may be called any number of times; each call rewrites both fields from the event.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.event.AmendSalesChannelEvent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Shows a change of the order's sales channel; a missing channel shows empty.
 */
public class AmendSalesChannelEventForm implements EventForm<AmendSalesChannelEvent> {
  private JPanel mainPanel;
  private MgTextField oldSalesChannelField;
  private MgTextField newSalesChannelField;

  public AmendSalesChannelEventForm() {
    $$$setupUI$$$();
  }

  @Override
  public JPanel getComponent() {
    return mainPanel;
  }

  @Override
  public void updateForm(AmendSalesChannelEvent amendSalesChannelEvent) {
    // Only the channel's name is shown. A null channel on either side becomes an empty string, so
    // the field is cleared rather than keeping text from the previous event.
    oldSalesChannelField.setText(amendSalesChannelEvent.getOldSalesChannel() == null ? "" : amendSalesChannelEvent.getOldSalesChannel().getName());
    newSalesChannelField.setText(amendSalesChannelEvent.getNewSalesChannel() == null ? "" : amendSalesChannelEvent.getNewSalesChannel().getName());
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Three rows and two columns; the third row holds only a spacer spanning both columns.
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Old sales channel:");
    mgLabel1.setZz_i18n("AmendSalesChannelEventForm.OldSalesChannelLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    oldSalesChannelField = new MgTextField();
    oldSalesChannelField.setEditable(false);
    // Each field fills its cell horizontally with a preferred width of 300 pixels; the -1 leaves
    // the preferred height to the component.
    mainPanel.add(oldSalesChannelField,
        new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("New sales channel:");
    mgLabel2.setZz_i18n("AmendSalesChannelEventForm.NewSalesChannelLabel");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    newSalesChannelField = new MgTextField();
    newSalesChannelField.setEditable(false);
    mainPanel.add(newSalesChannelField,
        new GridConstraints(1, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(300, -1), null, 0, false));
    // The spacer soaks up extra vertical space so the two rows stay at the top of the panel.
    mainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 2, 0, 2, 1, 6, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
