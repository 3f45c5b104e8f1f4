/*
 * Validation exception that can name the data class and property its localized message refers to;
 * both stay null unless the three-argument constructor is used.
 */
package si.quasara.common;

public class BusinessException extends ValidationException {

    private Class dataClass;
    private String propertyName;

    public BusinessException() {
    }

    public BusinessException(String localizedMessage) {
        super(localizedMessage);
    }

    public BusinessException(String localizedMessage, Class dataClass, String propertyName) {
        super(localizedMessage);
        this.dataClass = dataClass;
        this.propertyName = propertyName;
    }

    public Class getDataClass() {
        return dataClass;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
