package si.quasara.opal.dto;

/**
 * Whether a partner is liable for VAT.
 */
public enum VATStatus {
    DDV_ZAVEZANEC, NI_DDV_ZAVEZANEC
}
