/*
 * Sums Money values for a JasperReports variable, starting from null rather than zero so that a
 * group with no values stays empty. One lazily created instance is shared through getInstance.
 */
package si.quasara.blagajna.common.report;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.fill.AbstractValueProvider;
import net.sf.jasperreports.engine.fill.JRAbstractExtendedIncrementer;
import net.sf.jasperreports.engine.fill.JRCalculable;

import si.quasara.blagajna.common.data.Money;

public class MoneySumIncrementer extends JRAbstractExtendedIncrementer {
    private static MoneySumIncrementer instance;

    private MoneySumIncrementer() {
    }

    public Object increment(JRCalculable variable, Object expressionValue, AbstractValueProvider valueProvider) throws JRException {
        Money sum = (Money) variable.getIncrementedValue();
        Money newValue = (Money) expressionValue;
        // When the variable has just been reset (isInitialized), the old sum is dropped, so a null
        // value gives null and a non-null value starts a new sum; otherwise a null value keeps the
        // sum and a value is added, e.g. sum 10 and value 5 give 15.
        if (newValue == null) return variable.isInitialized() ? null : sum;
        else return (sum == null || variable.isInitialized()) ? newValue : sum.add(newValue);
    }

    public Object initialValue() {
        return null;
    }

    public static MoneySumIncrementer getInstance() {
        if (instance == null) {
            instance = new MoneySumIncrementer();
        }
        return instance;
    }
}
