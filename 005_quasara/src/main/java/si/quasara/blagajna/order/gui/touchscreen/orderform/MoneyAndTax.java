/*
 * Pairs an amount of money with the tax type it falls under; both are set once in the constructor
 * and only read afterwards.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.TaxType;

public class MoneyAndTax {

    private Money money;
    private TaxType taxType;

    public MoneyAndTax(Money money, TaxType taxType) {
        this.money = money;
        this.taxType = taxType;
    }

    public Money getMoney() {
        return money;
    }

    public TaxType getTaxType() {
        return taxType;
    }
}
