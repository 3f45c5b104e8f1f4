package si.quasara.importexport.excel.converters;

import java.util.Locale;

import si.quasara.importexport.excel.data.Unit;

/**
 * Converts the unit cells of a sheet, such as "kos", "Kg" or "l.", to units.
 */
public class UnitExcelCellConverter {

    private final Locale locale;

    public UnitExcelCellConverter(Locale locale) {
        this.locale = locale;
    }

    /**
     * Null for an empty cell. Letter case, dots and spaces are ignored; an unknown unit throws
     * IllegalArgumentException naming it.
     */
    public Unit convertUnit(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String name = text.replace(".", "").replace(" ", "").toUpperCase(locale);
        for (Unit unit : Unit.values()) {
            if (unit.name().equals(name)) {
                return unit;
            }
        }
        throw new IllegalArgumentException("Neznana enota: " + text);
    }
}
