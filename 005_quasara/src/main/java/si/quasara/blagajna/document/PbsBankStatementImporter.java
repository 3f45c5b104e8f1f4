/*
 * Reads a PBS bank statement as fixed-width text, one transaction per non-empty line, and adds a
 * LineSummary for each line to the list returned by getBankStatementLines. Each field is cut out
 * by character column. The amount is built from digits whose last two are the cents, and its sign
 * comes from the credit flag. References lose an SI prefix and get a space after two characters,
 * and the two-digit year is placed in the 2000s. Any parse error stops the import with a
 * UserException that names the line number.
 */
package si.quasara.blagajna.document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.till.data.BankStatementFileFormat;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public class PbsBankStatementImporter extends BankStatementImporter {
    private static final Logger LOG = Logger.getLogger(Application.class);
    /**
     * Rows from every import on this instance collect here, so a second import adds to the first
     * instead of replacing it.
     */
    private List<LineSummary> lines = new ArrayList<LineSummary>();

    protected PbsBankStatementImporter() {
        super(BankStatementFileFormat.PBS);
    }

    public void importStatementFromFile(File file) throws IOException {
        String accountNumber;
        String purposeOfPayment;
        String ourReference;
        String theirReference;
        Money amount;
        String dateString = "";
        Date date;
        String party;
        String debtReference;
        String creditReference;

        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
        // n counts every physical line, including empty ones, so the reported line number matches
        // the file.
        int n=0;
        String line = reader.readLine();
        while (line != null) {
            n++;
            // The next line has to be read here, because the loop otherwise reads ahead only after
            // a line has parsed successfully.
            if (line.isEmpty()) {
                line = reader.readLine();
                continue;
            }
            try {
                accountNumber = line.substring(0, 15);
                // A "2" in column 19 marks a credit. Any other value is treated as a debit, and
                // its amount is negated.
                boolean credit = line.substring(18, 19).equals("2");
                party = StringUtils.convertAsciiAndCp1250ToUnicode(line.substring(205, 240).trim());
                String amountString = line.substring(90, 105).trim();
                // The last two digits are the cents; for example, "12345" becomes 123.45. A string
                // shorter than two characters throws, and that is reported as an error on the
                // line.
                amount = new Money(amountString.substring(0, amountString.length() - 2) + "." + amountString.substring(amountString.length() - 2));
                if (!credit)
                    amount = amount.negate();

                purposeOfPayment = StringUtils.convertAsciiAndCp1250ToUnicode(line.substring(159, 195)).trim();

                debtReference = formatReference(removeSi(line.substring(111, 135).trim()));
                creditReference = formatReference(removeSi(line.substring(135, 159).trim()));
                // Which reference is ours depends on the direction: on a credit we receive the
                // money, so the credit-side reference is ours.
                ourReference = credit ? creditReference : debtReference;
                theirReference = credit ? debtReference : creditReference;

                // The date is in ddMMyy form; for example, "150321" gives 15 March 2021, as year
                // 2000 + 21 and month 3 - 1 for the zero-based calendar.
                dateString = line.substring(66, 72);
                int day;
                int month;
                int year;
                try {
                    day = Integer.parseInt(dateString.substring(0, 2));
                    month = Integer.parseInt(dateString.substring(2, 4));
                    year = Integer.parseInt(dateString.substring(4, 6));
                }catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("File format error");
                }
                // GregorianCalendar is lenient by default, so an out-of-range day or month rolls
                // over instead of failing.
                date = new GregorianCalendar(2000 + year, month - 1, day).getTime();

                lines.add(new LineSummary(party, accountNumber, purposeOfPayment, ourReference, theirReference, amount, date, null));

                line = reader.readLine();
            }
            catch (Exception e) {
                // Any exception, including a line too short for the column cuts, becomes a
                // UserException with the line number. The cause is only logged.
                LOG.error("Cannot parse bank statement. Error on line "+n, e);
                throw new UserException("Napaka v datoteki (" + n + ". vrstica)");
            }
        }
        } finally {
            reader.close();
        }
    }

    private String formatReference(String reference) {
        // Inserts a space after the first two characters; for example, "0012345" becomes "00
        // 12345". A string of two characters or fewer is returned unchanged.
        return reference.length() > 2 ? reference.substring(0, 2)+" "+reference.substring(2) : reference;
    }

    private String removeSi(String str) {
        if (str.startsWith("SI"))
            return str.substring(2);
        return str;
    }

    public List<LineSummary> getBankStatementLines() {
        return lines;
    }

    @Override
    public int size() {
        return lines.size();
    }

    @Override
    public String getDescription() {
        return fileFormat.getName();
    }

    @Override
    public boolean fileNameMatches(String name) {
        // Accepts names ending in .dat or .txt, and the check is case-sensitive.
        return name.endsWith(".dat") || name.endsWith(".txt");
    }

}
