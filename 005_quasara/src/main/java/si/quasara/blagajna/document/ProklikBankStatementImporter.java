/*
 * Imports a fixed-width bank statement that arrives as two text files: a recapitulation file and
 * the statement file itself. The recapitulation file has the same name as the statement with
 * "_cov" placed before ".txt". Each recapitulation line gives a statement number and counts of
 * debit and credit entries. Exactly that many statement lines are read next, so the two readers
 * advance in step. LineParser cuts each statement line at fixed character positions into a
 * LineSummary and appends it to the shared lines list, which getBankStatementLines and size then
 * read.
 */
package si.quasara.blagajna.document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.till.data.BankStatementFileFormat;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.util.StringUtils;

public class ProklikBankStatementImporter extends BankStatementImporter {

    private static final DateFormat RECAP_DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

    /**
     * Statement-line dates carry a two-digit year, and SimpleDateFormat places such a year within
     * the century around the time this format was created.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yy");

    /**
     * Holds every parsed line in file order. Each import appends to it, so a second import on the
     * same instance keeps the earlier lines.
     */
    private List<LineSummary> lines = new ArrayList<LineSummary>();

    protected ProklikBankStatementImporter() {

     super(BankStatementFileFormat.PROKLIK);

    }

    @Override
    public void importStatementFromFile(File file) throws IOException {

        // The recapitulation file must exist and be readable before either file is opened;
        // otherwise a UserException stops the import.
        File summaryFile = getSummaryFileFrom(file);
        checkFileIsReadable(summaryFile);
        BufferedReader summaryReader = new BufferedReader(new FileReader(summaryFile));
        try {

            // The statement reader is opened inside the outer try, so the recapitulation reader is
            // still closed if this file cannot be opened. The nested finally blocks close both
            // readers whether parsing succeeds or throws.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {

                importStatementFromReaders(summaryReader, reader);

            } finally {

                reader.close();
            }

        } finally {

            summaryReader.close();
        }

    }

    private void importStatementFromReaders(BufferedReader summaryReader, BufferedReader reader) throws IOException {
        // lineNumber keeps counting across all recapitulation lines, so it numbers statement lines
        // from 1 through the whole file and appears in error messages.
        int lineNumber = 0;
        String summaryLine;
        while ((summaryLine = summaryReader.readLine()) != null) {
            lineNumber = processSummaryLine(reader, lineNumber, summaryLine);

        }

        // A line left over after all counts are used up only raises a warning dialog. Lines
        // already parsed stay in the list.
        if (reader.readLine() != null) {
            showNotAllLinesProcessedWarninig();
        }

    }

    private void showNotAllLinesProcessedWarninig() {
        MgOptionPane.showMessageDialog(null, I18n.i18n("ProklikBankStatementImporter.LeftoverLines", "Not all lines were processed"), I18n.i18n("ProklikBankStatementImporter.Warning", "Warning"), MgOptionPane.MessageType.WARNING_MESSAGE);
    }

    private File getSummaryFileFrom(File file) {
        // replaceFirst swaps only a trailing ".txt", so "x.txt" becomes "x_cov.txt". A name
        // without that ending is kept unchanged.
        return new File(file.getParent() + "/" + file.getName().replaceFirst("\\.txt$", "_cov.txt"));
    }

    private void checkFileIsReadable(File summaryFile) {
        if (summaryFile.exists() && summaryFile.canRead())
            return;
        throw new UserException(I18n.i18n("ProklikBankStatementImporter.CannotOpenRecapitulationFile", "Cannot open the recapitulation file"));
    }

    private int processSummaryLine(BufferedReader reader, int lineNumber, String summaryLine) throws IOException {
        // For example, characters 26–27 "01" and 144–146 "123" give "01-123". Integer.parseInt
        // below throws NumberFormatException if a count field is not numeric.
        String statementNumber = summaryLine.substring(26, 28) + "-" + summaryLine.substring(144, 147);
        int debtTransactions = Integer.parseInt(summaryLine.substring(54, 60));
        int creditTransactions = Integer.parseInt(summaryLine.substring(78, 84));
        // With 3 debit and 2 credit entries, five statement lines are read and numbered. The
        // updated lineNumber is returned for the next recapitulation line.
        for (int i = 0; i < debtTransactions + creditTransactions; i ++) {
            String line = reader.readLine();
            processLine(line, ++ lineNumber, statementNumber);
        }
        return lineNumber;
    }

    private void processLine(String line, int lineNumber, String statementNumber) {
        // readLine returns null when the statement file ends before the recapitulation counts are
        // met.
        if (line == null) {
            throw new UserException(I18n.i18n("ProklikBankStatementImporter.UnexpectedEndOfFile", "Unexpected end of file on line " + lineNumber));
        }
        LineSummary lineSummary = new LineParser().parseLine(line, lineNumber, statementNumber);
        lines.add(lineSummary);
    }

    @Override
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
        // A matching name looks like "12345-1234567890_01_ABCD_12345678901234.txt", where the
        // fourth group may be any four characters.
        return name.matches("\\d{5}-\\d{10}_\\d{2}_.{4}_\\d{14}.txt");
    }



    /**
     * Every getter reads a fixed column range, so a line shorter than 240 characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    private class LineParser {

        public LineSummary parseLine(String line, int lineNumber, String statementNumber) {
            return new LineSummary(
                    getPartyName(line),
                    getAccountNumber(line),
                    getPurposeOfPayment(line),
                    getOurReference(line),
                    getTheirReference(line),
                    getAmount(line),
                    getDate(line, lineNumber),
                    statementNumber);
        }
        
        /**
         * On credit lines our reference is the creditor-side one, and on debit lines it is the
         * debtor-side one; getTheirReference takes the opposite.
         */
        private String getOurReference(String line) {
            return isCredit(line) ? getCreditReference(line) : getDebtReference(line); 
        }

        private String getTheirReference(String line) {
            return isCredit(line) ? getDebtReference(line) : getCreditReference(line); 
        }

        private Date getDate(String line, int lineNumber) {
            try {
                return DATE_FORMAT.parse(line.substring(20, 28));
            } catch (ParseException e) {
                throw new RuntimeException(line.substring(20, 28) + " is not a date at line " + lineNumber);
            }
        }

        /**
         * Joins a two-character prefix, a space and the trimmed 22-character reference from
         * columns 137–158; getDebtReference does the same on columns 111–134.
         */
        private String getCreditReference(String line) {
            return line.substring(135, 137) + " " + line.substring(137, 159).trim();
        }

        private String getDebtReference(String line) {
            return line.substring(111, 113) + " " + line.substring(113, 135).trim();
        }

        private String getPurposeOfPayment(String line) {
            return StringUtils.convertAsciiAndCp1250ToUnicode(line.substring(159, 195)).trim();
        }

        private Money getAmount(String line) {
            String amountString = getAmountString(line);
            // The amount column holds hundredths, so a trimmed value of 12345 becomes 123.45. A
            // debit line then turns it into -123.45.
            Money amount = new Money(amountString).divide(new BigDecimal(100));
            return isCredit(line) ? amount : amount.negate();
        }

        private String getAmountString(String line) {
            return line.substring(90, 105).trim();
        }

        private String getPartyName(String line) {
            return StringUtils.convertAsciiAndCp1250ToUnicode(line.substring(205, 240).trim());
        }

        /**
         * Character 18 marks the direction: "2" or "3" means a credit, and any other value a
         * debit.
         */
        private boolean isCredit(String line) {
            return line.substring(18, 19).equals("2") || line.substring(18, 19).equals("3");
        }

        private String getAccountNumber(String line) {
            return line.substring(0, 18).trim();
        }

    }

}
