/*
 * Imports a tab-separated statement in which each line, after an optional header, holds party,
 * account, amount, purpose, two references and a date at fixed field positions. Each line becomes
 * a LineSummary with no statement number and is appended to lines. A line with fewer than eight
 * fields stops the import with a UserException naming that line.
 */
package si.quasara.blagajna.document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.till.data.BankStatementFileFormat;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public class SkbBankStatementImporter extends BankStatementImporter {

    private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private List<LineSummary> lines = new ArrayList<LineSummary>();

    /**
     * Seven tabs require at least eight fields. Because .* also matches tabs, extra fields still
     * pass.
     */
    private static String regex = "^.*\\t.*\\t.*\\t.*\\t.*\\t.*\\t.*\\t.*$";
    private static Pattern pat = Pattern.compile(regex);


    protected SkbBankStatementImporter() {

        super(BankStatementFileFormat.SKB);

    }

    @Override
    public void importStatementFromFile(File file) throws IOException {

        String dateString = "";
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
        int n = 0;
        String line = reader.readLine();
        // Only a first line starting with "Naziv " is skipped as a header, and n then counts data
        // lines only.
        if (line != null && line.startsWith("Naziv ")) line = reader.readLine();
        while(line != null) {
            n++;
            Matcher mat = pat.matcher(line);
            if (!mat.matches()) {
                throw new UserException("File format error on line " + n);
            }
            String[] fields = line.split("\t");
            String accountNumber = fields[1];
            String party = StringUtils.convertAsciiAndCp1250ToUnicode(fields[0]);
            // Amounts use a dot for thousands and a comma for decimals, so "1.234,56" becomes
            // "1234,56" and then "1234.56".
            String amountString = fields[2].replaceAll("\\.", "");
            amountString = amountString.replace(',', '.');
            Money amount = new Money(amountString);
            // In this format a negative amount is a credit. The statement's lines have it the
            // other way round, as the other formats give them: a credit (money received) is
            // positive, a debit negative.
            boolean credit = (amount.getAmount().signum() < 0);
            // For example, "-50,00" sets credit and is stored as 50.00, while "50,00" is a debit
            // stored as -50.00.
            amount = amount.negate();
            String purposeOfPayment = StringUtils.convertAsciiAndCp1250ToUnicode(fields[3]);
            String debtReference = fields[6];
            String creditReference = fields[5];
            // Field 5 is our reference on credits and field 6 on debits; the other one becomes
            // theirs.
            String ourReference = (credit ? creditReference : debtReference);
            String theirReference = (credit ? debtReference : creditReference);
            dateString = fields[7];
            Date date = null;
            try {
                // Field 7 must be in dd.MM.yyyy form; on failure the error names the data line
                // number.
                date = dateFormat.parse(dateString);
            } catch (ParseException e) {
                throw new IllegalArgumentException("File format error on line " + n);
            }
            lines.add(new LineSummary(
                    party,
                    accountNumber,
                    purposeOfPayment, 
                    ourReference, 
                    theirReference,
                    amount, 
                    date,
                    null));
            line = reader.readLine();
        }
        } finally {
            // Closed in finally, so a format error does not leave the file open.
            reader.close();
        }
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
        return name.endsWith(".txt") || name.endsWith(".dat");
    }

}
