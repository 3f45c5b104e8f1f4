/*
 * Describes a currency: its code, name, symbol, optional validity dates, numeric code and display
 * digit bounds, with two lookup sources. The class load runs reflection over the public static
 * Currency constants and puts each one except DUMMY into a shared registry. `getCurrencyByCode`
 * reads that registry and adds unknown codes to it. `getAllVisibleCurrencies` instead asks
 * Hibernate which currencies are visible in any organization unit's settings. Identity, ordering
 * and hashing all rest on the code alone.
 */
package si.quasara.blagajna.common.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.Localized;

public class Currency implements Localized, Comparable<Currency> {
    private String code;
    private String name;
    private String symbol;
    private Date introductionDate;
    private Date expirationDate;
    private Integer numericCode;
    /**
     * Display digit bounds can be changed per instance. A new currency starts at 2 and 2, which is
     * lower than the 4 digits `getCalculationDigits` reports for calculations.
     */
    private int minDigits = 2;
    private int maxDigits = getDefaultMaxDigits();

    public static final Currency DUMMY = new Currency("CUR", "Currency", null);
    public static final Currency EUR = new Currency("EUR", "Euro", "€", null, null, 978);
    public static final Currency USD = new Currency("USD", "United States Dollar", "$", null, null, 840);
    public static final Currency HRK = new Currency("HRK", "Croatian kuna", "Kn", null, null, 191);
    public static final Currency CHF = new Currency("CHF", "Swiss franc", 756);
    public static final Currency SIT = new Currency("SIT", "Slovenian tolar", 705);
    public static final Currency MXN = new Currency("MXN", "Mexican peso", "$", null, null, 484);
    public static final Currency GBP = new Currency("GBP", "British Pound", "£", null, null, 826);

    /**
     * The registry map is keyed by code. It also receives codes created on demand, while the list
     * holds only the constants found at class load.
     */
    private static final Map<String, Currency> currenciesMap = new HashMap<String, Currency>();
    private static final List<Currency> currenciesList = new ArrayList<Currency>();

    static {
        // Static initializers run in textual order, so the map, the list and every constant
        // declared above already exist here. A Currency constant declared after this block would
        // still be null when reflected, and its `equals` call would throw.
        addCurrenciesToMapAndList();
    }

    private static void addCurrenciesToMapAndList() {

        // `getFields` returns only public fields. The type check keeps just the Currency
        // constants, and `get(null)` reads a static field without an instance.
        for (Field field : Currency.class.getFields()) {
            if (Currency.class.equals(field.getType())) {
                try {
                    Currency currency = (Currency) field.get(null);

                    if (!currency.equals(DUMMY)) {
                        addCurrency(currency);
                    }

                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Cannot fill constant name in field " + field);
                }
            }
        }

    }

    private static void addCurrency(Currency currency) {
        currenciesList.add(currency);
        currenciesMap.put(currency.getCode(), currency);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Uses the code as the name, with an empty symbol and no numeric code. The `Integer` cast
     * makes the untyped null fit the three-argument constructor.
     */
    public Currency(String code) {
        this(code, code, (Integer) null);
    }

    /**
     * Sets the symbol to "" rather than null. For example CHF has no symbol, so `getSymbolOrCode`
     * falls back to "CHF".
     */
    public Currency(String code, String name, Integer numericCode) {
        this(code, name, "", null, null, numericCode);
    }

    public Currency(String code, String name, String symbol, Date introductionDate, Date expirationDate,
                    Integer numericCode) {
        this.code = code;
        this.name = name;
        this.symbol = symbol;
        this.numericCode = numericCode;

        setIntroductionDate(introductionDate);
        setExpirationDate(expirationDate);
    }

    public Date getIntroductionDate() {
        return introductionDate;
    }

    public void setIntroductionDate(Date introductionDate) {
        this.introductionDate = introductionDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Integer getNumericCode() {
        return numericCode;
    }

    public String toString() {
        return getCode();
    }

    /**
     * When the default party is in Croatia, EUR is shown as "€" and CHF as "CHF". Everywhere else
     * the code "EUR" is used, passed as the argument for key "Currency.LocalizedString" with "{0}"
     * as its pattern.
     */
    public String toLocalizedString() {
        return I18n.i18n("Currency.LocalizedString", "{0}", Party.isDefaultPartyInCroatia() ? getSymbolOrCode() : getCode());
    }

    public static int getCalculationDigits() {
        return 4;
    }

    public static int getDefaultMaxDigits() {
        return 2;
    }

    public int getMaxDigits() {
        return maxDigits;
    }

    public int getMinDigits() {
        return minDigits;
    }

    public void setMinDigits(int minDigits) {
        this.minDigits = minDigits;
    }

    public void setMaxDigits(int maxDigits) {
        this.maxDigits = maxDigits;
    }

    /**
     * Unknown codes are cached, so repeated calls return the same instance. For example "JPY"
     * yields a Currency named "JPY" with symbol "". It is added to the map only, so
     * `getCurrenciesList` will not include it.
     */
    public static Currency getCurrencyByCode(String code) {
        assert code != null : "code should not be null";

        Currency currency = currenciesMap.get(code);

        if (currency == null) {
            currency = new Currency(code);
            currenciesMap.put(code, currency);
        }

        return currency;
    }

    public static List<Currency> getCurrenciesList() {
        return Collections.unmodifiableList(currenciesList);
    }

    public static List<Currency> getAllVisibleCurrencies() {

        // The HQL joins all organization unit settings to their visible currencies, and DISTINCT
        // keeps each currency once. Results are copied into a new list before the session is
        // closed in finally, which also runs when the query throws.
        Session session = HibernateUtils.createSession();

        try {
            Query q = session.createQuery("SELECT DISTINCT vc FROM OrganizationUnitSettings ous JOIN ous.visibleCurrencies vc");
            List<Currency> currencyList = new ArrayList<Currency>();
            currencyList.addAll((List<Currency>) q.list());
            return currencyList;
        } finally {
            session.close();
        }

    }

    public int compareTo(Currency o) {
        return getCode().compareTo(o.getCode());
    }

    /**
     * Compares only `code`, which matches `hashCode` and `compareTo`. A constant and an on-demand
     * instance with the same code are equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof Currency) {
            Currency currency = (Currency) o;
            return this.code.equals(currency.code);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return code.hashCode();
    }

    /**
     * A null or empty symbol falls back to the code.
     */
    public String getSymbolOrCode() {
        return getSymbol() != null && !getSymbol().isEmpty() ? getSymbol() : getCode();
    }
}
