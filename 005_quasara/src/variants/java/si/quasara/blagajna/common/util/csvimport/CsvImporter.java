package si.quasara.blagajna.common.util.csvimport;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.ImportHelper;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Each importer reads the whole file first and then imports all rows in one session and one
 * transaction.
 */
public abstract class CsvImporter {
    protected static final Logger LOG = Logger.getLogger(CsvImporter.class);

    private String csvFile;
    private Charset filesCharset;
    protected ImportHelper helper;

    public CsvImporter(String csvFile, Charset filesCharset) {
        this.csvFile = csvFile;
        this.filesCharset = filesCharset;
    }

    /**
     * Read and parse CSV file with given path.
     *
     * @param CSVFile path to CSV file.
     * @return lines of the file as matrix.
     */
    protected static List<String[]> readAndParseCSVFile(String CSVFile, Charset filesCharset) {

        List<String[]> allLines = new ArrayList<String[]>();

        try {
            CsvReader reader = new CsvReader(CSVFile, ';', filesCharset);

            try {

                if (!reader.readHeaders())
                    throw new UserException(I18n.i18n("CSVImport.CouldNotReadCSVFile", "Could not read CSV file: {0}", CSVFile));

                String[] singleRow;
                Integer columnCount = null;

                while (reader.readRecord()) {

                    if (columnCount == null) columnCount = reader.getColumnCount();

                    singleRow = new String[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        singleRow[i] = reader.get(i).trim();
                    }

                    allLines.add(singleRow);
                }
            } finally {
                reader.close();
            }

            return allLines;

        } catch (IOException e) {
            // I/O failures are passed to the user as a UserException with the underlying message.
            throw new UserException(e.getLocalizedMessage());
        }
    }

    /**
     * Parsing uses the German short date style and is strict, so an impossible date such as 31.02.
     * is rejected instead of rolled into the next month.
     */
    static Date parseDate(String dateString) {

        if (dateString == null || dateString.trim().isEmpty())
            return null;

        try {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
            dateFormat.setLenient(false);
            return dateFormat.parse(dateString);

        } catch (ParseException e) {
            throw new UserException(I18n.i18n("CSVImport.CouldNotParseBirthDateInUsersCSV", "Could not parse date field provided in users CSV file. (value {0})", dateString));
        }
    }

    /**
     * @param strings strings to join; the first one is always included
     * @return the first string followed by the remaining non-empty strings, separated by spaces
     */
    public static String joinTitleMultiStrings(String... strings) {
        StringBuffer name = new StringBuffer();
        int counter = 0;

        // TODO check if smart way is use org.apache.commons.lang3.StringUtils.isEmpty(cs);
        for (String string : strings) {
            if (counter == 0) {
                name.append(string.trim());
            } else if (string != null && string.trim().length() != 0) {
                name.append(" ").append(string);
            }

            counter++;
        }

        return name.toString();
    }

    /**
     * Do an import to a database. Implementation depends on import type.
     */
    public void doImport() {

        Session session = HibernateUtils.createSession();

        try {
            // initialise helper for locations parsing 
            helper = new ImportHelper(session);
            // The helper is created before the transaction starts, so row imports can use it with
            // the same session.
            Transaction tx = session.beginTransaction();
            try {
                parseAndImportRows(session);
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            }
        } finally {
            session.close();
        }
    }

    // ==================================================================================================

    /**
     * We assume following format:
     *
     *   first line: headers
     *   other lines: data
     *
     */
    protected void parseAndImportRows(Session session) {

        int lineNumber = 2;     // "Line number" starts from one and header line is line one
        List<String[]> rows = readAndParseCSVFile(csvFile, filesCharset);

        for (String[] row : rows) {
            try {
                preImport(session);
                importRow(session, row);
                // Incremented only after a successful row, so the error message names the row that
                // failed.
                lineNumber++;
            } catch (final Exception e) {
                LOG.error("Can not import row " + lineNumber, e);
                // A UserException keeps its own message; any other error is prefixed with the line
                // number and followed by the file path. Either way the rest of the file is not
                // imported.
                String message = e instanceof UserException ? e.getLocalizedMessage() : I18n.i18n("CSVImport.PersonImportError", "Line number {0} of the file you are trying to import contains an error of type: ", lineNumber) + e.getLocalizedMessage() + " " + csvFile;
                throw new UserException(message);
            }
        }

        // Runs inside the open transaction, before commit.
        onImportFinished(session);
    }

    /**
     * Override this function to do some action before import row.
     *
     * @param session
     */
    protected void preImport(Session session) {
        // override me
    }

    protected void onImportFinished(Session session) {
        // override me
    }

    /**
     * Function to do an import of rows to a database. It depends on import type.
     * (like locations, products, persons, accounts..)
     *
     * @param session hibernate session for import
     * @param row     row to be imported to a database
     */
    protected abstract void importRow(Session session, String[] row);
}
