/*
 * Holds a money total split by currency, as a map from currency to amount, for use as a report
 * variable value. add, subtract and negate each copy the map, change the copy and return a new
 * instance, so these operations never modify the receiver. toString writes one localized Money per
 * line, and getAmountInDefaultCurrency folds every currency into the default one through the
 * currency converter.
 */
package si.quasara.blagajna.common.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;

public class MgMoneyJRVariable {
    private Map<Currency, BigDecimal> currencyToAmountMap = new HashMap<>();

    public MgMoneyJRVariable() {
    }

    public MgMoneyJRVariable(Money value) {
        currencyToAmountMap.put(value.getCurrency(), value.getAmount());
    }

    /**
     * Takes the given map without copying; it is only called with maps freshly copied by the
     * operations below.
     */
    private MgMoneyJRVariable(Map<Currency, BigDecimal> currencyToAmountMap) {
        this.currencyToAmountMap = currencyToAmountMap;
    }

    /**
     * A null amount leaves the map unchanged, and a currency not yet present takes the new amount
     * as is. For example, {EUR:10} plus EUR 5 gives {EUR:15}, and adding USD 2 then gives {EUR:15,
     * USD:2}.
     */
    private static void add(Map<Currency, BigDecimal> currencyToAmountMap, Currency currency, BigDecimal newAmount) {
        BigDecimal amount = currencyToAmountMap.get(currency);

        if (newAmount != null) {
            currencyToAmountMap.put(currency, amount == null ? newAmount : amount.add(newAmount));
        }
    }

    public MgMoneyJRVariable add(MgMoneyJRVariable newVariable) {
        Map<Currency, BigDecimal> currencyToAmountMap = new HashMap<Currency, BigDecimal>(this.currencyToAmountMap);

        if (newVariable != null) {
            for (Map.Entry<Currency, BigDecimal> entry : newVariable.currencyToAmountMap.entrySet()) {
                add(currencyToAmountMap, entry.getKey(), entry.getValue());
            }
        }

        return new MgMoneyJRVariable(currencyToAmountMap);
    }

    private static void subtract(Map<Currency, BigDecimal> currencyToAmountMap, Currency currency, BigDecimal newAmount) {
        BigDecimal amount = currencyToAmountMap.get(currency);

        if (newAmount != null) {
            // A currency missing from the total is entered negated, so an empty total minus EUR 5
            // gives {EUR:-5}.
            currencyToAmountMap.put(currency, amount == null ? newAmount.negate() : amount.subtract(newAmount));
        }
    }

    public MgMoneyJRVariable subtract(MgMoneyJRVariable newVariable) {
        Map<Currency, BigDecimal> currencyToAmountMap = new HashMap<Currency, BigDecimal>(this.currencyToAmountMap);

        if (newVariable != null) {
            for (Map.Entry<Currency, BigDecimal> entry : newVariable.currencyToAmountMap.entrySet()) {
                subtract(currencyToAmountMap, entry.getKey(), entry.getValue());
            }
        }

        return new MgMoneyJRVariable(currencyToAmountMap);
    }

    public MgMoneyJRVariable negate() {
        Map<Currency, BigDecimal> currencyToAmountMap = new HashMap<Currency, BigDecimal>(this.currencyToAmountMap);

        for (Map.Entry<Currency, BigDecimal> entry : currencyToAmountMap.entrySet()) {
            // Changes only the copied map; BigDecimal.negate returns a new value.
            entry.setValue(entry.getValue().negate());
        }

        return new MgMoneyJRVariable(currencyToAmountMap);
    }

    @Override
    public String toString() {
        return toString(-1);
    }

    public String toString(int scale) {
        StringBuilder sbuf = new StringBuilder();

        for (Map.Entry<Currency, BigDecimal> entry : currencyToAmountMap.entrySet()) {
            Money money = new Money(entry.getValue(), entry.getKey());

            // A scale of -1 means no rounding; lines follow the HashMap's iteration order, which
            // is not fixed.
            if (scale != -1) {
                money = money.round(scale);
            }

            sbuf.append("\n").append(I18n.i18n(money));
        }

        // Removes the leading newline; an empty total gives an empty string.
        return sbuf.length() > 0 ? sbuf.substring(1) : "";
    }

    public BigDecimal getAmountInDefaultCurrency() {
        BigDecimal amount = new BigDecimal(0);
        Currency defaultCurrency = Money.getDefaultCurrency();

        for (Map.Entry<Currency, BigDecimal> entry : currencyToAmountMap.entrySet()) {
            // Amounts in the default currency are added as they are, and others are exchanged
            // first; an empty total gives zero.
            if (entry.getKey().equals(defaultCurrency)) {
                amount = amount.add(entry.getValue());
            } else {
                amount =
                    amount.add(CurrencyConverter.exchange(new Money(entry.getValue(), entry.getKey()), defaultCurrency).getAmount());
            }
        }

        return amount;
    }
}
