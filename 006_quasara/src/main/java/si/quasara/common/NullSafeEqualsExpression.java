/*
 * Builds a Hibernate criterion from a property name and a value. Hibernate asks toSqlString for
 * the SQL fragment and getTypedValues for the bind values, and the two must agree: the property
 * may map to several columns, so one placeholder is written per column.
 */
package si.quasara.common;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.TypedValue;
import org.hibernate.util.StringHelper;

/**
 * Equality in which null equals null, column by column, so a component whose fields are partly
 * null still finds its equal row (PostgreSQL's IS NOT DISTINCT FROM).
 */
public class NullSafeEqualsExpression implements Criterion {

    private final String propertyName;
    private final Object value;

    public NullSafeEqualsExpression(String propertyName, Object value) {
        this.propertyName = propertyName;
        this.value = value;
    }

    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        String[] columns = criteriaQuery.getColumnsUsingProjection(criteria, propertyName);
        // A property on one column, say "price", gives "price is not distinct from ?".
        if (columns.length == 1) {
            return columns[0] + " is not distinct from ?";
        }
        // With three columns a, b and c, repeat gives "?, ?, " and the result is "(a, b, c) is not
        // distinct from (?, ?, ?)".
        return "(" + StringHelper.join(", ", columns) + ") is not distinct from ("
                + StringHelper.repeat("?, ", columns.length - 1) + "?)";
    }

    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        // One typed value covers the whole property, and its type binds a value for each column
        // placeholder.
        return new TypedValue[] { criteriaQuery.getTypedValue(criteria, propertyName, value) };
    }

    @Override
    public String toString() {
        return propertyName + " is not distinct from " + value;
    }
}
