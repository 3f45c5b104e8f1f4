/*
 * Edits login settings for a workstation: an optional choice of what happens when the iButton is
 * removed, and whether the lock/unlock button is shown. Whether the first control is part of the
 * value depends on the GlobalSettings iButton flag, read once in the constructor. With the flag
 * set the value has two positions (removal action, then lock checkbox); without it the value has
 * only the lock checkbox. The forwarding listeners and the components list use the same positions,
 * and getPartialData, setPartialData and setData all index into that list.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.gui.ForwardingPartialGuiFieldListener;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;

public class LoginWorkstationEditor extends JPartialGuiFieldsPanel implements PartialGuiField {
  private JSelectField iButtonRemovalActionSelectField;
  private MgCheckBox showLockButtonCheckBox;
  private JPanel mainPanel;
  private MgLabel ibuttonRemovalLabel;

  private List<? extends GuiField> components;
  /**
   * Fixed at construction, so a change to the global setting affects only editors created
   * afterwards.
   */
  private boolean iButtonEnabled;

  public LoginWorkstationEditor() {
    // Must run first, because it creates the controls and mainPanel that the following lines use.
    $$$setupUI$$$();
    setLayout(new BorderLayout());
    iButtonRemovalActionSelectField.setVerticalLayout(true);
    iButtonRemovalActionSelectField.setOptions(Arrays.asList(IButtonRemovalAction.values()));

    iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
    ibuttonRemovalLabel.setVisible(iButtonEnabled);
    iButtonRemovalActionSelectField.setVisible(iButtonEnabled);

    // These positions must match the order of the components list built just below, or change
    // events would report the wrong index.
    if (iButtonEnabled) {
      iButtonRemovalActionSelectField.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
      showLockButtonCheckBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
    } else {
      showLockButtonCheckBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
    }

    components = iButtonEnabled ?
        Arrays.asList(iButtonRemovalActionSelectField, showLockButtonCheckBox) :
        Arrays.asList(showLockButtonCheckBox);
    add(mainPanel);
  }

  @Override
  public void setData(Object data) {
    // Expects an Object[] at least as long as components: two entries with the iButton flag set,
    // one without it.
    PartialGuiFieldHelper.setData(this, data, components.size());
  }

  @Override
  public void setPartialData(Object data, int position) {
    components.get(position).setData(data);
  }

  @Override
  public Object getPartialData(int position) {
    return components.get(position).getData();
  }

  @Override
  public Object getData() {
    // The select field's data is a Set, and only its first element is returned, or null when the
    // Set is empty. Position 0 here therefore differs from getPartialData(0), which returns the
    // Set itself.
    Set iButtonRemovalAction = (Set) iButtonRemovalActionSelectField.getData();
    return iButtonEnabled ?
        new Object[] {iButtonRemovalAction.isEmpty() ? null : iButtonRemovalAction.iterator().next(),
        showLockButtonCheckBox.getData()} :
    new Object[] { showLockButtonCheckBox.getData() };
  }

  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Two rows in one column: the removal-action label and select field on top, and the lock
    // checkbox below.
    mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    iButtonRemovalActionSelectField = new JSelectField();
    iButtonRemovalActionSelectField.setVerticalLayout(true);
    panel1.add(iButtonRemovalActionSelectField, new GridConstraints(0, 1, 1, 1, 9, 0, 5, 5, null, null, null, 0, false));
    ibuttonRemovalLabel = new MgLabel();
    ibuttonRemovalLabel.setText("Ko odstranimo klju\u010dek:");
    ibuttonRemovalLabel.setZz_i18n("LoginSettingsForm.IButtonRemovalActionLabel");
    panel1.add(ibuttonRemovalLabel, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(panel2, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    showLockButtonCheckBox = new MgCheckBox();
    showLockButtonCheckBox.setText("Prika\u017ei Zakleni/Odkleni gumb");
    showLockButtonCheckBox.setZz_i18n("LoginSettingsForm.ShowLockButtonCheckbox");
    panel2.add(showLockButtonCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 1, 0, null, null, null, 0, false));
  }

  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
