package si.quasara.opal.dto;

/**
 * VAT codes of Opal products: POSN general rate, PZNI reduced rate, POPR and TISK exempt.
 */
public enum VATCode {
    POSN, PZNI, POPR, TISK
}
