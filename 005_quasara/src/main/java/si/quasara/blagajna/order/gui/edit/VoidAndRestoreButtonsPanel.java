/*
 * Builds a pair of Void and Restore buttons and re-announces their clicks as action events from
 * this panel. The constructor builds the designer grid and nests it in this BorderLayout panel. It
 * then attaches one shared ForwardingActionListener to both buttons and starts with only Void
 * showing. Callers subscribe with addActionListener and tell clicks apart by the "Void" or
 * "Restore" action command. setVoidButtonVisible and setRestoreButtonVisible let them swap which
 * button is offered.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.common.gui.mgwidget.MgButton;

public class VoidAndRestoreButtonsPanel extends JPanel {
  private MgButton voidButton;
  private MgButton restoreButton;
  private JPanel mainPanel;

  public VoidAndRestoreButtonsPanel() {
    super(new BorderLayout());
    // Must run before the lines below, because it creates mainPanel and both buttons that they
    // use.
    $$$setupUI$$$();
    add(mainPanel);
    // One listener serves both buttons; only the action command set on each button keeps their
    // events apart.
    ForwardingActionListener forwardingActionListener = new ForwardingActionListener(this);
    voidButton.addActionListener(forwardingActionListener);
    restoreButton.addActionListener(forwardingActionListener);

    voidButton.setVisible(true);
    restoreButton.setVisible(false);
  }

  public void addActionListener(ActionListener actionListener) {
    listenerList.add(ActionListener.class, actionListener);
  }

  public void removeActionListener(ActionListener actionListener) {
    listenerList.remove(ActionListener.class, actionListener);
  }

  /**
   * Builds one ACTION_PERFORMED event with this panel as source and the given command. It hands
   * that same event object to every listener registered through addActionListener, in the order
   * getListeners returns them.
   */
  protected void fireActionPerformed(String actionCommand) {
    ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
      actionListener.actionPerformed(actionEvent);
    }
  }

  public void setVoidButtonVisible(boolean visible) {
    voidButton.setVisible(visible);
  }

  public void setRestoreButtonVisible(boolean visible) {
    restoreButton.setVisible(visible);
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // One row and two columns: Void sits in column 0 and Restore in column 1.
    mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, -1));
    voidButton = new MgButton();
    voidButton.setActionCommand("Void");
    voidButton.setIcon(new ImageIcon(getClass().getResource("/icons16/Remove_16x16.png")));
    voidButton.setText("Void");
    voidButton.setZz_i18n("MultiDocumentEventForm.CancelButton");
    mainPanel.add(voidButton, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
    restoreButton = new MgButton();
    restoreButton.setActionCommand("Restore");
    restoreButton.setIcon(new ImageIcon(getClass().getResource("/icons16/Undo.png")));
    restoreButton.setText("Restore");
    restoreButton.setZz_i18n("MultiDocumentEventForm.RestoreButton");
    mainPanel.add(restoreButton, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
  }

  /**
   * Returns the inner designer grid, which is a child of this panel, not this panel itself.
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
