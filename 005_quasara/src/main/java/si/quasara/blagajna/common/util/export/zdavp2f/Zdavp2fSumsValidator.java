/*
 * A command-line check of two exported files read from fixed paths. Both are read as
 * semicolon-separated CSV in Cp1250 with a header row. For each invoice it sums the item amounts
 * multiplied by quantity, and separately sums the header totals. It then prints every invoice
 * where the two sums differ, and finally the sum of all differences. Any exception, such as a
 * missing file or an unparsable number, stops the run and prints its stack trace.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import com.csvreader.CsvReader;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class Zdavp2fSumsValidator {

    public static void main(String[] args) {
        Map<String, BigDecimal> sumsPostavke = new HashMap<String, BigDecimal>();
        Map<String, BigDecimal> sumsGlave = new HashMap<String, BigDecimal>();

        try {

            CsvReader postavke =
                    new CsvReader("C:\\IZPIS_RACUNI_POSTAVKE.TXT", ';', Charset.forName("Cp1250"));

            try {
            if (postavke.readHeaders()) {
                while (postavke.readRecord()) {
                    // Columns are zero-based: 1 is the invoice number, 8 the quantity and 10 the
                    // unit amount.
                    String invoiceNumber = postavke.get(1);
                    String znesekPostavke = postavke.get(10);
                    String kolicina = postavke.get(8);

                    // Rows with no amount are skipped before the quantity is parsed. A row with an
                    // amount but an empty quantity throws and ends the run.
                    if (znesekPostavke.isEmpty()) {
                        continue;
                    }

                    if (!sumsPostavke.containsKey(invoiceNumber)) {
                        sumsPostavke.put(invoiceNumber, BigDecimal.ZERO);
                    }


                    // Decimal commas become points before parsing. For example, amount "2,50" and
                    // quantity "3" give 2.50 × 3 = 7.50.
                    BigDecimal znesek = new BigDecimal(znesekPostavke.replaceAll(",", "\\."))
                            .multiply(new BigDecimal(kolicina.replaceAll(",", "\\.")));
                    sumsPostavke.put(invoiceNumber, sumsPostavke.get(invoiceNumber).add(znesek));
                }
            }
            } finally {
                postavke.close();
            }


            CsvReader glave =
                    new CsvReader("C:\\IZPIS_RACUNI_GLAVE.TXT", ';', Charset.forName("Cp1250"));

            try {
            if (glave.readHeaders()) {
                while (glave.readRecord()) {
                    String invoiceNumber = glave.get(1);
                    // Column 8 holds the header total; several header rows with the same invoice
                    // number are added together.
                    String znesek = glave.get(8);

                    if (znesek.isEmpty()) {
                        continue;
                    }

                    if (!sumsGlave.containsKey(invoiceNumber)) {
                        sumsGlave.put(invoiceNumber, BigDecimal.ZERO);
                    }


                    BigDecimal total = new BigDecimal(znesek.replaceAll(",", "\\."));
                    sumsGlave.put(invoiceNumber, sumsGlave.get(invoiceNumber).add(total));
                }
            }
            } finally {
                glave.close();
            }


            BigDecimal totalDiff = BigDecimal.ZERO;
            // Only invoices present in the headers are checked. An invoice with a header but no
            // items counts as an item sum of zero.
            for (Map.Entry<String, BigDecimal> entry : sumsGlave.entrySet()) {
                String invoiceNumber = entry.getKey();
                BigDecimal total = entry.getValue();
                if (!sumsPostavke.containsKey(invoiceNumber)) {
                    sumsPostavke.put(invoiceNumber, BigDecimal.ZERO);
                }

                // compareTo ignores scale, so 7.50 and 7.5 count as equal, which equals would not.
                if (sumsPostavke.get(invoiceNumber).compareTo(total) != 0) {
                    // The sign shows which side is larger. For example, items 7.50 against a
                    // header of 7.00 give +0.50, and the reverse gives -0.50.
                    BigDecimal diff = sumsPostavke.get(invoiceNumber).subtract(total);
                    // Differences are summed with their signs, so errors in opposite directions
                    // can cancel each other in totalDiff.
                    totalDiff = totalDiff.add(diff);

                    System.out.println(invoiceNumber + " diff = " + diff + ", postavke = " + sumsPostavke.get(invoiceNumber) +
                            ", glave = " + total);
                }
            }

            System.out.println("totalDiff = " + totalDiff);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
