/*
 * Holds one row of tip statistics for a user and tip type: the tip total and the payments total it
 * was earned on. The percentage is not stored but computed by TipCalculations on every call. Rows
 * sort by the user's display name and then by tip type, so one user's rows stay together.
 */
package si.quasara.blagajna.statistics;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.user.data.User;

public class TipStatisticRow implements Comparable<TipStatisticRow> {
    private final User user;
    private final TipCalculations.TipType tipType;
    private final Money tipTotal;
    private final Money tipPaymentsTotal;

    public TipStatisticRow(User user, TipCalculations.TipType tipType, Money tipTotal, Money tipPaymentsTotal) {
        this.user = user;
        this.tipType = tipType;
        this.tipTotal = tipTotal;
        this.tipPaymentsTotal = tipPaymentsTotal;
    }

    public User getUser() {
        return user;
    }

    public Money getTipTotal() {
        return tipTotal;
    }

    public TipCalculations.TipType getTipType() {
        return tipType;
    }

    public Money getTipPaymentsTotal() {
        return tipPaymentsTotal;
    }

    public BigDecimal getTipPercentage() {
        // Recomputed from the two stored totals on each call, so it always matches them.
        return TipCalculations.calculatePercentage(tipTotal, tipPaymentsTotal);
    }

    @Override
    public int compareTo(@NotNull TipStatisticRow o) {
        // Display name is the public name, falling back to the username; a row with no user gets
        // the empty string and therefore sorts before every named user.
        String publicName = getUser() == null ? "" : getUser().getPublicName() != null ? getUser().getPublicName() :
                getUser().getUsername();
        String publicNameCompareTo = o.getUser() == null ? "" : o.getUser().getPublicName() != null ?
                o.getUser().getPublicName() : o.getUser().getUsername();
        int compare0 = publicName.compareTo(publicNameCompareTo);
        if (compare0 != 0) {
            return compare0;
        }
        // Reached only when both display names are equal, so one user's rows are ordered by tip
        // type.
        return getTipType().compareTo(o.getTipType());
    }
}
