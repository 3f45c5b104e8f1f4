package si.quasara.blagajna.common.data;

import java.math.BigDecimal;
import java.util.Date;

public class CurrencyConverter {

    /**
     * Converts the amount to the target currency without applying any exchange rate.
     *
     * @param money      the source amount
     * @param toCurrency the target currency
     * @return the converted amount
     */
    public static Money reverseExchange(Money money, Currency toCurrency){
        // The same currency returns the same instance. Otherwise the amount is kept and only the
        // currency label changes.
        if (money.getCurrency().equals(toCurrency)) {
            return money;
        }
        return new Money(money.divide(BigDecimal.ONE).getAmount(), toCurrency);
    }

    public static Money exchange(Money money, Currency toCurrency) {
        return exchange(money, toCurrency, new Date());
    }

    public static Money exchange(Money money, Currency toCurrency, Date date) {

        // A null amount yields null. A null target currency returns the amount unchanged.
        if (money == null)
            return null;

        // For now there is no support to do currency exchange:
        if (toCurrency != null && !money.getCurrency().equals(toCurrency))
        {
            return exchange(money, toCurrency, BigDecimal.ONE);

        }

        return money;
    }

    /**
     * Converts, using exchange rate ratio
     */
    public static Money exchange(Money money, Currency toCurrency, BigDecimal exchangeRate) {
        // Every argument is required. The result is rounded by Money.round in the target currency.
        if (exchangeRate == null || toCurrency == null || money == null)
            throw new NullPointerException("CurrencyConverter.exchange(...) has at least one null parameter");

        BigDecimal convertedAmount = money.getAmount().multiply(exchangeRate);
        return new Money(convertedAmount, toCurrency).round();
    }

}
