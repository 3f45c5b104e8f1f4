/*
 * Checks fixed-length rows: each value is padded or cut to its column width, padded on the right
 * by default and on the left with RIGHT alignment.
 */
package si.quasara.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextExporterTest {

    @Test
    public void rightAlignedFixedLengthColumnsArePaddedOnTheLeft() {
        TextExporter exporter = new TextExporter();
        exporter.add("12,50", 8);
        exporter.add("EUR", 4);
        exporter.add("too long", 3);
        assertEquals("12,50   EUR too", exporter.getRowAsFixedLength());
        assertEquals("   12,50 EURtoo", exporter.getRowAsFixedLength(StringUtils.TextAlign.RIGHT));
    }
}
