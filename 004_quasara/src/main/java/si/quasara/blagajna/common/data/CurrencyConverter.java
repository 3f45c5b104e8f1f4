/*
 * Converts Money between currencies using ExchangeRate records read from the database. Date-based
 * lookups open their own Hibernate session, pick the first rate valid on the given date, and fail
 * with a localized UserException when none matches. Forward conversion multiplies by the rate and
 * rounds; reverse conversion divides by the rate stored for the opposite direction.
 */
package si.quasara.blagajna.common.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.ExchangeRateDAO;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class CurrencyConverter {

    public static Money reverseExchange(Money money, Currency toCurrency) {
        if (money.getCurrency().equals(toCurrency)) {
            return money;
        }
        // The rate is looked up from the target currency to the source currency and divided out.
        // Example: 11 USD to EUR with a EUR to USD rate of 1.1 gives 10 EUR, and no rounding is
        // applied here.
        ExchangeRate exchangeRate = getExchangeRate(toCurrency, money.getCurrency(), new Date());
        return new Money(money.divide(exchangeRate.getRate()).getAmount(), toCurrency);
    }

    public static Money exchange(Money money, Currency toCurrency) {
        return exchange(money, toCurrency, new Date());
    }

    public static Money exchange(Money money, Currency toCurrency, Date date) {
        if (money == null)
            return null;
        // A null target currency leaves the money unchanged, as does a request for the same
        // currency.
        if (toCurrency == null || money.getCurrency().equals(toCurrency)) {
            return money;
        } else {
            return exchange(money, toCurrency, getExchangeRate(money.getCurrency(), toCurrency, date));
        }
    }

    public static Money exchange(Money money, Currency toCurrency, ExchangeRate exchangeRate) {
        if (exchangeRate == null || toCurrency == null || money == null) {
            throw new NullPointerException("CurrencyConverter.exchange(...) has at least one null parameter");
        }
        // The rate must run exactly from the money's currency to the target; a rate in the reverse
        // direction is rejected.
        if (!exchangeRate.getFromCurrency().equals(money.getCurrency()) ||
                !exchangeRate.getToCurrency().equals(toCurrency)) {
            throw new IllegalArgumentException("You tried to exchange Money using invalid exchange rate");
        }
        // Example: 10 EUR at a rate of 1.1 gives 11.0 before Money.round is applied.
        BigDecimal convertedAmount = money.getAmount().multiply(exchangeRate.getRate());
        return new Money(convertedAmount, toCurrency).round();
    }

    public static ExchangeRate getExchangeRate(Currency fromCurrency, Currency toCurrency, Date validDate) {
        if (fromCurrency == null)
            throw new NullPointerException("fromCurrency should not be null!");
        if (toCurrency == null)
            throw new NullPointerException("toCurrency should not be null!");

        Session session = HibernateUtils.createSession();
        try {
            List<ExchangeRate> exchangeRates = ExchangeRateDAO.getInstance(session).find(fromCurrency, toCurrency);
            for (ExchangeRate exchangeRate : exchangeRates) {
                // The first rate in the order the DAO returns wins, and a rate with no interval
                // counts as valid on any date.
                if (exchangeRate.getDateInterval() == null || exchangeRate.getDateInterval().contains(validDate)) {
                    return exchangeRate;
                }
            }
            throw new UserException(I18n.i18n("CurrencyConverter.CannotFindExchangeRate",
                    "Cannot find a valid exchange rate ({0} -> {1}) for {2}",
                    fromCurrency.getCode(), toCurrency.getCode(), I18n.i18n(validDate, DateFormatKey.SHORT_DATETIME)));
        } finally {
            session.close();
        }
    }
}
