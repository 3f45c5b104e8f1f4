/*
 * Wraps either one customer workstation or one special action as a single selectable choice, so
 * one list of mapping options can mix real workstations with actions. Each constructor sets one of
 * the two fields, and isActionSpecific tells which kind the option is. getDisplayedText shows the
 * workstation's name and operating system, or a localized label for the action. equals and
 * hashCode compare both fields, so options can be collected in hash sets.
 */
package si.quasara.blagajna.proxy.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.common.util.StringUtils;

public class CustomerWorkstationOption {

    public enum Action {
        DELETE,
        DO_NOT_TRACK,
        ADD_NEW,
        DO_NOTHING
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

    /**
     * A set workstation takes precedence over the action. Its text is the name, a comma, and the
     * operating system passed through StringUtils.trunc with limit 20, where a null operating
     * system counts as empty. Otherwise the action picks a localized label, with the English text
     * passed as the default.
     */
    public String getDisplayedText() {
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

    /**
     * True for options built with the action constructor; the workstation constructor leaves
     * action null.
     */
    public boolean isActionSpecific() {
        return action != null;
    }

    /**
     * Two action options are equal when their actions match, and two workstation options are equal
     * when their workstations are equal. This is what lets the form gather the chosen workstations
     * in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomerWorkstationOption that = (CustomerWorkstationOption) o;

        if (action != that.action) return false;
        if (customerWorkstation != null ? !customerWorkstation.equals(that.customerWorkstation) : that.customerWorkstation != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = action != null ? action.hashCode() : 0;
        result = 31 * result + (customerWorkstation != null ? customerWorkstation.hashCode() : 0);
        return result;
    }
}
