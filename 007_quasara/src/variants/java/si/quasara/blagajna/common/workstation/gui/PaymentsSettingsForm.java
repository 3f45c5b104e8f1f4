/*
 * Lets the user choose the allowed payment currency for the organization-unit setting
 * "paymentCurrencies" with a combo box filled from Currency.getCurrenciesList(). The anonymous
 * MgComboBox converts between the stored set and a single selection. setData turns the set into
 * one selected item, and getData wraps the selection back into a one-element set.
 * SettingsItemComponent loads, compares and writes that set under the same property name.
 * updateForm must run before updateData or isModified.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.util.Collections;
import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;

public class PaymentsSettingsForm extends SettingsPanel {

    private SettingsItemComponent allowedPaymentCurrenciesList;

    public PaymentsSettingsForm() {
        super(I18n.i18n("PaymentsSettingsForm.Title", "Payments"));
    }

    @Override
    protected void updateForm() {
        allowedPaymentCurrenciesList = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity orgUnit) {
                // The setting holds a set of currencies; the combo box edits a single one of them.
                MgComboBox field = new MgComboBox() {
                    @Override
                    public void setData(Object data) {
                        // Null clears the selection. Otherwise only the set's first element from
                        // its iterator is shown. An empty set also clears the selection.
                        super.setData((data == null || ((Set) data).isEmpty()) ? null : ((Set) data).iterator().next());
                    }

                    @Override
                    public Object getData() {
                        // With nothing selected this returns a set holding null, not an empty set.
                        // Example: a stored set of two currencies shows only its first, and saving
                        // returns a set holding just that one.
                        return Collections.singleton(getSelectedItem());
                    }
                };
                field.setRenderer(new MgListCellRenderer());
                // The offered items come from Currency.getCurrenciesList() on each createGuiField
                // call, so the choices match that list at the time the field is built.
                field.addItems(Currency.getCurrenciesList());
                return field;
            }
        };
        allowedPaymentCurrenciesList.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "paymentCurrencies");
        add(I18n.widgetI18n("PaymentsSettingsForm.AllowedPaymentCurrenciesList", "In the following currencies payment is allowed:: "),
           allowedPaymentCurrenciesList, true);
    }

    @Override
    protected void updateData() {
        // The setting is written and the organization-unit flag is set on every call, without
        // checking isModified.
        allowedPaymentCurrenciesList.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "paymentCurrencies");
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        return allowedPaymentCurrenciesList.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "paymentCurrencies");
    }

}
