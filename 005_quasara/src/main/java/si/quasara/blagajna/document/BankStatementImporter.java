/*
 * Defines what every bank statement reader offers and provides a factory that picks the reader for
 * a BankStatementFileFormat. A caller gets an importer from getInstance, may check a file name
 * with fileNameMatches, calls importStatementFromFile, and then reads the parsed rows through
 * getBankStatementLines and size. Each concrete reader passes its format to this constructor, and
 * the PBS reader uses it to supply its description.
 */
package si.quasara.blagajna.document;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.till.data.BankStatementFileFormat;
import si.quasara.common.BusinessException;

public abstract class BankStatementImporter {
    protected static final Logger LOG = Logger.getLogger(BankStatementImporter.class);

    /**
     * The format this importer was created for, set once by the subclass constructor.
     */
    protected BankStatementFileFormat fileFormat;

    protected BankStatementImporter(BankStatementFileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    /**
     * Parses the file and keeps its rows in the importer. I/O errors go to the caller.
     */
    public abstract void importStatementFromFile(File file) throws IOException;

    public abstract List<LineSummary> getBankStatementLines();

    public abstract int size();

    public abstract String getDescription();

    public abstract boolean fileNameMatches(String name);

    /**
     * Creates a new importer on each call, and each of the listed formats gets its own reader
     * class. A null format is reported as a BusinessException with a translatable message. A
     * format value without a case here ends in an IllegalArgumentException.
     */
    public static BankStatementImporter getInstance(BankStatementFileFormat format) {
        if (format == null)
            throw new BusinessException(I18n.i18n("BankStatementImporter.FileFormatIsNull", "Cannot import because file format is not defined for bank account"));

        switch (format) {
            case PROKLIK:
                return new ProklikBankStatementImporter();
            case PBS:
                return new PbsBankStatementImporter();
            case SKB:
                return new SkbBankStatementImporter();
            case ZBS_XML:
                return new ZbsXmlBankStatementImporter();
            case SEPA_XML:
                return new SepaXmlBankStatementImporter();
            default:
                throw new IllegalArgumentException("Unknown format: " + format);
        }
    }

    /**
     * Because this is a non-static inner class, each instance needs an enclosing importer; the
     * subclasses create rows from inside their own parse code. A row's amount is signed, and the
     * PBS reader makes debits negative.
     */
    public class LineSummary {
        private String partyName;
        private String partyAccountNumber;
        private String purposeOfPayment;
        private String ourReference;
        private String theirReference;
        private Money paymentAmount;
        private Date date;
        /**
         * May be null; the PBS reader always passes null.
         */
        private String statementNumber;

        public LineSummary(String partyName, String partyAccountNumber, String purposeOfPayment, String ourReference, String theirReference, Money paymentAmount, Date date, String statementNumber) {
            this.partyName = partyName;
            this.partyAccountNumber = partyAccountNumber;
            this.purposeOfPayment = purposeOfPayment;
            this.ourReference = ourReference;
            this.theirReference = theirReference;
            this.paymentAmount = paymentAmount;
            this.date = date;
            this.statementNumber = statementNumber;
        }

        public String getPartyName() {
            return partyName;
        }

        public String getPartyAccountNumber() {
            return partyAccountNumber;
        }

        public String getPurposeOfPayment() {
            return purposeOfPayment;
        }

        public String getOurReference() {
            return ourReference;
        }

        public String getTheirReference() {
            return theirReference;
        }

        public Money getPaymentAmount() {
            return paymentAmount;
        }

        public Date getDate() {
            return date;
        }

        public String getStatementNumber() {
            return statementNumber;
        }

        @Override
        public String toString() {
            // Every field is written out as text, so a null field shows as null instead of causing
            // an error.
            return "LineSummary{" +
                    "statementNumber='" + statementNumber + '\'' +
                    ", date=" + date +
                    ", partyName='" + partyName + '\'' +
                    ", partyAccountNumber='" + partyAccountNumber + '\'' +
                    ", purposeOfPayment='" + purposeOfPayment + '\'' +
                    ", ourReference='" + ourReference + '\'' +
                    ", theirReference='" + theirReference + '\'' +
                    ", paymentAmount=" + paymentAmount +
                    '}';
        }
    }
}
