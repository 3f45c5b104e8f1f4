package si.quasara.importexport.excel.converters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.data.Percentage;
import si.quasara.importexport.excel.data.TaxRate;

/**
 * Converts the VAT rate cells of a sheet, written as percentages such as "22" or "9,5 %", to tax
 * rates with two decimals.
 */
public class TaxRateExcelCellConverter {

    private final Locale locale;

    public TaxRateExcelCellConverter(Locale locale) {
        this.locale = locale;
    }

    public TaxRate createTaxRate(Percentage percentage) {
        return new TaxRate(new Percentage(percentage.getValue().setScale(2, RoundingMode.HALF_UP)));
    }

    /**
     * Null for an empty cell.
     */
    public TaxRate convertTaxRate(String text) throws ImportValidationException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            Number number = NumberFormat.getInstance(locale).parse(text.replace("%", "").trim());
            return createTaxRate(new Percentage(new BigDecimal(number.toString())));
        } catch (ParseException e) {
            throw new ImportValidationException("stopnja DDV ni število: " + text, e);
        }
    }
}
