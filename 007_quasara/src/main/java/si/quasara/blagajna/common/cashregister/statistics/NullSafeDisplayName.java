/*
 * Picks the label shown for a user in sales statistics: the party's name when a user is given,
 * otherwise a fixed placeholder that differs for the deliveries-checkouts type.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import si.quasara.blagajna.user.data.User;

public class NullSafeDisplayName {

    private final String name;

    public NullSafeDisplayName(SalesStatisticsType type, User user) {
        if (user == null) {
            this.name = type == SalesStatisticsType.DELIVERIES_CHECKOUTS ? "Brez voznika": "Brez uporabnika";
        } else {
            name = user.getParty().getName();
        }
    }

    public String getName() {
        return name;
    }
}
