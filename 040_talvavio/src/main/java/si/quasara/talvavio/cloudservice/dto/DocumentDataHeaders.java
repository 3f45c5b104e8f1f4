/*
 * Defines five lowercase constants whose name() values are exactly these words.
 */
package si.quasara.talvavio.cloudservice.dto;

public enum DocumentDataHeaders {
    key,
    index,
    field,
    type,
    value
}
