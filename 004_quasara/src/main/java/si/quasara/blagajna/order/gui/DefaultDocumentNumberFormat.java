/*
 * Parses and prints the default document number layout: an optional text prefix, two-digit year,
 * '-', an optional number prefix with '-', the number, then any free-text suffix. parse splits the
 * characters after the year into up to two digit runs and a suffix, builds a DocumentNumber, and
 * attaches a country formatter when the suffix ends in a known marker. format rebuilds the text
 * from the getters, and main prints the parsed parts of sample strings.
 */
package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.fiscalistion.aut.AustrianInvoiceNumberFormatter;
import si.quasara.blagajna.fiscalistion.slo.SlovenianInvoiceNumberFormatter;

public class DefaultDocumentNumberFormat implements DocumentNumberFormat {

    private static final char SEPARATOR = '-';

    public DocumentNumber parse(String number) {
        try {
            int separatorIndex = number.indexOf(SEPARATOR);
            // Only the first '-' is located. The two characters before it form the year and
            // everything earlier is the text prefix, so "A07-1-1234A" gives prefix "A" and year 7.
            String prefix = number.substring(0, separatorIndex - 2);
            String suffix = ""; //$NON-NLS-1$
            String yearStr = number.substring(separatorIndex - 2, separatorIndex);
            int year = Integer.parseInt(yearStr);
            String secondPart = number.substring(separatorIndex + 1);
            StringBuilder firstNumber = new StringBuilder();
            StringBuilder secondNumber = new StringBuilder();
            boolean isParsingFirstNumber = true;
            for (int i = 0; i < secondPart.length(); i++) {
                char ch = secondPart.charAt(i);
                if (Character.isDigit(ch)) {
                    if (isParsingFirstNumber) {
                        firstNumber.append(ch);
                    } else {
                        secondNumber.append(ch);
                    }
                } else if (ch == SEPARATOR) {
                    // A second '-', or any non-digit, ends number parsing, and everything from
                    // that character on becomes the suffix ("A" in the example).
                    if (isParsingFirstNumber) {
                        isParsingFirstNumber = false;
                    } else {
                        suffix = secondPart.substring(i);
                        break;
                    }
                } else {
                    suffix = secondPart.substring(i);
                    break;
                }
            }

            Integer numberPrefix;
            long longNumber;
            // With one digit run, that run is the number and the number prefix is 0. With two
            // runs, such as "1" and "1234", the first is the number prefix. parseLong drops
            // leading zeros, so "00637" becomes 637.
            if (secondNumber.length() == 0) {
                numberPrefix = Integer.valueOf(0);
                longNumber = Long.parseLong(firstNumber.toString());
            } else {
                numberPrefix = Integer.parseInt(firstNumber.toString());
                longNumber = Long.parseLong(secondNumber.toString());
            }

            DocumentNumber documentNumber = new DocumentNumber(prefix, year, numberPrefix, longNumber, suffix);
            // The "#SI" check comes first and returns, so the Austrian formatter is considered
            // only for suffixes not ending in "#SI". The attached formatter later decides what
            // getFullNumber shows.
            if (suffix.endsWith("#SI")) { //$NON-NLS-1$
                documentNumber.setFormatter(new SlovenianInvoiceNumberFormatter());
                return documentNumber;
            }
            if (suffix.endsWith("#AUT")) { //$NON-NLS-1$
                documentNumber.setFormatter(new AustrianInvoiceNumberFormatter());
            }
            return documentNumber;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot parse document number " + number, ex); //$NON-NLS-1$
        }
    }

    public String format(DocumentNumber number) {
        // Mirrors the layout parse reads, and the suffix is appended unchanged.
        return number.getPrefix()
                + (number.getYear() < 10 ? "0" : "") + String.valueOf(number.getYear()) + SEPARATOR //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + (number.getNumberPrefix() == 0 ? "" : String.valueOf(number.getNumberPrefix()) + SEPARATOR)
                + number.getNumber() + number.getSuffix();
    }

    public static void main(String[] args) {
        testNumber("171465-11-00637"); //$NON-NLS-1$
        testNumber("07-1234"); //$NON-NLS-1$
        testNumber("07-1-1234"); //$NON-NLS-1$
        testNumber("A07-1234"); //$NON-NLS-1$
        testNumber("A07-1-1234"); //$NON-NLS-1$
        testNumber("07-1234A"); //$NON-NLS-1$
        testNumber("07-1-1234A"); //$NON-NLS-1$
        testNumber("A07-1234A"); //$NON-NLS-1$
        testNumber("A07-1-1234A"); //$NON-NLS-1$
    }

    private static void testNumber(String number) {
        DefaultDocumentNumberFormat format = new DefaultDocumentNumberFormat();
        DocumentNumber docNumber = format.parse(number);
        System.out.println(number + ": " + docNumber.getPrefix() + ", " + docNumber.getYear() + ", " + docNumber.getNumberPrefix() + ", " + docNumber.getNumber() + ", " + docNumber.getSuffix()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
}
