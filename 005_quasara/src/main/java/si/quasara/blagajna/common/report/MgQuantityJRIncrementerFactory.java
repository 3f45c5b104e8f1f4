/*
 * Lets JasperReports sum report variables whose values are MgQuantityJRVariable. For calculation
 * code 2 the factory returns one summing incrementer, created on first use and reused afterwards;
 * for any other code it throws IllegalArgumentException. The incrementer keeps no fields. Each
 * step passes the accumulated value and the new expression value to MgQuantityJRVariable.add and
 * returns its result as the new total.
 */
package si.quasara.blagajna.common.report;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.fill.AbstractValueProvider;
import net.sf.jasperreports.engine.fill.JRAbstractExtendedIncrementer;
import net.sf.jasperreports.engine.fill.JRAbstractExtendedIncrementerFactory;
import net.sf.jasperreports.engine.fill.JRCalculable;
import net.sf.jasperreports.engine.fill.JRExtendedIncrementer;

public class MgQuantityJRIncrementerFactory extends JRAbstractExtendedIncrementerFactory {
    /**
     * Shared incrementer for code 2, null until first requested.
     */
    MgQuantitySumIncrementer sumIncrementerInstance;

    public JRExtendedIncrementer getExtendedIncrementer(byte calculation) {
        switch (calculation) {
        case 1:
            throw new IllegalArgumentException("operation is not supported for Money!");

        case 2:
            // only summing is supported
            if (sumIncrementerInstance == null) {
                sumIncrementerInstance = new MgQuantitySumIncrementer();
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

    private static class MgQuantitySumIncrementer extends JRAbstractExtendedIncrementer {
        public Object initialValue() {
            return new MgQuantityJRVariable();
        }

        public Object increment(JRCalculable variable, Object expressionValue, AbstractValueProvider valueProvider) throws JRException {
            MgQuantityJRVariable value = (MgQuantityJRVariable) variable.getIncrementedValue();
            MgQuantityJRVariable newValue = (MgQuantityJRVariable) expressionValue;

            // With no new value the total stays as it was, except that a variable reporting itself
            // initialized yields null.
            if (newValue == null) {
                if (variable.isInitialized()) {
                    return null;
                }
                return value;
            }

            // A missing total, or a variable that reports being initialized, makes the sum restart
            // from a fresh empty MgQuantityJRVariable, so values from before the restart are not
            // carried over.
            if (value == null || variable.isInitialized()) {
                value = new MgQuantityJRVariable();
            }

            return value.add(newValue);
        }
    }

}
