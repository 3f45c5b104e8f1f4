/*
 * Currency value keyed by its code, with built-in constants that a static initializer finds by
 * reflection and registers in a lookup map and list. Lookup by code returns the registered
 * instance, or creates and caches a plain one. Equality, hashing and ordering all use the code
 * alone. Display text is the symbol or the code, depending on whether the default party is in
 * Croatia, and each instance carries its own number of decimal places.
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
    private int minDigits = 2; // minDigits and maxDigits can be manually set
    private int maxDigits = 2;

    /**
     * Excluded from registration, so getCurrenciesList never returns it; the three-argument
     * constructor gives it an empty symbol.
     */
    public static final Currency DUMMY = new Currency("CUR", "Currency", null);
    public static final Currency EUR = new Currency("EUR", "Euro", "\u20ac", null, null, 978);
    public static final Currency USD = new Currency("USD", "United States Dollar", "$", null, null, 840);
    public static final Currency HRK = new Currency("HRK", "Croatian kuna", "Kn", null, null, 191);
    /**
     * The three-argument constructor sets an empty symbol, so getSymbolOrCode falls back to the
     * code, e.g. "CHF".
     */
    public static final Currency CHF = new Currency("CHF", "Swiss franc", 756);
    public static final Currency SIT = new Currency("SIT", "Slovenian tolar", 705);
    public static final Currency MXN = new Currency("MXN", "Mexican peso", "$", null, null, 484);

    /**
     * The constants above and these collections are initialized in textual order before the static
     * block runs, which lets the block read and fill them.
     */
    private static final Map<String, Currency> currenciesMap = new HashMap<>();
    private static final List<Currency> currenciesList = new ArrayList<>();

    static {
        addCurrenciesToMapAndList();
    }

    private static void addCurrenciesToMapAndList() {
        // getFields returns only public fields, and each public Currency-typed field here is a
        // static constant, so get(null) can read it.
        for (Field field : Currency.class.getFields()) {
            if (Currency.class.equals(field.getType())) {
                try {
                    Currency currency = (Currency) field.get(null);
                    if (!currency.equals(DUMMY))
                        addCurrency(currency);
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
        // The code doubles as the name, the numeric code is null, and the symbol becomes empty
        // through the three-argument constructor.
        this(code, code, null);
    }

    public Currency(String code, String name, Integer numericCode) {
        this(code, name, "", null, null, numericCode);
    }

    public Currency(String code, String name, String symbol, Date introductionDate, Date expirationDate, Integer numericCode) {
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
        // Example: EUR shows "€" when the default party is in Croatia and "EUR" otherwise.
        return I18n.i18n("Currency.LocalizedString", "{0}", Party.isDefaultPartyInCroatia() ? getSymbolOrCode() : getCode());
    }

    public static int getCalculationDigits() {
        // Fixed at 4, whatever the instance's own digit settings.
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
        assert code != null : "code should not be null";
        Currency currency = currenciesMap.get(code);
        // An unknown code gets a new Currency that is cached in the map but not added to the list,
        // so later lookups return the same instance while getCurrenciesList stays unchanged.
        if (currency == null) {
            currency = new Currency(code);
            currenciesMap.put(code, currency);
        }
        return currency;
    }

    public static List<Currency> getCurrenciesList() {
        // Read-only view over the built-in currencies in the order they were registered.
        return Collections.unmodifiableList(currenciesList);
    }

    public static List<Currency> getAllVisibleCurrencies() {
        Session session = HibernateUtils.createSession();
        try {
            // Collects each distinct currency marked visible in any organization unit's settings,
            // copied into a new list before the session closes.
            Query q = session.createQuery("SELECT DISTINCT vc FROM OrganizationUnitSettings ous JOIN ous.visibleCurrencies vc");
            List<Currency> currencyList = new ArrayList<>();
            currencyList.addAll(q.list());
            return currencyList;
        } finally {
            session.close();
        }
    }

    public int compareTo(Currency o) {
        return getCode().compareTo(o.getCode());
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Currency) {
            Currency currency = (Currency) o;
            // Only the code decides equality, so a currency built with the same code but another
            // name or symbol counts as equal.
            return code.equals(currency.code);
        }
        return false;
    }

    public int hashCode() {
        return code.hashCode();
    }

    public String getSymbolOrCode() {
        return (getSymbol() == null || getSymbol().isEmpty()) ? getCode() : getSymbol();
    }

}
