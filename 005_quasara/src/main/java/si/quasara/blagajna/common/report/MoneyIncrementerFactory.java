/*
 * Supplies JasperReports with an incrementer for Money variables: only the sum calculation is
 * handled, returning the shared MoneySumIncrementer, and any other calculation type throws a
 * RuntimeException.
 */
package si.quasara.blagajna.common.report;

import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.fill.JRIncrementer;
import net.sf.jasperreports.engine.fill.JRIncrementerFactory;

public class MoneyIncrementerFactory implements JRIncrementerFactory {
    public JRIncrementer getIncrementer(byte calculation) {
        if (calculation == JRVariable.CALCULATION_SUM) {
            return MoneySumIncrementer.getInstance();
        } else {
            throw new RuntimeException("not implemented");
        }
    }
}
