package si.quasara.blagajna.common.util.export;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;

/** The miniMAX bookkeeping import document that the Minimax export writes. */
public class MinimaxPrenosXmlBuilderTest {

    @Test
    public void aDaysPosIncomeIsDueOnItsDay() {
        MinimaxPrenosXmlBuilder builder = new MinimaxPrenosXmlBuilder(ExportDataType.INVOICES);
        builder.addTemeljniceElement();
        Date day = new GregorianCalendar(2026, 11, 14).getTime();
        builder.addTemeljnicaElement(day, day, "DI", "2026-12-14", Collections.<BasicTaxSummary>emptyList(), null, null, null,
                PartyCodingType.INTERNAL_ID);
        // The data source's group of a day's POS receipts carries no due date.
        builder.addRecord(day, day, null, "2026-12-14", "760", new BigDecimal("3.28"), BookKeepingAccountSide.CREDIT, null,
                null, null, PartyCodingType.INTERNAL_ID);
        assertEquals("2026-12-14", builder.build().getRootElement().element("Temeljnice").element("Temeljnica")
                .element("VrsticeTemeljnice").element("VrsticaTemeljnice").elementText("DatumZapadlosti"));
    }
}
