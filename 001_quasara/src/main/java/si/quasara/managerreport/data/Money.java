package si.quasara.managerreport.data;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * An amount in a currency named by its symbol or code; the currency may be missing.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Money {

    private final BigDecimal amount;
    private final String currency;

    public Money(BigDecimal amount) {
        this(amount, null);
    }

    public Money(BigDecimal amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    /**
     * The sum keeps this amount's currency.
     */
    public Money add(Money money) {
        return new Money(amount.add(money.amount), currency);
    }
}
