/*
 * Builds the Payments settings page from the shared data object inherited from SettingsPanel. The
 * page has a combo box of non-deleted payment methods, bound to the global default payment method,
 * and a per-organization-unit currency multi-select, bound to the "paymentCurrencies" property.
 * updateForm creates both widgets and loads their values. updateData writes them back and flags
 * both global and organization-unit settings as modified. isModified compares the widgets with the
 * stored values. updateForm has to run before updateData or isModified, because those two read the
 * fields it creates.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class PaymentsSettingsForm extends SettingsPanel {
	
	public static final Logger LOG = Logger.getLogger(PaymentsSettingsForm.class);

	// Components -------------------------------------------------------------
	
	private MgComboBox defaultPaymentMethodComboBox;
	private SettingsItemComponent allowedPaymentCurrenciesList;
	
	// Init -------------------------------------------------------------------

	public PaymentsSettingsForm() {
		super(I18n.i18n("PaymentsSettingsForm.Title", "Payments"));
	}

    // GUI initialization -----------------------------------------------------

	@Override
	protected void updateForm() {
		// DEFAULT PAYMENT METHOD
		defaultPaymentMethodComboBox = new MgComboBox();
		defaultPaymentMethodComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
		// The Hibernate session exists only for the payment-method query and is closed in finally
		// even when the query throws.
		Session session = HibernateUtils.createSession();
		try {
			defaultPaymentMethodComboBox.addItems(PaymentMethodDAO.getInstance(session).findNotDeleted());
		} finally {
			session.close();
		}
		defaultPaymentMethodComboBox.setData(data.getGlobalSettings().getDefaultPaymentMethod());
		add(I18n.widgetI18n("PaymentsSettingsForm.DefaultPaymentMethodComboBox", "Default payment method: "), defaultPaymentMethodComboBox, false);
        
        // ALLOWED PAYMENT CURRENCIES
		allowedPaymentCurrenciesList = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				// Each entity gets its own multi-select whose getData validates the selection and
				// returns the chosen currencies as a set.
				JSelectListField field = new JSelectListField() {
					@SuppressWarnings("unchecked")
					@Override
					public Object getData() {
						// The empty-selection check applies only when an entity backs the field;
						// with a null entity an empty selection yields an empty set instead of an
						// error.
						if (entity != null) {
							List<Currency> currencies = (List<Currency>) getSelectedOptions();
							if (currencies.isEmpty()) {
								// The exception carries "paymentCurrencies" as its third argument,
								// the same property name the component is bound to below.
								throw new BusinessException(I18n.i18n("PaymentsSettingsForm.NoCurrenciesSelectedError", "At least one currency needs to be selected!"), null, "paymentCurrencies");
							}
						}
						// Copying into a HashSet drops any duplicate currencies and any ordering
						// from the selection list.
						return new HashSet<Currency>((List<Currency>) super.getData());
					}
				};
				// The session is closed in finally whether or not loading the currency options
				// succeeds.
				Session session = HibernateUtils.createSession();
				try {
					field.setOptions(Currency.getCurrenciesList());
				} finally {
					session.close();
				}
				field.setRenderer(new TextRenderer() {
					@Override
					public String render(Object obj) {
						// The cast assumes every option is a Currency, which holds because the
						// options come only from Currency.getCurrenciesList.
						return ((Currency) obj).toLocalizedString();
					}
				});
				return field;
			}
		};
		// The same property name "paymentCurrencies" must be passed here, to updateData and to
		// isModified, so that all three address the same value.
		allowedPaymentCurrenciesList.setData(data.getOrganizationUnitSettings(), "paymentCurrencies");
		add(I18n.widgetI18n("PaymentsSettingsForm.AllowedPaymentCurrenciesList", "In the following currencies payment is allowed:: "), allowedPaymentCurrenciesList, true);
	}
	
	// Data ------------------------------------------------------------------------------------------------------------

	@Override
	protected void updateData() {
		GlobalSettings globalSettings = data.getGlobalSettings();
		globalSettings.setDefaultPaymentMethod((PaymentMethod) defaultPaymentMethodComboBox.getSelectedItem());
		allowedPaymentCurrenciesList.updateData(data.getOrganizationUnitSettings(), "paymentCurrencies");
		// Both flags are set on every call, whether or not any value actually changed.
		data.setOrganizationUnitSettingsModified(true);
		data.setGlobalSettingsModified(true);
	}
	
	@Override
	public boolean isModified() {
		// Reports a change if the selected method differs from the stored default or the currency
		// component reports a difference. Evaluation short-circuits, so the currency check is
		// skipped once the first test is true.
		return ObjectUtils.isDifferent(defaultPaymentMethodComboBox.getSelectedItem(), data.getGlobalSettings().getDefaultPaymentMethod()) ||
				allowedPaymentCurrenciesList.isModified(data.getOrganizationUnitSettings(), "paymentCurrencies");
	}

}
