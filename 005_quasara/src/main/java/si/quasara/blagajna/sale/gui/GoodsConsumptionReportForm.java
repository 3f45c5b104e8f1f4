package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.hibernate.HibernateUtils;

public class GoodsConsumptionReportForm extends DateIntervalAndOrgUnitReportForm {
  private JPanel upperPanel;
  private MgLabel groupByLabel;
  private MgRadioButton groupByOrgUnitsRadioBtn;
  private MgRadioButton groupByInventoriesRadioBtn;
  private MgLabel inventoriesLabel;
  private JSelectListField inventorySelectListField;
  private MgCheckBox specifyByProductTypeGroupsCheckBox;
  private final boolean isInventoriesVisible;
  private final boolean isOrgUnitsVisible; 

  public GoodsConsumptionReportForm() {
    $$$setupUI$$$();
    putClientProperty("title", I18n.i18n("GoodsConsumptionReportForm.Title", "Goods consumption report"));
    setSeparatePagesCheckBoxVisible(false);

    Session session = HibernateUtils.createSession();
    List<Inventory> inventories;
    try {
      inventories = InventoryDAO.getInstance(session).findAll();
    } finally {
      session.close();
    }
    inventorySelectListField.setOptions(inventories);
    inventorySelectListField.setRenderer(new TextRenderer() {
      @Override
      public String render(Object obj) {
        return ((Inventory)obj).getName();
      }
    });
    
    isInventoriesVisible = inventories.size() > 1;
    if (!isInventoriesVisible) inventorySelectListField.setSelectedOptions(inventories);

    isOrgUnitsVisible = isOrganizationUnitsSelectorVisible(); 

    groupByOrgUnitsRadioBtn.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        MgRadioButton radio = (MgRadioButton)e.getItem();
        setInventoriesEnabledAndVisible(!radio.isSelected() && isInventoriesVisible);
        setOrganizationUnitsEnabledAndVisible(radio.isSelected() && isOrgUnitsVisible);
      }
    });

    groupByInventoriesRadioBtn.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        MgRadioButton radio = (MgRadioButton)e.getItem();
        setInventoriesEnabledAndVisible(radio.isSelected() && isInventoriesVisible);
        setOrganizationUnitsEnabledAndVisible(!radio.isSelected() && isOrgUnitsVisible);
      }
    });

    groupByOrgUnitsRadioBtn.setSelected(true);

    groupByInventoriesRadioBtn.setVisible(isInventoriesVisible || isOrgUnitsVisible);
    groupByOrgUnitsRadioBtn.setVisible(isInventoriesVisible || isOrgUnitsVisible);
    groupByLabel.setVisible(isInventoriesVisible || isOrgUnitsVisible);
    setUpperPanel(upperPanel);

    JPanel bottomPanel = new JPanel();
    specifyByProductTypeGroupsCheckBox = new MgCheckBox(I18n.widgetI18n("GoodsConsumptionReportForm.specifyByProductTypeGroupsCheckBox", 
                                                        "Specify by product type groups"));
    bottomPanel.add(specifyByProductTypeGroupsCheckBox);
    setBottomPanel(bottomPanel);
  }

  private void setInventoriesEnabledAndVisible(boolean enabledAndVisible) {
    inventoriesLabel.setVisible(enabledAndVisible);
    inventorySelectListField.setVisible(enabledAndVisible); 
    inventorySelectListField.setEnabled(enabledAndVisible);
  }

  @Override
  protected ReportData getReportData() {
    return new GoodsConsumptionReport(getSelectedOrganizationUnits(),
                                      inventorySelectListField.getSelectedOptions(),
                                      dateIntervalAndOrgUnitField.getDateInterval(),
                                      dateIntervalAndOrgUnitField.isByOrganizationUnitRadioButtonSelected(),
                                      specifyByProductTypeGroupsCheckBox.isSelected(),
                                      groupByOrgUnitsRadioBtn.isSelected());
  }

  @Override
  protected void validateForm() {
    super.validateForm();
    if (groupByOrgUnitsRadioBtn.isSelected()) {
      if (getSelectedOrganizationUnits().isEmpty()){
          throw new ValidationException(I18n.i18n("GoodsConsumptionReportForm.NoOrgUnitSelectedException", "You must select at least one organization unit!"));
      }
    } else if (inventorySelectListField.getSelectedOptions().isEmpty()){
        throw new ValidationException(I18n.i18n("GoodsConsumptionReportForm.NoInventorySelectedException", "You must select at least one inventory!"));
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    upperPanel = new JPanel();
    upperPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    groupByLabel = new MgLabel();
    groupByLabel.setText("Group by:");
    groupByLabel.setZz_i18n("GoodsConsumptionReportForm.groupByLabel");
    upperPanel.add(groupByLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    groupByOrgUnitsRadioBtn = new MgRadioButton();
    groupByOrgUnitsRadioBtn.setText("by organziation units");
    groupByOrgUnitsRadioBtn.setZz_i18n("GoodsConsumptionReportForm.byOrgUnits");
    upperPanel.add(groupByOrgUnitsRadioBtn, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    groupByInventoriesRadioBtn = new MgRadioButton();
    groupByInventoriesRadioBtn.setText("by inventories");
    groupByInventoriesRadioBtn.setZz_i18n("GoodsConsumptionReportForm.byInventories");
    upperPanel.add(groupByInventoriesRadioBtn, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    inventoriesLabel = new MgLabel();
    inventoriesLabel.setText("Inventory:");
    inventoriesLabel.setZz_i18n("GoodsConsumptionReportForm.inventoriesLabel");
    upperPanel.add(inventoriesLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    inventorySelectListField = new JSelectListField();
    inventorySelectListField.setVisibleRowCount(3);
    upperPanel.add(inventorySelectListField, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(groupByInventoriesRadioBtn);
    buttonGroup.add(groupByInventoriesRadioBtn);
    buttonGroup.add(groupByOrgUnitsRadioBtn);
  }

  /**
   * @noinspection ALL
   */
  @Override
  public JComponent $$$getRootComponent$$$() {
    return upperPanel;
  }
}
