/*
 * Holds the fill amounts of one organization unit, grouped first by payment method and then by
 * user. addToSums creates a method's group on first use and passes the event on to it. Each group
 * keeps one running sum per user and adds them up on demand.
 */
package si.quasara.blagajna.card.plugin.prepaidcard.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;

class OrganizationUnitCardSums {

    private final String organizationUnitName;
    private Map<PaymentMethod, SumsByUsers> sums = new HashMap<>();

    OrganizationUnitCardSums(String organizationUnitName) {
        this.organizationUnitName = organizationUnitName;
    }

    String getOrganizationUnitName() {
        return organizationUnitName;
    }

    Map<PaymentMethod, SumsByUsers> getSums() {
        // Read-only view; later additions still show through it.
        return Collections.unmodifiableMap(sums);
    }

    void addToSums(PaymentMethod paymentMethod, CardEvent cardEvent) {
        if(!sums.containsKey(paymentMethod)) {
            sums.put(paymentMethod, new SumsByUsers());
        }

        sums.get(paymentMethod).add(cardEvent);
    }

    public class SumsByUsers {

        /**
         * A TreeMap without a comparator orders users by their natural order, so every event's
         * user must be non-null and comparable.
         */
        private SortedMap<User, Money> map = new TreeMap<>();

        public Map<User, Money> getUserSums() {
            return Collections.unmodifiableMap(map);
        }

        public Money getTotal() {
            Money total = Money.ZERO;
            for (Money money : map.values()) {
                total = total.add(money);
            }
            return total;
        }

        public void add(CardEvent cardEvent) {

            User user = cardEvent.getUser();
            Money change = cardEvent.getMonetaryChange();

            // The first event for a user stores its change as is.
            if (!map.containsKey(user)) {
                map.put(user, change);
            } else {
                map.put(user, map.get(user).add(change));
            }

        }
    }

}
