/*
 * Builds bookkeeping import XML in memory with two export builders and reads single elements back
 * with dom4j, so neither a database nor a display is needed. The first test opens the journal
 * container, then one journal, then adds a record, because each record is nested under the journal
 * opened before it. The second test writes one posting straight into a bare element it creates.
 */
package si.quasara.blagajna.common.util.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;

/**
 * The bookkeeping import documents that the Minimax and VOD exports write, for the line of a day's
 * POS receipts, which the export data groups with no due date.
 */
public class BookKeepingExportXmlTest {

    /**
     * The Calendar month argument is zero-based, so this is the same day as the date strings given
     * to the builder below.
     */
    private static final Date DAY = new GregorianCalendar(2026, 11, 14).getTime();

    @Test
    public void minimaxHasADaysPosIncomeDueOnItsDay() {
        MinimaxPrenosXmlBuilder builder = new MinimaxPrenosXmlBuilder(ExportDataType.INVOICES);
        builder.addTemeljniceElement();
        builder.addTemeljnicaElement(DAY, DAY, "DI", "2026-12-14", Collections.<BasicTaxSummary>emptyList(), null, null, null,
                PartyCodingType.INTERNAL_ID);
        builder.addRecord(DAY, DAY, null, "2026-12-14", "760", new BigDecimal("3.28"), BookKeepingAccountSide.CREDIT, null,
                null, null, PartyCodingType.INTERNAL_ID);
        // The path goes from the root through the journal container, the journal and its lines to
        // the first line, whose due date must equal the string passed to addRecord.
        assertEquals("2026-12-14", builder.build().getRootElement().element("Temeljnice").element("Temeljnica")
                .element("VrsticeTemeljnice").element("VrsticaTemeljnice").elementText("DatumZapadlosti"));
    }

    @Test
    public void vodBooksADaysPosIncomeWithoutDueDate() {
        Element document = DocumentHelper.createElement("Dokument");
        new VodPrenosXmlBuilder(ExportDataType.INVOICES).addKnjizba(document, null, new BigDecimal("4.00"), null,
                VodExporter.KontoType.ZNESEK_Z_DDV, "120", "", BookKeepingAccountSide.DEBIT);
        assertEquals("4.00", document.element("Knjizba").elementText("Debet"));
        // The element is absent, not empty, because the posting was given no due date.
        assertNull(document.element("Knjizba").element("Datum_zapadlosti"));
    }
}
