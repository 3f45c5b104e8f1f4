/*
 * Extends the DynamicJasper column builder with a money column that reads one BigDecimal field in
 * two ways. The displayed value is rendered as a localized Money string, while the calculation
 * expression hands over the raw BigDecimal.
 */
package si.quasara.blagajna.product.catalog.gui;

import ar.com.fdvs.dj.domain.CustomExpression;
import ar.com.fdvs.dj.domain.builders.ColumnBuilder;

import java.math.BigDecimal;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;

public class MgColumnBuilder extends ColumnBuilder {

    @SuppressWarnings("unused")
    public static MgColumnBuilder getNew() {
        return new MgColumnBuilder();
    }

    /**
     * Installs two expressions over the same property and returns this so builder calls can still
     * be chained.
     */
    public ColumnBuilder setMoneyColumnProperty(String propertyName) {
        setCustomExpression(new DefaultMoneyColumnExpression(propertyName, false));
        setCustomExpressionForCalculation(new DefaultMoneyColumnExpression(propertyName, true));
        return this;
    }

    private class DefaultMoneyColumnExpression implements CustomExpression {

        private String fieldName;
        private boolean isCalculation;

        public DefaultMoneyColumnExpression(String propertyName, boolean isCalculation) {
            this.fieldName = propertyName;
            this.isCalculation = isCalculation;
        }

        @Override
        public Object evaluate(Map fields, Map variables, Map parameters) {
            // The display path casts the field to BigDecimal, so the property must hold one;
            // getClassName must agree with the type returned here.
            return isCalculation ? fields.get(fieldName) :
                    new Money((BigDecimal) fields.get(fieldName)).toLocalizedString();
        }

        @Override
        public String getClassName() {
            return isCalculation ? BigDecimal.class.getName() : String.class.getName();
        }
    }

}
