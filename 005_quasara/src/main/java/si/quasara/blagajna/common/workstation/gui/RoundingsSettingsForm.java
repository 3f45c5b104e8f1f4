/*
 * Shows and saves one global setting, the minimum number of fraction digits for amounts, through a
 * single integer field. updateForm fills the field from the global settings, updateData validates
 * the value and writes it back, and isModified compares the field with the stored value.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.util.ObjectUtils;

/**
 * This form holds various roundings
 */
public class RoundingsSettingsForm extends SettingsPanel {

  public static final Logger LOG = Logger.getLogger(RoundingsSettingsForm.class);
  private MgIntegerField amountMinimumFractionDigitsField;
    
  public RoundingsSettingsForm() {
    super(I18n.i18n("RoundingsSettingsForm.Title", "Roundings"));
  }

  @Override
  protected void updateForm() {
    amountMinimumFractionDigitsField = new MgIntegerField();
    // The field is marked required, and updateData enforces the same rule by rejecting an empty
    // value.
    amountMinimumFractionDigitsField.setRequired(true);
    amountMinimumFractionDigitsField.setData(data.getGlobalSettings().getAmountMinimumFractionDigits());
    add(I18n.widgetI18n("RoundingsSettingsForm.AmountMinimumFractionDigitsField", "Min. fraction digits of amount: "),
        amountMinimumFractionDigitsField, false);
  }
  
  @Override
  protected void updateData() {
    GlobalSettings gs = data.getGlobalSettings();
    // The check runs before any write, so an empty field leaves both the global settings and their
    // modified flag untouched.
    if (amountMinimumFractionDigitsField.getValue() == null) {
      throw new BusinessException(I18n.i18n("RoundingsSettingsForm.AmountMinimumFractionDigitsUndefined",
          "Min. amount fraction digits of amount must be set"));
    }
    gs.setAmountMinimumFractionDigits(amountMinimumFractionDigitsField.getValue());
    data.setGlobalSettingsModified(true);
  }

  @Override 
  public boolean isModified() {
    // The stored value is boxed with Integer.valueOf so that both arguments compared are Integer
    // objects.
    return ObjectUtils.isDifferent(amountMinimumFractionDigitsField.getValue(), 
        Integer.valueOf(data.getGlobalSettings().getAmountMinimumFractionDigits()));
  }
}
