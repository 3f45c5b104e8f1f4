/*
 * Template for CSV imports. doImport opens a session and a transaction, runs preImport, then
 * parseAndImportRows, and commits. The whole file is first read with a ';' delimiter into trimmed
 * string arrays, then each row is handed to the subclass's importRow. Any failing row is turned
 * into a UserException, which stops the import before the commit. Subclasses adjust behaviour
 * through expectsHeader, hasQuotedRows, preImport and onImportFinished, and progress is reported
 * to a weakly held callback.
 */
package si.quasara.blagajna.common.util.csvimport;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.lang.ref.WeakReference;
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
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Abstract Csv importer
 */
public abstract class CsvImporter {

	protected static final Logger LOG = Logger.getLogger(CsvImporter.class);

	private String csvFile;
	private Charset filesCharset;
	/**
	 * Created anew in each doImport with that run's session; it is null before the first import.
	 */
	protected ImportHelper helper;
    /**
     * Held weakly, so the importer does not keep the callback alive. If it is collected, progress
     * updates simply stop.
     */
    private WeakReference<ProgressCallBack> progressCallBack;
	
	public CsvImporter(String csvFile, Charset filesCharset) {
        this.csvFile = csvFile;
        this.filesCharset = filesCharset;
	}
	
	protected boolean expectsHeader() {
		return true;
	}

    protected boolean hasQuotedRows() {
        return false;
    }

	protected static List<String[]> readAndParseCSVFile(String CSVFile, Charset filesCharset, boolean expectsHeader, boolean hasQuotedRows) {

		List<String[]> allLines = new ArrayList<String[]>();
		try {
			CsvReader reader = new CsvReader(CSVFile, ';', filesCharset);
            // With hasQuotedRows true, the reader's quote handling is switched off. Quotes then
            // stay in the values and are removed afterwards.
            reader.setUseTextQualifier(!hasQuotedRows);
            String textQualifier = Character.toString(reader.getTextQualifier());
			try {
                if (expectsHeader && !reader.readHeaders()) {
                    throw new UserException(I18n.i18n("CSVImport.CouldNotReadCSVFile", "Could not read CSV file: {0}", CSVFile));
                }
                // The column count is taken from the first data record, and every later row is
                // built to that width, so extra columns in later rows are dropped.
                Integer columnCount = null;
                while (reader.readRecord()) {
                    if (columnCount == null) {
                        columnCount = reader.getColumnCount();
                    }
                    String[] singleRow = new String[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        String value = reader.get(i).trim();
                        if (hasQuotedRows) {
                            // Every occurrence of the qualifier is removed, including any inside
                            // the value. For example, "Novak" in quotes becomes Novak.
                            value = value.replace(textQualifier, "");
                        }
                        singleRow[i] = value;
                    }
					allLines.add(singleRow);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// Read failures are reported as a UserException carrying the I/O message.
			throw new UserException(e.getLocalizedMessage());
		}
		return allLines;
	}

    /**
     * Blank input gives null. Parsing is non-lenient in the German short style (dd.MM.yy), so
     * "24.12.80" parses but "31.02.80" throws a UserException.
     */
    static Date parseDate(String dateString) {
        if (dateString != null && !dateString.trim().isEmpty()) {
            try {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
                dateFormat.setLenient(false);
                return dateFormat.parse(dateString);
            } catch (ParseException e) {
                throw new UserException(
                        I18n.i18n("CSVImport.CouldNotParseBirthDateInUsersCSV",
                                "Could not parse date field provided in users CSV file. (value {0})", dateString));
            }
        }
        return null;
    }

    /**
     * The first string is always appended trimmed. Later strings are appended, untrimmed and after
     * a single space, only if non-blank. For example, ("dr.", "Ana", "") gives "dr. Ana".
     */
    public static String joinTitleMultiStrings (String... strings) {
        StringBuffer name = new StringBuffer();
        int counter = 0;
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

    public ProgressCallBack getProgressCallBack() {
        return progressCallBack != null ? progressCallBack.get() : null;
    }

    private void updateProgress(Integer percent) {
        ProgressCallBack progressCallBack = getProgressCallBack();
        if (progressCallBack != null) {
            progressCallBack.updateProgress(percent);
        }
    }

    public void doImport(ProgressCallBack progressCallBack) {
        this.progressCallBack = new WeakReference<ProgressCallBack>(progressCallBack);
        doImport();
    }

	public void doImport() {
		Session session = HibernateUtils.createSession();
		// If any step throws, the commit is skipped and the session is still closed in finally.
		try {
			helper = new ImportHelper(session);
			Transaction tx = session.beginTransaction();
			preImport(session);
			parseAndImportRows(session);
			tx.commit();
		} finally {
			session.close();
		}
	}

    protected void parseAndImportRows(Session session) {
        int lineNumber = expectsHeader() ? 2 : 1;
        List<String[]> rows = readAndParseCSVFile(csvFile, filesCharset, expectsHeader(), hasQuotedRows());
        int done = 0;
        int count = rows.size();
        for (String[] row : rows) {
            try {
                importRow(session, row);
                // Progress is computed before done is incremented. For 4 rows this reports 0, 25,
                // 50 and 75; the null sent after the loop marks the end.
                updateProgress((int) (done * 100.0 / count));
                done++;
                lineNumber++;
			} catch (Exception e) {
                LOG.error("Can not import row " + lineNumber, e);
				// A UserException message is passed on unchanged. Any other exception gets the
				// file name and line number prefixed to its message.
				String message = e instanceof UserException ? e.getLocalizedMessage() : I18n.i18n(
						"CSVImport.PersonImportError",
						"You are importing file: {0}\nAfter you click Confirm, program will write,\nthat import is finished, but no data will be imported.\nIn line {1} (Line 1 is legend) there is error of type: ",
						csvFile, lineNumber) + e.getLocalizedMessage();
				throw new UserException(message);
			}
        }
        updateProgress(null);
        // Runs only after every row succeeded, still inside the open transaction and before the
        // commit.
        onImportFinished(session);
    }

	protected void preImport(Session session ) {

	}
	
	protected void onImportFinished(Session session) {
    }

	protected abstract void importRow(Session session, String[] row) ;
}
