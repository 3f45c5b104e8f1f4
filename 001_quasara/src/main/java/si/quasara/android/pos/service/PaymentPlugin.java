package si.quasara.android.pos.service;

/**
 * Payment plug-ins that the Android POS can run itself.
 */
public enum PaymentPlugin {
    EPOS,
    MBILLS
}
