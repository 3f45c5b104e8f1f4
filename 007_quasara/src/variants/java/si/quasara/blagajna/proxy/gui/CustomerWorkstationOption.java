/*
 * Represents one choice in a workstation-mapping row: it holds either an existing
 * CustomerWorkstation or one of four fixed actions, and each constructor sets only one of the two.
 * getDisplayedText shows the workstation's name and operating system, or a localized label for the
 * action. equals and hashCode compare both fields, so options can be deduplicated in hash sets.
 */
package si.quasara.blagajna.proxy.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.common.util.StringUtils;

public class CustomerWorkstationOption {
	public enum Action {
		DELETE, DO_NOT_TRACK, ADD_NEW, DO_NOTHING
	}

	private Action action;
	private CustomerWorkstation customerWorkstation;

	public CustomerWorkstationOption(Action action) {
		this.action = action;
	}

	public CustomerWorkstationOption(CustomerWorkstation customerWorkstation) {
		this.customerWorkstation = customerWorkstation;
	}

	public Action getAction() {
		return action;
	}

	public CustomerWorkstation getCustomerWorkstation() {
		return customerWorkstation;
	}

	public String getDisplayedText() {
		// A workstation option wins over the action. For example, name "PC1" with a null operating
		// system gives "PC1, ", because emptyIfNull turns the null into an empty string before
		// trunc is applied with a limit of 20.
		if (customerWorkstation != null) {
			return customerWorkstation.getName() + ", " +
					StringUtils.trunc(StringUtils.emptyIfNull(customerWorkstation.getOperatingSystem()), 20);
		} else {
			switch (action) {
				case ADD_NEW:
					return I18n.i18n("MapWorkstationRowPanel.AddNew", "Add new");
				case DELETE:
					return I18n.i18n("MapWorkstationRowPanel.Delete", "Delete");
				case DO_NOT_TRACK:
					return I18n.i18n("MapWorkstationRowPanel.DoNotTrack", "Do not track");
				case DO_NOTHING:
					return I18n.i18n("MapWorkstationRowPanel.DoNothing", "Do nothing");
				default:
					throw new UnsupportedOperationException("Customer workstation not set or unknown action " + action);
			}
		}
	}

	// Ali je ta izbira specifična akcija?
	public boolean isActionSpecific() {
		// Returns false for options built from a CustomerWorkstation, since that constructor
		// leaves action null.
		return action != null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CustomerWorkstationOption that = (CustomerWorkstationOption) o;

		// Two workstation options both have a null action, so the comparison falls through to the
		// workstation field.
		if (action != that.action) return false;
		return customerWorkstation != null ? customerWorkstation.equals(that.customerWorkstation) : that.customerWorkstation == null;

	}

	@Override
	public int hashCode() {
		int result = action != null ? action.hashCode() : 0;
		result = 31 * result + (customerWorkstation != null ? customerWorkstation.hashCode() : 0);
		return result;
	}
}
