/*
 * Holds the fill totals of one organization unit, grouped first by payment method and then by
 * user. CardEventsReportDataSource creates one per unit and passes each fill event to addToSums.
 * CardEventsReportPrint reads the groups through getSums and getUserSums, which return read-only
 * views.
 */
package si.quasara.blagajna.card.plugin.prepaidcard.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;

class OrganizationUnitCardSums {

    private final Party organizationUnit;

    /**
     * HashMap accepts a null payment method, which the printout labels separately.
     */
    private Map<PaymentMethod, SumsByUsers> sums = new HashMap<PaymentMethod, SumsByUsers>();

    OrganizationUnitCardSums(Party organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    String getOrganizationUnitName() {
        return organizationUnit != null ? organizationUnit.getName() : CardEventsReportDataSource.NO_ORGANIZATION_UNIT_NAME;
    }

    Map<PaymentMethod, SumsByUsers> getSums() {
        return Collections.unmodifiableMap(sums);
    }

    void addToSums(PaymentMethod paymentMethod, CardEvent cardEvent) {
        if (!sums.containsKey(paymentMethod)) sums.put(paymentMethod, new SumsByUsers());
        sums.get(paymentMethod).add(cardEvent);
    }

    public class SumsByUsers {

        /**
         * A TreeMap with natural ordering needs User to be Comparable and the key to be non-null;
         * a null user would throw NullPointerException on put. The sorted keys set the order in
         * which users are printed.
         */
        private SortedMap<User, Money> map = new TreeMap<User, Money>();

        public Map<User, Money> getUserSums() {
            return Collections.unmodifiableMap(map);
        }

        /**
         * Recomputed from the per-user sums on each call; with no users it returns Money.ZERO.
         */
        public Money getTotal() {
            Money total = Money.ZERO;
            for (Money money : map.values()) {
                total = total.add(money);
            }
            return total;
        }

        public void add(CardEvent cardEvent) {
            final User user = cardEvent.getUser();
            Money change = cardEvent.getMonetaryChange();
            // The first change for a user is stored as is, and later ones are added to it.
            if (!map.containsKey(user)) map.put(user, change);
            else map.put(user, map.get(user).add(change));
        }

    }

}
