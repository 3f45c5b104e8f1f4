package si.quasara.blagajna.common.util.export.largo;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes the amounts of the bookkeeping records with two decimals and a decimal point.
 */
public class BigDecimalAdapter extends XmlAdapter<String, BigDecimal> {

    @Override
    public BigDecimal unmarshal(String value) {
        return value == null || value.isEmpty() ? null : new BigDecimal(value.trim());
    }

    @Override
    public String marshal(BigDecimal value) {
        return value == null ? null : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
