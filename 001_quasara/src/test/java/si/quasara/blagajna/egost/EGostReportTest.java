package si.quasara.blagajna.egost;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import si.quasara.blagajna.inventory.gui.guestarrivals.GuestPresenceSummary;
import si.quasara.common.data.DateTimeInterval;

/**
 * The e-Gost export's PDF list is a report built while the program runs: its expressions compile with the
 * compiler that jasperreports.properties names.
 */
public class EGostReportTest {

    @Test
    public void guestListIsBuiltAndFilledAtRunTime() throws Exception {
        GuestPresenceSummary guest = new GuestPresenceSummary(new DateTimeInterval(new Date(0), new Date(86400000L)), null,
                "Huber", "Hans", new Date(0), "Muenchen", "DE", null, null);
        EGostReport report = new EGostReport(Collections.singletonList(guest), "Hotel", "Obala 1", "Piran");
        assertEquals(1, report.getJasperPrint().getPages().size());
    }
}
