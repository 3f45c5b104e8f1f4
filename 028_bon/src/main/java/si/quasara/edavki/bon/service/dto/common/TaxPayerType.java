/*
 * Taxpayer kinds; JAXB writes each one as its constant name.
 */
package si.quasara.edavki.bon.service.dto.common;

public enum TaxPayerType {
    SP,
    PO,
    FO;
}
