/*
 * Gives typed read and write access over a string-to-string map, converting booleans, integers,
 * longs and dates to and from text. The map passed in is kept by reference, so every write lands
 * in the caller's map, and writing null removes the key.
 */
package si.quasara.blagajna.common.data;

import java.util.Date;
import java.util.Map;

/**
 * This is a wrapper for a Map of additional properties.
 */
public class AdditionalProperties {

    private Map<String, String> properties;

    public AdditionalProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        Boolean value = getBooleanProperty(name);
        return value == null ? defaultValue : value;
    }

    public Boolean getBooleanProperty(String name) {
        String propertyValue = getProperty(name);
        // Boolean.valueOf yields true only for "true" in any letter case; any other stored text
        // reads as false.
        return propertyValue == null ? null : Boolean.valueOf(propertyValue);
    }

    public Integer getIntegerProperty(String name) {
        String strValue = getProperty(name);
        // Empty text reads as missing, but non-numeric text throws NumberFormatException here,
        // unlike the long and date getters.
        return strValue == null || strValue.isEmpty() ? null : new Integer(strValue);
    }

    public int getIntProperty(String name, int defaultValue) {
        return getIntegerProperty(name) == null ? defaultValue : getIntegerProperty(name);
    }

    public Long getLongProperty(String name) {
        try {
            String strValue = getProperty(name);
            return strValue == null ? null : new Long(strValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Date getDateProperty(String name) {
        try {
            String str = getProperty(name);
            // Dates are stored as epoch milliseconds, matching setProperty(String, Date).
            return str == null ? null : new Date(Long.parseLong(str));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setProperty(String name, boolean value) {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(String name, Date date) {
        // The boxed millisecond value goes through the Object overload, which stores its decimal
        // text.
        setProperty(name, date == null ? null : date.getTime());
    }

    public void setProperty(String name, Object value) {
        setProperty(name, value == null ? null : value.toString());
    }

    public void setProperty(String name, String value) {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }

    public String removeProperty(String name) {
        String value = getProperty(name);
        // The cast picks the Object overload; a bare null would be ambiguous between the String
        // and Date overloads.
        setProperty(name, (Object) null);
        return value;
    }

}
