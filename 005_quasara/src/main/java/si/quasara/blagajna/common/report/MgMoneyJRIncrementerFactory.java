/*
 * Lets JasperReports sum report variables whose values are MgMoneyJRVariable, a per-currency
 * total. The factory returns the same summing incrementer for calculation code 2 and throws
 * IllegalArgumentException for every other code. The incrementer adds each non-null expression
 * value to the running total through MgMoneyJRVariable.add, which returns a new object rather than
 * changing the old one.
 */
package si.quasara.blagajna.common.report;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.fill.AbstractValueProvider;
import net.sf.jasperreports.engine.fill.JRAbstractExtendedIncrementer;
import net.sf.jasperreports.engine.fill.JRAbstractExtendedIncrementerFactory;
import net.sf.jasperreports.engine.fill.JRCalculable;
import net.sf.jasperreports.engine.fill.JRExtendedIncrementer;

public class MgMoneyJRIncrementerFactory extends JRAbstractExtendedIncrementerFactory {
    /**
     * Created on the first request for code 2; it has no fields, so one instance serves every
     * variable.
     */
    MgMoneySumIncrementer sumIncrementerInstance;

    public JRExtendedIncrementer getExtendedIncrementer(byte calculation) {
        switch (calculation) {
        case 1:
            throw new IllegalArgumentException("operation is not supported for Money!");

        case 2:
            // only summing is supported
            if (sumIncrementerInstance == null) {
                sumIncrementerInstance = new MgMoneySumIncrementer();
            }
            return sumIncrementerInstance;
        case 3:
            throw new IllegalArgumentException("operation is not supported for Money!");

        case 4:
        case 5:
            throw new IllegalArgumentException("operation is not supported for Money!");

        case 6:
            throw new IllegalArgumentException("operation is not supported for Money!");

        case 7:
            throw new IllegalArgumentException("operation is not supported for Money!");

        case 10:
            throw new IllegalArgumentException("operation is not supported for Money!");

        default:
            throw new IllegalArgumentException("operation is not supported for Money!");
        }
    }

    private static class MgMoneySumIncrementer extends JRAbstractExtendedIncrementer {
        @Override
        public Object initialValue() {
            return new MgMoneyJRVariable();
        }

        @Override
        public Object increment(JRCalculable variable, Object expressionValue, AbstractValueProvider valueProvider) throws JRException {
            MgMoneyJRVariable value = (MgMoneyJRVariable) variable.getIncrementedValue();
            MgMoneyJRVariable newValue = (MgMoneyJRVariable) expressionValue;

            // A null expression value leaves the running total as it is, unless the variable
            // reports being initialized, in which case the result is null.
            if (newValue == null) {
                if (variable.isInitialized()) {
                    return null;
                }
                return value;
            }

            // Starts from an empty total when there is none, or when the variable reports being
            // initialized, dropping the old sum. Example: total {EUR:10} plus {EUR:5, USD:2} gives
            // {EUR:15, USD:2}.
            if (value == null || variable.isInitialized()) {
                value = new MgMoneyJRVariable();
            }

            return value.add(newValue);
        }
    }

}
