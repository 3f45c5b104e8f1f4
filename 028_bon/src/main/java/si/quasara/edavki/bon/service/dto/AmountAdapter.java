/*
 * JAXB adapter between amount text in XML and BigDecimal.
 */
package si.quasara.edavki.bon.service.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Amounts are written with two decimals, e.g. 15.5 as "15.50".
 */
public class AmountAdapter extends XmlAdapter<String, BigDecimal> {

    @Override
    public BigDecimal unmarshal(String v) throws Exception {
        // Keeps the scale of the text: "15.5" reads back as 15.5.
        return new BigDecimal(v);
    }

    @Override
    public String marshal(BigDecimal v) throws Exception {
        // HALF_UP: 2.345 becomes "2.35" and 2.344 becomes "2.34".
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
