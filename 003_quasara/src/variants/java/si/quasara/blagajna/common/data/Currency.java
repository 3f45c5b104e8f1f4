/*
 * Value object for a currency that is identified by its code alone for equality, hashing and
 * ordering, with a static catalogue of predefined constants. At class initialization, reflection
 * collects every public static Currency field except DUMMY into a list and into a map keyed by
 * code. getCurrencyByCode reads that map and caches a bare Currency for any code it does not know.
 * Visible currencies are read instead from organization unit settings through a short-lived
 * Hibernate session.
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
     * Display precision; the constructors leave both values at 2 and only the setters change them.
     */
    private int minDigits = 2;
    private int maxDigits = 2;

    /**
     * Use When you don't care about currency
     */
    public static final Currency DUMMY = new Currency("CUR", "Currency",null);

    public static final Currency EUR = new Currency("EUR", "Euro", "€", null, null, 978);
    public static final Currency USD = new Currency("USD", "United States Dollar", "$", null, null, 840);
    public static final Currency HRK = new Currency("HRK", "Croatian kuna", "Kn", null, null, 191);
    /**
     * Built with the three-argument constructor, so the symbol is empty and getSymbolOrCode
     * returns the code; SIT below is built the same way.
     */
    public static final Currency CHF = new Currency("CHF", "Swiss franc", 756);
    public static final Currency SIT = new Currency("SIT", "Slovenian tolar", 705);
    public static final Currency MXN = new Currency("MXN", "Mexican peso", "$", null, null, 484);
    public static final Currency GBP = new Currency("GBP", "British Pound", "£", null, null, 826);
    /**
     * The Map of all currencies.
     */
    private static final Map<String, Currency> currenciesMap = new HashMap<String, Currency>();

    /**
     * The indexed List of all currencies.
     */
    private static final List<Currency> currenciesList = new ArrayList<Currency>();

    static {
       // Runs after the constants and both collections above are initialized, since static
       // initializers execute in textual order. Placed above the collection declarations, it would
       // find them null.
       addCurrenciesToMapAndList();
    }

    private static void addCurrenciesToMapAndList() {
        // getFields returns only public fields, here the eight Currency constants, in an order
        // Java does not specify, so the list's order is not guaranteed. DUMMY is skipped, which
        // leaves seven.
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

    public Currency(String code) {
        // The name defaults to the code; the symbol becomes empty and the numeric code null.
        this(code, code, null);
    }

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

    public String toLocalizedString() {
        return I18n.i18n("Currency.LocalizedString", "{0}", getCode());
    }

    /**
     * Class-wide values that do not depend on any instance's minDigits or maxDigits.
     */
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

    public static Currency getCurrencyByCode(String code) {
        // The assert only runs when assertions are enabled. An unknown code gets a new Currency
        // whose name is the code. It is cached in the map so later calls return the same instance,
        // but it is not added to the list.
        assert code != null : "code should not be null";
        Currency currency = currenciesMap.get(code);
        if (currency == null) {
            currency = new Currency(code);
            currenciesMap.put(code, currency);
        }
        return currency;
    }

    /**
     * @return the list of all currencies.
     */
    public static List<Currency> getCurrenciesList() {
        // Read-only view over the list filled at class initialization; codes cached later by
        // getCurrencyByCode never appear here.
        return Collections.unmodifiableList(currenciesList);
    }

    public static List<Currency> getAllVisibleCurrencies() {
        // Uses its own session, closed in finally. The results are copied into a new ArrayList
        // before the session closes, and DISTINCT removes currencies that are visible to several
        // organization units.
        Session session = HibernateUtils.createSession();
        try {
            Query q = session.createQuery("SELECT DISTINCT vc FROM OrganizationUnitSettings ous JOIN ous.visibleCurrencies vc");

            List<Currency> currencyList = new ArrayList<Currency>();
            currencyList.addAll(q.list());

            return currencyList;
        } finally {
            session.close();
        }
    }

    public int compareTo(Currency o) {
        return getCode().compareTo(o.getCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Currency) {
            Currency currency = (Currency) o;
            // Only the code matters: new Currency("EUR") equals EUR despite its different name and
            // empty symbol.
            return code.equals(currency.code);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    public String getSymbolOrCode() {
        // A null or empty symbol falls back to the code, e.g. CHF displays as "CHF".
        return (getSymbol() == null || getSymbol().isEmpty()) ? getCode() : getSymbol();
    }
}
