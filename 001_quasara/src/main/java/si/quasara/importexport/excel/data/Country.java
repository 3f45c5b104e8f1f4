package si.quasara.importexport.excel.data;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A country in a sheet, written as its two-letter ISO code. One instance exists per code.
 */
public class Country {

    private static final Map<String, Country> COUNTRIES = new ConcurrentHashMap<>();

    private final String code;

    private Country(String code) {
        this.code = code;
    }

    /**
     * Null or blank gives null. The code is matched without regard to case.
     */
    public static Country getCountryByCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        return COUNTRIES.computeIfAbsent(code.trim().toUpperCase(Locale.ROOT), Country::new);
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
