/*
 * Settings page for choosing which payment method records payments from imported bank statements,
 * and whether such payments may be added by hand. updateForm loads all payment methods in a short
 * Hibernate session, builds the two widgets and fills them from the shared global settings.
 * isModified compares the widgets with those settings, and updateData writes them back and flags
 * the global settings as modified. Both of those methods use widgets created in updateForm, so
 * updateForm must run first.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class BankAccountsSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(BankAccountsSettingsForm.class);

    private MgComboBox bankTransactionPaymentMethodComboBox;
    private MgCheckBox allowManualAddingOfBankTransactions;

    public BankAccountsSettingsForm() {
        super(I18n.i18n("BankAccountsSettingsForm.Title", "Bank accounts"));
    }

    @Override
    protected void updateForm() {
        // The session lives only for this query and is closed in finally, so it is released even
        // when findAll throws.
        Session session = HibernateUtils.createSession();
        List<PaymentMethod> paymentMethods = null;
        try {
            paymentMethods = PaymentMethodDAO.getInstance(session).findAll();
        } finally {
            session.close();
        }
        // The combo offers every payment method the query returned, and the stored method is then
        // selected among them.
        bankTransactionPaymentMethodComboBox = new MgComboBox(paymentMethods.toArray());
        bankTransactionPaymentMethodComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        bankTransactionPaymentMethodComboBox.setSelectedItem(data.getGlobalSettings().getBankTransactionPaymentMethod());
        add(I18n.widgetI18n("BankAccountsSettingsForm.BankAccountPaymentMethod", "Payment method used for imported bank statements", "Payments and transactions generated from imported bank statemnts will be recorded with the selected payment method"), bankTransactionPaymentMethodComboBox, false);

        allowManualAddingOfBankTransactions = new MgCheckBox(I18n.widgetI18n("BankAccountsSettingsForm.AllowManualAddingOfBankTransactions", "Allow manual adding of payments from bank transactions", "If this option is disabled, the payment method set here cannot be used on the order payments tab"));
        allowManualAddingOfBankTransactions.setData(data.getGlobalSettings().isAllowManualAddingOfBankTransactions());
        add(I18n.widgetI18n("BankAccountsSettingsForm.ManualAdding","Manual adding:"), allowManualAddingOfBankTransactions, false);
    }

    @Override
    protected void updateData() {
        // Writing only when something changed leaves the global-settings modified flag untouched
        // when the page is unchanged.
        if (isModified()) {
            GlobalSettings globalSettings = data.getGlobalSettings();
            globalSettings.setBankTransactionPaymentMethod((PaymentMethod) bankTransactionPaymentMethodComboBox.getSelectedItem());
            globalSettings.setAllowManualAddingOfBankTransactions(allowManualAddingOfBankTransactions.isSelected());
            data.setGlobalSettingsModified(true);
        }
    }

    @Override
    public boolean isModified() {
        // True when either widget differs from the stored value. For example, if the flag is
        // stored as true but the box was cleared, the result is true even though the payment
        // method is the same.
        return (ObjectUtils.isDifferent(bankTransactionPaymentMethodComboBox.getSelectedItem(), data.getGlobalSettings().getBankTransactionPaymentMethod()) ||
        ObjectUtils.isDifferent(allowManualAddingOfBankTransactions.getData(), data.getGlobalSettings().isAllowManualAddingOfBankTransactions()));
    }

}
