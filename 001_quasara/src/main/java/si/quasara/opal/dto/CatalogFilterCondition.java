/*
 * A single condition of a catalog filter, which Jackson writes through its getters as field,
 * operator and value.
 */
package si.quasara.opal.dto;

/**
 * One condition of a catalog query: a field compared with a value, e.g. "Status" "Equal" "O".
 */
public class CatalogFilterCondition {

    private String field;
    private String operator;
    private String value;

    /**
     * Jackson needs a no-argument constructor to build the object when reading.
     */
    public CatalogFilterCondition() {
    }

    /**
     * All three parts are plain text; nothing here checks the operator or the value's format.
     */
    public CatalogFilterCondition(String field, String operator, String value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
