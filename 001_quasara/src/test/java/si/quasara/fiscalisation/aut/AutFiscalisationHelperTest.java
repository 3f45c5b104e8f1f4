package si.quasara.fiscalisation.aut;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The Austrian fiscalisation asks, before each receipt, whether the workstation's start receipt is
 * issued: on a new database it is not.
 */
public class AutFiscalisationHelperTest {

    @Test
    public void newWorkstationHasNoStartReceipt() throws Exception {
        ProgramDatabase.start("t_aut_" + System.currentTimeMillis());
        try {
            ProgramDatabase.onEventThread(() -> assertFalse(AutFiscalisationHelper.isStartReceiptIssued(Workstation.currentWorkstation())));
        } finally {
            ProgramDatabase.drop();
        }
    }
}
