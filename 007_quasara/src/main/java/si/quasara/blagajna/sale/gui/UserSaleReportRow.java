/*
 * Holds one report line of organization, user and money amounts, where cash is counted as part of
 * total. addCash raises both cash and total, while addNonCash raises only total, so total minus
 * cash gives the non-cash part. For example, with cash 10 and total 10, addNonCash(5) leaves cash
 * at 10 and raises total to 15.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;

public class UserSaleReportRow {
    private String orgUnitName;
    private String user;
    private String userName;
    private Money cash;
    private Money total;

    public UserSaleReportRow(String orgUnitName, String user, String userName, Money cash, Money total) {
        this.orgUnitName = orgUnitName;
        this.user = user;
        this.userName = userName;
        this.cash = cash;
        this.total = total;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public String getUser() {
        return user;
    }

    public String getUserName() {
        return userName;
    }

    public Money getCash() {
        return cash;
    }

    public Money getTotal() {
        return total;
    }

    public void addCash(BigDecimal amount) {
        // Cash is also added to total so that total always includes the cash part.
        cash = Money.add(cash, new Money(amount));
        total = Money.add(total, new Money(amount));
    }

    public void addNonCash(BigDecimal amount) {
        total = Money.add(total, new Money(amount));
    }
}
