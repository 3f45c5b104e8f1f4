/*
 * Parses and prints document numbers whose running number ends in a three-digit suffix. The layout
 * is prefix, two-digit year, '-', an optional number prefix with '-', then the number followed by
 * three more digits. parse reads the text into a DocumentNumber and format rebuilds the string
 * from its getters, so an input like "15-12345" round-trips. Any non-digit text after the year is
 * rejected.
 */
package si.quasara.blagajna.order.gui;

public class DayOfYearDocumentNumberFormat implements DocumentNumberFormat {

    private static final char SEPARATOR = '-';

    public DocumentNumber parse(String number) {
        try {
            int separatorIndex = number.indexOf(SEPARATOR);
            // The year is the two characters before the first '-', and the prefix is whatever
            // comes before them. Without a '-', indexOf gives -1, substring throws, and the catch
            // below reports it.
            String prefix = number.substring(0, separatorIndex - 2);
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
                    // A first '-' after the year separates the number prefix from the number. A
                    // second '-', like any other non-digit, is rejected.
                    if (isParsingFirstNumber) {
                        isParsingFirstNumber = false;
                    } else {
                        throw new IllegalArgumentException("Custom suffix is not allowed here"); //$NON-NLS-1$
                    }
                } else {
                    throw new IllegalArgumentException("Custom suffix is not allowed here"); //$NON-NLS-1$
                }
            }

            String dayOfYearSuffix = "";
            Integer numberPrefix;
            long longNumber;
            // Example "15-12345": firstNumber is "12345", so the suffix is "345", the number is 12
            // and numberPrefix is 0. With fewer than four digits the text left for Long.parseLong
            // is empty and parsing fails.
            if (secondNumber.length() == 0) {
                numberPrefix = Integer.valueOf(0);
                dayOfYearSuffix = firstNumber.substring(firstNumber.length() - 3);
                longNumber = Long.parseLong(firstNumber.substring(0, firstNumber.length() - 3));
            } else {
                numberPrefix = Integer.parseInt(firstNumber.toString());
                dayOfYearSuffix = secondNumber.substring(secondNumber.length() - 3);
                longNumber = Long.parseLong(secondNumber.substring(0, secondNumber.length() - 3));
            }

            return new DocumentNumber(prefix, year, numberPrefix, longNumber, dayOfYearSuffix);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot parse document number " + number, ex); //$NON-NLS-1$
        }
    }

    public String format(DocumentNumber number) {
        // Years below 10 get a leading zero, and a zero number prefix is left out together with
        // its '-'. The example rebuilds as "15" + "-" + "12" + "345".
        return number.getPrefix()
                + (number.getYear() < 10 ? "0" : "") + String.valueOf(number.getYear()) + SEPARATOR //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + (number.getNumberPrefix() == 0 ? "" : String.valueOf(number.getNumberPrefix()) + SEPARATOR)
                + number.getNumber() + number.getSuffix();
    }

    public static void main(String[] args) {
        testNumber("15-12345"); //$NON-NLS-1$
    }

    private static void testNumber(String number) {
        DayOfYearDocumentNumberFormat format = new DayOfYearDocumentNumberFormat();
        DocumentNumber docNumber = format.parse(number);
        System.out.println(number + ": " + docNumber.getPrefix() + ", " + docNumber.getYear() + ", " + docNumber.getNumberPrefix() + ", " + docNumber.getNumber() + ", " + docNumber.getSuffix()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
}
