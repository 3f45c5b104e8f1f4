/*
 * Supplies a JasperReports incrementer that lets a report variable sum WorkLogReportLineSum values
 * across rows. Only the SUM calculation is accepted; every other calculation, including unknown
 * codes, throws IllegalArgumentException. The SUM incrementer is created on the first request and
 * reused by later requests on the same factory.
 */
package si.quasara.blagajna.user.gui.worklog;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.fill.AbstractValueProvider;
import net.sf.jasperreports.engine.fill.JRAbstractExtendedIncrementer;
import net.sf.jasperreports.engine.fill.JRAbstractExtendedIncrementerFactory;
import net.sf.jasperreports.engine.fill.JRCalculable;
import net.sf.jasperreports.engine.fill.JRExtendedIncrementer;

public class WorkLogReportLineSumJRIncrementerFactory extends JRAbstractExtendedIncrementerFactory {

    /**
     * Created lazily on the first SUM request and then shared; the incrementer itself holds no
     * fields.
     */
    WorkLogReportLineSumJRIncrementer sumIncrementerInstance;

    public JRExtendedIncrementer getExtendedIncrementer(byte calculation) {
        switch (calculation) {
            case JRVariable.CALCULATION_COUNT: {
                throw new IllegalArgumentException("operation is not supported for WorkLogReportLineSum!");
            }
            case JRVariable.CALCULATION_SUM: {
                if (sumIncrementerInstance == null)
                    sumIncrementerInstance = new WorkLogReportLineSumJRIncrementer();
                return sumIncrementerInstance;
            }
            case JRVariable.CALCULATION_AVERAGE: {
                throw new IllegalArgumentException("operation is not supported for WorkLogReportLineSum!");
            }
            case JRVariable.CALCULATION_LOWEST:
            case JRVariable.CALCULATION_HIGHEST: {
                throw new IllegalArgumentException("operation is not supported for WorkLogReportLineSum!");
            }
            case JRVariable.CALCULATION_STANDARD_DEVIATION: {
                throw new IllegalArgumentException("operation is not supported for WorkLogReportLineSum!");
            }
            case JRVariable.CALCULATION_VARIANCE: {
                throw new IllegalArgumentException("operation is not supported for WorkLogReportLineSum!");
            }
            case JRVariable.CALCULATION_DISTINCT_COUNT: {
                throw new IllegalArgumentException("operation is not supported for WorkLogReportLineSum!");
            }
            default:
                throw new IllegalArgumentException("operation is not supported for WorkLogReportLineSum!");
        }
    }

    /**
     * Starts each group from an empty sum and folds each row's sum into a fresh object rather than
     * changing the running value.
     */
    private static class WorkLogReportLineSumJRIncrementer extends JRAbstractExtendedIncrementer {
        @Override
        public Object initialValue() {
            return new WorkLogReportLineSum();
        }

        @Override
        public Object increment(JRCalculable variable, Object expressionValue, AbstractValueProvider valueProvider) throws JRException {
            WorkLogReportLineSum value = (WorkLogReportLineSum) variable.getIncrementedValue();
            WorkLogReportLineSum newValue = (WorkLogReportLineSum) expressionValue;

            // A null row value leaves the total unchanged, except right after a reset
            // (isInitialized true), where the result is null.
            if (newValue == null) {
                return variable.isInitialized() ? null : value;
            }
            // After a reset, the previous total is dropped so the new group starts from zero. For
            // example, a running AT_WORK of 120 plus a row of 30 gives 150, but if the variable
            // was just reset the result is 30.
            if (value == null || variable.isInitialized()) {
                value = new WorkLogReportLineSum();
            }

            WorkLogReportLineSum returnValue = new WorkLogReportLineSum();
            returnValue.add(value);
            returnValue.add(newValue);
            // Marks the combined total so the report's validate field reads false for summed
            // values.
            returnValue.setValidateDurations(false);

            return returnValue;
        }
    }
}
