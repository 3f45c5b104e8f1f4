/*
 * Shows meal registrations in a table with a filter form and a placeholder edit form, and adds
 * actions to the table. The two dispatch actions pass work to a MealRegistrationsDispatcher for
 * the current organization unit, using this form's list session. One passes the filter's date
 * interval and the other passes the selected rows, and both then refresh the table. The register
 * and cancel-registration actions each create their form and dialog on first use and reuse them
 * afterwards. A print option builds a registration count report from the rows in the order the
 * user sees them.
 */
package si.quasara.blagajna.registration.gui;

import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.mealregistration.MealRegistrationsDispatcher;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.registration.RegistrationsCountReport;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.StringUtils;

public class MealRegistrationsForm extends JTableAndEditForm<DummyForm<MealRegistration>, MealRegistration> {

	/**
	 * Null until the Register action first runs, then kept so later clicks reuse the same form and
	 * dialog.
	 */
	private RegisterForm registerForm;
	private MgDialog registerDialog;
	/**
	 * Same lazy pairing as the register fields, used by the cancel-registration action.
	 */
	private UnregisterForm unregisterForm;
	private MgDialog unregisterDialog;

	public MealRegistrationsForm() {
		super(I18n.i18n("RegistrationsForm.Title", "Meal registrations"), new JSuperTable(MealRegistration.class, Arrays.asList(
				"organizationUnit.name", "dailyOfferType.name", "party.name", "date::date", "catalogProduct.name", "consumed")), new RegistrationsFilterForm(), false, false, false, false);

		// Dispatches by the filter's date interval rather than by the selection, then refreshes so
		// the table shows the dispatcher's changes.
		getSuperTable().addTableAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.DispatchUnconsumedRegistrations",
				"Dispatch unconsumed registrations"), true, true, true) {
			@Override
			public void performAction(ActionEvent e) {
				handleDispatchUnconsumedRegistrations();
				refresh();
			}
		});

		getSuperTable().addTableAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.DispatchSelectedRegistrations",
				"Dispatch selected registrations"), true, false, true) {
			@Override
			public void performAction(ActionEvent e) {
				handleDispatchSelectedRegistrations();
				refresh();
			}
		});

		getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.RegisterAction",
				"Register", "INSERT", "Adds a registration"), true, true, true) {
			@Override
			public void performAction(ActionEvent e) {
				// The listener is attached only when the form is created, so repeated clicks never
				// stack duplicate dispose listeners.
				if (registerForm == null) {
					registerForm = new RegisterForm();
					registerDialog = new MgDialog(MealRegistrationsForm.this, I18n.i18n("RegisterForm.Title", "Register"), true, registerForm);

					registerForm.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Closes the dialog whenever the form fires any action event, whether
							// the user confirmed or cancelled.
							registerDialog.dispose();
						}
					});
				}

				registerDialog.setVisible(true);
			}
		});

		getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("RegistrationsForm.DeregisterAction",
				"Cancel registration", "DELETE", "Cancels a registration"), true, true, true) {
			@Override
			public void performAction(ActionEvent e) {
				if (unregisterForm == null) {
					unregisterForm = new UnregisterForm();
					unregisterDialog = new MgDialog(MealRegistrationsForm.this, I18n.i18n("RegisterForm.Deregister.Title",
							"Cancel registration"), true, unregisterForm);

					unregisterForm.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							unregisterDialog.dispose();
						}
					});
				}

				unregisterDialog.setVisible(true);
			}
		});

		getPrintAction().addRowLevelOption(I18n.i18n("RegistrationsForm.PrintRegistrationsCountOption",
				"Print registration count"), new PrintTotalRunnable());
	}

	/**
	 * Tells the table model its elements changed, so the table redraws after a dispatch.
	 */
	private void refresh() {
		getSuperTable().getSuperTableModel().elementsUpdated();
	}

	private void handleDispatchUnconsumedRegistrations() {
		// The cast holds because the constructor passes a RegistrationsFilterForm to the
		// superclass as this form's filter.
		RegistrationsFilterForm filterForm = (RegistrationsFilterForm) getFilter();
		DateTimeInterval dateTimeInterval = filterForm.getDateTimeInterval();

		MealRegistrationsDispatcher dispatcher = new MealRegistrationsDispatcher(Party.currentOrganizationUnit());
		dispatcher.dispatch(getListSession(), dateTimeInterval);
	}

	private void handleDispatchSelectedRegistrations() {
		MealRegistrationsDispatcher dispatcher = new MealRegistrationsDispatcher(Party.currentOrganizationUnit());
		dispatcher.dispatch(getListSession(), getSelectedDataObjects());
	}

	@Override
	protected DummyForm<MealRegistration> createEditForm() {
		// Placeholder edit form, because registrations are added and cancelled through the dialogs
		// instead.
		return new DummyForm<MealRegistration>();
	}

	class PrintTotalRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// The report subtitle is the selected role summaries joined by commas, then a new
				// line, then the localized interval. For example, the summaries Staff and Guests
				// give "Staff,Guests" followed by the interval.
				String filterString = StringUtils.build(((RegistrationsFilterForm) getFilter()).getUserRoleComboBox().getSelectedSummaries(), ",") + "\n" +
						((RegistrationsFilterForm) getFilter()).getDateTimeInterval().toLocalizedString();

				RegistrationsCountReport report = new RegistrationsCountReport(
						getSuperTable().getObjectsAsSortedByUser(), filterString);

				JasperUtils.showReport(MealRegistrationsForm.this,
						I18n.i18n("RegistrationsForm.RegistrationsCountReportTitle"), report.getJasperPrint());
			} catch (JRException e1) {
				// Runnable.run cannot throw checked exceptions, so the report exceptions are
				// rethrown unchecked.
				throw new RuntimeException(e1);
			} catch (ColumnBuilderException e1) {
				throw new RuntimeException(e1);
			} catch (ClassNotFoundException e1) {
				throw new RuntimeException(e1);
			}
		}
	}

}
