package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics.service.MSDynamicsMirroringService;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The mirroring service finds the invoices not yet sent by the flag Invoice keeps in zzLong1.
 */
public class MSDynamicsMirroringServiceTest {

    @Test
    public void pendingInvoicesAreCountedByTheStoredExportedFlag() throws Exception {
        // The client loads its WSDL from wsdl/ under the working directory.
        Path wsdl = Paths.get("wsdl", "ms-dynamics-statementheaderext.wsdl");
        Files.createDirectories(wsdl.getParent());
        Files.copy(Paths.get("..", "030_harveynorman", "wsdl", "ms-dynamics-statementheaderext.wsdl"), wsdl);
        ProgramDatabase.start("t_msdynamics_" + System.currentTimeMillis());
        try {
            ProgramDatabase.onEventThread(() -> assertEquals(0L, MSDynamicsMirroringService.getInstance().getPendingDocumentsCount()));
        } finally {
            ProgramDatabase.drop();
            Files.delete(wsdl);
            Files.delete(wsdl.getParent());
        }
    }
}
