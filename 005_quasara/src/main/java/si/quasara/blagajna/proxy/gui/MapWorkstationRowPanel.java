package si.quasara.blagajna.proxy.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import si.quasara.advantik.proxy.data.WorkstationData;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.blagajna.party.gui.CustomerWorkstationForm;
import si.quasara.common.gui.ItemsEnablingComboBox;
import si.quasara.common.gui.ItemsEnablingComboBoxRenderer;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class MapWorkstationRowPanel extends JPanel implements ActionComponent {
  private JPanel mainPanel;
  private MgLabel codeLabel;
  private MgLabel nameLabel;
  private MgComboBox mgCustomerComboBox;
  private ItemsEnablingComboBox<CustomerWorkstationOption> mgCustomerWorkstationComboBox;
  private MgLabel typeLabel;
  private JPanel receiptHeaderPanel;
  private JPanel workstationComboBoxPanel;
  private MgButton vncButton;
  private MgButton sshButton;
  private MgButton teamviewerButton;
  private MgLabel uuidLabel;
  private MgLabel updatedTimestampLabel;
  private MgLabel orgUnitLabel;

  public MapWorkstationRowPanel(WorkstationData data, List<QuasaraCustomer> quasaraCustomers) {
    super(new BorderLayout(10, 10));

    mgCustomerWorkstationComboBox = new ItemsEnablingComboBox<>();
    workstationComboBoxPanel.add(mgCustomerWorkstationComboBox);

    codeLabel.setText(I18n.i18n("MapWorkstationRowPanel.Code", "Code: {0}", data.getCode()));
    nameLabel.setText(I18n.i18n("MapWorkstationRowPanel.Name", "Name: {0}", data.getName()));
    orgUnitLabel.setText(I18n.i18n("MapWorkstationRowPanel.OrgUnit", "Org. unit: {0}", data.getOrganizationUnit()));
    typeLabel.setText(I18n.i18n("MapWorkstationRowPanel.Type", "Type: {0}", data.getType().name()));
    uuidLabel.setText("UUID: " + data.getUuid());
    updatedTimestampLabel.setText(I18n.i18n("MapWorkstationRowPanel.UpdatedTimestamp", "Record updated: {0}", I18n.i18n(data.getUpdatedTimestamp(), DateFormatKey.SHORT_DATETIME_ZEROPAD)));
    receiptHeaderPanel.add(new MultiLineLabelPanel(data.getReceiptHeader().trim(), 0));

    mgCustomerComboBox.setRenderer(new MgListCellRenderer<QuasaraCustomer>() {
      @Override
      public String getDisplayedText(QuasaraCustomer value, int index) {
        return value.getParty().getName();
      }
    });
    mgCustomerComboBox.addItems(quasaraCustomers);
    mgCustomerComboBox.setEnabled(quasaraCustomers.size() > 1);
    mgCustomerComboBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        updateCustomerWorkstationsComboBox();
        fireActionPerformed("MgCustomerComboBoxValueChanged");
      }
    });

    mgCustomerWorkstationComboBox.setRenderer(new ItemsEnablingComboBoxRenderer<CustomerWorkstationOption>() {
      @Override
      public String getDisplayedText(CustomerWorkstationOption value, int index) {
        return value.getDisplayedText();
      }
    });
    mgCustomerWorkstationComboBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        handleCommandButtons();
        if(!mgCustomerWorkstationComboBox.getAllItems().isEmpty()) {
          fireActionPerformed("CustomerWorkstationComboBoxValueChanged");
        }
      }
    });

    updateCustomerWorkstationsComboBox();
    addActionListenersToCommandButtons();

    add(mainPanel);
  }

  private void handleCommandButtons() {
    vncButton.setEnabled(getServiceIp() != null);
    sshButton.setEnabled(getServiceIp() != null);
    teamviewerButton.setEnabled(getTeamViewerId() != null);
  }

  private void addActionListenersToCommandButtons() {
    vncButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        CustomerWorkstationForm.getVncCmd(getServiceIp(), false);
      }
    });
    sshButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        CustomerWorkstationForm.getSshCmd(getServiceIp());
      }
    });
    teamviewerButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        CustomerWorkstationForm.getTeamViewerCmd(getTeamViewerId(), getTeamViewerPassword());
      }
    });
  }

  private String getServiceIp() {
    CustomerWorkstation selectedWorkstation = getSelectedCustomerWorkstation();
    if(selectedWorkstation != null && selectedWorkstation.getServiceIpAddress() != null && !selectedWorkstation.getServiceIpAddress().isEmpty()) {
      return selectedWorkstation.getServiceIpAddress();
    }
    return null;
  }

  private String getTeamViewerId() {
    CustomerWorkstation selectedWorkstation = getSelectedCustomerWorkstation();
    if(selectedWorkstation != null && selectedWorkstation.getTeamViewerId() != null && !selectedWorkstation.getTeamViewerId().isEmpty()) {
      return selectedWorkstation.getTeamViewerId();
    }
    return null;
  }

  private String getTeamViewerPassword() {
    CustomerWorkstation selectedWorkstation = getSelectedCustomerWorkstation();
    if(selectedWorkstation != null) {
      return selectedWorkstation.getTeamViewerPassword();
    }
    return null;
  }

  private CustomerWorkstation getSelectedCustomerWorkstation() {
    CustomerWorkstationOption selectedOption = (CustomerWorkstationOption)mgCustomerWorkstationComboBox.getSelectedItem();
    if(selectedOption != null && !selectedOption.isActionSpecific()) {
      return selectedOption.getCustomerWorkstation();
    }
    return null;
  }

  private ItemsEnablingComboBoxRenderer<CustomerWorkstationOption> getCustomerWorkstationComboBoxRenderer() {
    return (ItemsEnablingComboBoxRenderer<CustomerWorkstationOption>) mgCustomerWorkstationComboBox.getRenderer();
  }

  public void updateCustomerWorkstationsComboBox() {
    mgCustomerWorkstationComboBox.removeAllItems();

    QuasaraCustomer selectedQuasaraCustomer = (QuasaraCustomer) mgCustomerComboBox.getSelectedItem();
    Set<CustomerWorkstation> items = filterAlreadyMapped(selectedQuasaraCustomer);
    mgCustomerWorkstationComboBox.addItems(getCombinedList(items));

    updateSelectableWorkstations(Collections.<CustomerWorkstationOption>emptySet());
  }

  @NotNull
  private List<CustomerWorkstationOption> getCombinedList(Set<CustomerWorkstation> items) {
    List<CustomerWorkstationOption> list = new ArrayList<>();
    list.add(new CustomerWorkstationOption(CustomerWorkstationOption.Action.ADD_NEW));
    list.add(new CustomerWorkstationOption(CustomerWorkstationOption.Action.DELETE));
    list.add(new CustomerWorkstationOption(CustomerWorkstationOption.Action.DO_NOT_TRACK));
    list.add(new CustomerWorkstationOption(CustomerWorkstationOption.Action.DO_NOTHING));
    for(CustomerWorkstation item : items) {
      list.add(new CustomerWorkstationOption(item));
    }
    return list;
  }

  private Set<CustomerWorkstation> filterAlreadyMapped(QuasaraCustomer selectedQuasaraCustomer) {
    Set<CustomerWorkstation> unmapped = new HashSet<>();
    for(CustomerWorkstation customerWorkstation : selectedQuasaraCustomer.getCustomerWorkstations()) {
      String quasaraUuid = customerWorkstation.getQuasaraUuid();
      if (quasaraUuid != null && !quasaraUuid.isEmpty()) { continue; }
      unmapped.add(customerWorkstation);
    }
    return unmapped;
  }

  public QuasaraCustomer getSelectedQuasaraCustomer() {
    return (QuasaraCustomer) mgCustomerComboBox.getSelectedItem();
  }

  public CustomerWorkstationOption getSelectedCustomerWorkstationOption() {
    return (CustomerWorkstationOption) mgCustomerWorkstationComboBox.getSelectedItem();
  }

  public void updateSelectableWorkstations(Set<CustomerWorkstationOption> selectedCustomerWorkstations) {
    mgCustomerWorkstationComboBox.setDisabledItems(selectedCustomerWorkstations);
  }

  @Override
  public void addActionListener(ActionListener actionListener) {
    listenerList.add(ActionListener.class, actionListener);
  }

  public void removeActionListener(ActionListener actionListener) {
    listenerList.remove(ActionListener.class, actionListener);
  }

  protected void fireActionPerformed(String actionCommand) {
    ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    for(ActionListener actionListener : this.listenerList.getListeners(ActionListener.class) ) {
      actionListener.actionPerformed(actionEvent);
    }
  }

  { // GUI initializer generated by IntelliJ IDEA GUI Designer
    // >>> IMPORTANT!! <<<
    // DO NOT EDIT OR ADD ANY CODE HERE!
    $$$setupUI$$$();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(1, 7, new Insets(0, 0, 0, 0), -1, -1));
    mgCustomerComboBox = new MgComboBox();
    mainPanel.add(mgCustomerComboBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    receiptHeaderPanel = new JPanel();
    receiptHeaderPanel.setLayout(new BorderLayout(0, 0));
    panel1.add(receiptHeaderPanel, new GridConstraints(0, 0, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(0, 1, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    codeLabel = new MgLabel();
    codeLabel.setText("CodeLabel");
    panel2.add(codeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    nameLabel = new MgLabel();
    nameLabel.setText("NameLabel");
    panel2.add(nameLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    typeLabel = new MgLabel();
    typeLabel.setText("TypeLabel");
    panel2.add(typeLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    uuidLabel = new MgLabel();
    uuidLabel.setText("UuidLabel");
    panel2.add(uuidLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    updatedTimestampLabel = new MgLabel();
    updatedTimestampLabel.setText("UpdatedTimestampLabel");
    panel2.add(updatedTimestampLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    orgUnitLabel = new MgLabel();
    orgUnitLabel.setText("OrgUnitLabel");
    panel2.add(orgUnitLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    mainPanel.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    workstationComboBoxPanel = new JPanel();
    workstationComboBoxPanel.setLayout(new BorderLayout(0, 0));
    mainPanel.add(workstationComboBoxPanel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    vncButton = new MgButton();
    vncButton.setEnabled(false);
    vncButton.setText("VNC");
    mainPanel.add(vncButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    sshButton = new MgButton();
    sshButton.setEnabled(false);
    sshButton.setText("SSH");
    mainPanel.add(sshButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    teamviewerButton = new MgButton();
    teamviewerButton.setEnabled(false);
    teamviewerButton.setText("TeamViewer");
    mainPanel.add(teamviewerButton, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
