/*
 * Subclass of ProtelRequestReference whose constructor presets the transaction number to a fixed
 * sentinel of -1.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.tools;

import si.quasara.blagajna.common.data.ProtelRequestReference;

public class DummyProtelRequestReference extends ProtelRequestReference {
    /**
     * Public so that other code can write the same -1 sentinel into other reference fields.
     */
    public static final int DUMMY_TRANSACTION_NUMBER = -1;

    public DummyProtelRequestReference() {
        setTransactionNumber(DUMMY_TRANSACTION_NUMBER);
    }
}
