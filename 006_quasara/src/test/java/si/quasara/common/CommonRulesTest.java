/*
 * Pins down the behaviour of common helpers with small worked examples, each built in memory with
 * no files or devices. The DBF test writes a table header, field descriptors and records by hand,
 * so its offsets must match what DBFReader reads.
 */
package si.quasara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import gnu.io.SerialPort;

import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.collection.SetList;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.data.ComPortSetting;
import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFReader;
import si.quasara.common.dbfreader.DBFRecord;

public class CommonRulesTest {

    @Test
    public void setListKeepsOrderAndEachElementOnce() {
        // Construction drops the second "300", giving [300, 100]. addAll then adds only "200", and
        // add(0, "200") is ignored because "200" is already present, so it is not moved to the
        // front.
        List<String> barcodes = new SetList<>(Arrays.asList("300", "100", "300"));
        barcodes.addAll(Arrays.asList("200", "100"));
        barcodes.add(0, "200");
        assertEquals(Arrays.asList("300", "100", "200"), barcodes);
    }

    @Test
    public void pairsWithEqualValuesFindTheSameMapEntry() {
        Map<Pair<Long, String>, BigDecimal> prices = new HashMap<>();
        prices.put(Pair.of(7L, "EUR"), BigDecimal.TEN);
        assertEquals(BigDecimal.TEN, prices.get(Pair.of(7L, "EUR")));
        // A null in place of "EUR" makes a different key, so the lookup misses.
        assertNull(prices.get(Pair.of(7L, null)));
        assertFalse(new Triplet<>(7L, "EUR", 1).equals(new Triplet<>(7L, "EUR", 2)));
    }

    @Test
    public void serialPortSettingsComeFromTheConfWithDefaultsForMissingKeys() {
        Properties conf = new Properties();
        conf.setProperty("PosDisplay.ComPort", "COM3");
        conf.setProperty("PosDisplay.BaudRate", "19200");
        conf.setProperty("PosDisplay.Parity", "even");
        conf.setProperty("PosDisplay.FlowControl", "2");
        ComPortParameters parameters = ComPortParameters.create(conf, "PosDisplay");
        assertEquals("COM3", parameters.getComPort());
        ComPortSetting setting = parameters.getComPortSetting();
        assertEquals(19200, setting.getBaudRate());
        assertEquals(SerialPort.PARITY_EVEN, setting.getParity());
        assertEquals(2, setting.getFlowControl());
        // Keys missing from the conf, here data bits and timeout, take the values of
        // ComPortSetting.DEFAULT.
        assertEquals(ComPortSetting.DEFAULT.getDataBits(), setting.getDataBits());
        assertEquals(ComPortSetting.DEFAULT.getTimeout(), setting.getTimeout());
    }

    @Test
    public void quickLoginSlotsLoseOnlyTheEmptyOnesAtTheEnd() {
        List<String> slots = Arrays.asList("ana", null, "bor", null, null);
        // Nulls between names stay; only the run of nulls at the end goes, so a list holding only
        // null becomes empty.
        assertEquals(Arrays.asList("ana", null, "bor"), CollectionUtils.trimTrailingNulls(slots));
        assertEquals(Arrays.asList(), CollectionUtils.trimTrailingNulls(Arrays.asList((String) null)));
    }

    @Test
    public void dbfReaderGivesTypedValuesOfEachRecord() throws Exception {
        ByteArrayOutputStream dbf = new ByteArrayOutputStream();
        String[][] fields = {{"NAZIV", "C", "6"}, {"CENA", "N", "6"}, {"DATUM", "D", "8"}, {"AKTIVEN", "L", "1"}};
        // 32-byte main header, plus one 32-byte descriptor per field, plus the 0x0D terminator: 32
        // + 128 + 1 = 161. Each record holds a one-byte deletion flag plus the field widths: 1 + 6
        // + 6 + 8 + 1 = 22.
        int headerLength = 32 + 32 * fields.length + 1;
        int recordLength = 1 + 6 + 6 + 8 + 1;
        byte[] header = new byte[32];
        // Offset 4 holds the record count, 2. Offsets 8 and 10 hold the low bytes of the header
        // and record lengths.
        header[0] = 3;
        header[4] = 2;
        header[8] = (byte) headerLength;
        header[10] = (byte) recordLength;
        dbf.write(header);
        for (String[] field : fields) {
            byte[] descriptor = new byte[32];
            System.arraycopy(field[0].getBytes("US-ASCII"), 0, descriptor, 0, field[0].length());
            descriptor[11] = (byte) field[1].charAt(0);
            // Offset 11 holds the type letter, 16 the field length and 17 the decimal count, which
            // is 2 for the number field.
            descriptor[16] = (byte) Integer.parseInt(field[2]);
            descriptor[17] = (byte) ("N".equals(field[1]) ? 2 : 0);
            dbf.write(descriptor);
        }
        dbf.write(0x0D);
        // Two 22-character records: a leading ' ' keeps the first live and '*' marks the second
        // deleted. The second record's blank CENA and '?' AKTIVEN both read as null.
        dbf.write(" Kava    1.5020240105T*Caj         19990101?".getBytes("US-ASCII"));

        DBFReader reader = new DBFReader(new ByteArrayInputStream(dbf.toByteArray()), "US-ASCII");
        DBFRecord first = reader.nextRecord();
        assertFalse(first.isDeleted());
        assertEquals("Kava  ", first.getAttribute("NAZIV"));
        assertEquals(1.5, (Double) first.getAttribute("CENA"), 0);
        assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20240105"), first.getAttribute("DATUM"));
        assertEquals(Boolean.TRUE, first.getAttribute("AKTIVEN"));
        DBFRecord second = reader.nextRecord();
        assertEquals(true, second.isDeleted());
        assertNull(second.getAttribute("CENA"));
        assertNull(second.getAttribute("AKTIVEN"));
        assertFalse(reader.hasNextRecord());
    }

    @Test(expected = DBFException.class)
    public void dbfReaderRefusesAFileCutShortInItsHeader() throws Exception {
        // Ten bytes cannot hold the 32-byte main header.
        new DBFReader(new ByteArrayInputStream(new byte[10]), "US-ASCII");
    }
}
