/*
 * Builds and manages sequential document numbers for each document type. Each constant ties a
 * DocumentType to a sequence name prefix, the table and column that hold the numbers, an optional
 * discriminator column and value for a shared table, and an optional unique-index name. A number
 * is put together from a prefix, the two-digit year, a workstation number prefix, the next value
 * of a NumberGenerator and a suffix. The generator is picked by a sequence name of the form
 * prefix_numberPrefix_year, so counting restarts every year and runs separately per workstation or
 * fiscal business unit. Entities call assignDocumentNumber from Hibernate's onSave, and the static
 * lookups map a sequence prefix, document type or constraint name back to a constant.
 */
package si.quasara.blagajna.order.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.data.NumberGenerator;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public enum DocumentNumbering {

    /**
     * Shares the sequence name prefix invoice_number with INVOICE_NUMBERING; because it is
     * declared first, getBySequenceName("invoice_number") returns this constant.
     */
    ADVANCE_PAYMENT_DOCUMENT_NUMBERING(
            DocumentType.ADVANCE_PAYMENT,
            "invoice_number",
            "advance_payment_documents",
            "number",
            "advance_payment_document_number_unique_idx"),

    /**
     * A null constraint name means findByConstraintName never returns this constant.
     */
    CONSIGNMENT_DOCUMENT_NUMBERING(
            DocumentType.CONSIGNMENT,
            "consignment_number",
            "order_events",
            "consignment_document_number",
            null),

    DISPATCH_DOCUMENT_NUMBERING(
            DocumentType.DISPATCH_DOCUMENT,
            "dispatch_document_number",
            "dispatch_documents",
            "number",
            "dispatch_document_number_unique_idx"),

    INVENTORY_TRANSFER_NUMBERING(
            DocumentType.INVENTORY_TRANSFER,
            "inventory_transfer_number",
            "inventory_transfers",
            "number",
            null),

    INVOICE_NUMBERING(
            DocumentType.INVOICE,
            "invoice_number",
            "invoices",
            "number",
            "invoice_number_unique_idx"),

    /**
     * Purchase and sales orders share the orders table and its unique index and differ only by
     * discriminator value P or S, so findByConstraintName for orders_number_unique_idx returns
     * both constants.
     */
    PURCHASE_ORDER_NUMBERING(
            DocumentType.PURCHASE_ORDER,
            "purchase_order_number",
            "orders",
            "number",
            "discriminator",
            "P",
            "orders_number_unique_idx"),

    QUOTATION_NUMBERING(
            DocumentType.QUOTATION,
            "quotation_number",
            "quotations",
            "number",
            "quotation_number_unique_idx"),

    RECEIPT_DOCUMENT_NUMBERING(
            DocumentType.RECEIPT_DOCUMENT,
            "receipt_document_number",
            "receipt_documents",
            "number",
            "receipt_document_number_unique_idx"),

    RECEIVED_INVOICE_NUMBERING(
            DocumentType.RECEIVED_INVOICE,
            "received_invoice_number",
            "received_invoices",
            "number",
            "received_invoice_number_unique_idx"),

    SALES_ORDER_NUMBERING(
            DocumentType.SALES_ORDER,
            "sales_order_number",
            "orders",
            "number",
            "discriminator",
            "S",
            "orders_number_unique_idx"),

    WORK_ORDER_NUMBERING(
            DocumentType.WORK_ORDER,
            "work_order_number",
            "work_orders",
            "number",
            null);

    /**
     * SimpleDateFormat keeps internal state, so every use goes through getTwoDigitYear, which
     * synchronizes on it.
     */
    private static final DateFormat TWO_DIGIT_YEAR_FORMAT = new SimpleDateFormat("yy");

    public static final String SLOVENIAN_FISCAL_INVOICE_NUMBER_SUFFIX = "#SI";
    public static final String AUSTRIAN_FISCAL_INVOICE_NUMBER_SUFFIX = "#AUT";
    /**
     * Used as the workstation number prefix for every sales book number and sequence.
     */
    private static final Integer SALES_BOOK_WORKSTATION_PREFIX = 999;

    private final String discriminatorColumn;
    private final String discriminatorValue;
    private String sequenceNamePrefix;
    private String entityTableName;
    private String numberColumnName;
    private DocumentType documentType;
    private final String constraintName;

    DocumentNumbering(DocumentType documentType, String sequenceNamePrefix, String entityTableName,
                      String numberColumnName, String constraintName) {
        this(documentType, sequenceNamePrefix, entityTableName, numberColumnName, null, null, constraintName);
    }

    DocumentNumbering(DocumentType documentType, String sequenceNamePrefix, String entityTableName,
                      String numberColumnName, String discriminatorColumn, String discriminatorValue, String constraintName) {
        this.documentType = documentType;
        this.sequenceNamePrefix = sequenceNamePrefix;
        this.entityTableName = entityTableName;
        this.numberColumnName = numberColumnName;
        this.discriminatorColumn = discriminatorColumn;
        this.discriminatorValue = discriminatorValue;
        this.constraintName = constraintName;
    }

    public String getSequenceNamePrefix() {
        return sequenceNamePrefix;
    }

    public DocumentNumber getNextNumber(Session session, Date documentCreatedDate) {
        return getNextNumber(session, documentCreatedDate, true);
    }

    public DocumentNumber getNextNumber(Session session, Date documentCreatedDate, boolean consumeSequence) {
        return getNextNumber(session, null, documentCreatedDate, consumeSequence);
    }

    /**
     * A null date means now. A null workstation means the current workstation's prefix is used in
     * the sequence name. The number prefix is kept in the number only for invoices or when
     * replication is off, otherwise it is null. With consumeSequence false the sequence value is
     * read without being used up.
     */
    public DocumentNumber getNextNumber(Session session, Workstation workstation, Date documentCreatedDate, boolean consumeSequence) {
        assert session != null : "session should not be null";
        if (documentCreatedDate == null) {
            documentCreatedDate = new Date();
        }

        return new DocumentNumber(getPrefix(),
                getTwoDigitYear(documentCreatedDate),
                (documentType == DocumentType.INVOICE || !Party.isReplication()) ? getNumberPrefix() : null,
                getNumberGenerator(documentCreatedDate, workstation).generateNextNumber(session.connection(), consumeSequence),
                getSuffix(documentCreatedDate));
    }

    /**
     * The business unit id becomes the prefix and 999 the number prefix, so the generator uses the
     * sequence name sequencePrefix_businessUnitId_999_year, apart from the ordinary workstation
     * sequences.
     */
    public DocumentNumber getNextNumberForSalesBook(Session session, Date documentCreatedDate, boolean consumeSequence, String businessUnitId) {
        assert session != null : "session should not be null";
        if (documentCreatedDate == null) {
            documentCreatedDate = new Date();
        }

        return new DocumentNumber(businessUnitId,
                getTwoDigitYear(documentCreatedDate),
                SALES_BOOK_WORKSTATION_PREFIX,
                getNumberGeneratorForSalesBook(documentCreatedDate, businessUnitId).generateNextNumber(session.connection(), consumeSequence),
                getSuffix(documentCreatedDate));
    }

    /**
     * Opens its own session and closes it in finally; the sequence is only read, so a preview does
     * not use up a number.
     */
    public String getPreview() {
        Session session = HibernateUtils.createSession();
        try {
            return getNextNumber(session, new Date(), false).getFullNumber();
        } finally {
            session.close();
        }
    }

    /**
     * Precedence: the day-of-year format wins, then the fiscal suffixes for invoices and advance
     * payments, then the global setting. The day of year is taken from the
     * document date, and padded to three digits (day 5 becomes "005").
     */
    private String getSuffix(Date documentCreatedDate) {
        // The day-of-year format is recognised by comparing its class name as a string.
        String documentNumberFormatClassName = Mediator.getInstance().getDocumentNumberFormatClassName();
        if (documentNumberFormatClassName != null
                && documentNumberFormatClassName.equals("si.quasara.blagajna.order.gui.DayOfYearDocumentNumberFormat")) {
            return StringUtils.leftPad(String.valueOf(DateUtils.getDayOfYear(documentCreatedDate)), 3, '0');
        }

        if (equals(INVOICE_NUMBERING) || equals(ADVANCE_PAYMENT_DOCUMENT_NUMBERING)) {
            // The Slovenian suffix needs both FURS registration and DPR enabled on the current
            // workstation; the Austrian suffix needs only the module.
            if (OrganizationUnitSettings.getInstance().isRegisteredToFurs() && Workstation.currentWorkstation().isDprEnabled()) {
                return SLOVENIAN_FISCAL_INVOICE_NUMBER_SUFFIX;
            } else if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
                return AUSTRIAN_FISCAL_INVOICE_NUMBER_SUFFIX;
            }
        }

        return GlobalSettings.getInstance().getDocumentNumberSuffix(this);
    }

    /**
     * Unlike getSuffix, FURS registration alone is enough here to switch invoices and advance
     * payments to the fiscal business unit code.
     */
    private String getPrefix() {
        if ((equals(INVOICE_NUMBERING) || equals(ADVANCE_PAYMENT_DOCUMENT_NUMBERING))
                && (OrganizationUnitSettings.getInstance().isRegisteredToFurs()
                || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT))) {
            return getFiscalizationBusinessUnitCode();
        } else {
            return GlobalSettings.getInstance().getDocumentNumberPrefix(this);
        }
    }

    /**
     * Uses the current workstation's prefix through getSafeNumberPrefix().
     */
    private NumberGenerator getNumberGenerator(Date documentCreatedDate) {
        return NumberGenerator.getInstance(getSequenceName(documentCreatedDate));
    }

    private NumberGenerator getNumberGenerator(Date documentCreatedDate, Workstation workstation) {
        return NumberGenerator.getInstance(getSequenceName(documentCreatedDate, workstation));
    }

    private NumberGenerator getNumberGeneratorForSalesBook(Date documentCreatedDate, String businessUnitId) {
        return NumberGenerator.getInstance(getSequenceName(
                documentCreatedDate,
                getSequenceNamePrefix(),
                businessUnitId +"_" + SALES_BOOK_WORKSTATION_PREFIX
        ));
    }

    private NumberGenerator getNumberGenerator(int fourDigitYear) {
        return NumberGenerator.getInstance(getSequenceName(fourDigitYear));
    }

    /**
     * Resets the sequence of the current year only, picked with the current workstation's prefix.
     */
    public void setNextSequenceValue(Session session, long nextNumber) {
        assert session != null : "session should not be null";
        getNumberGenerator(new Date()).reset(session.connection(), nextNumber);
    }

    public void setNextSequenceValue(Session session, Workstation workstation, long nextNumber) {
        assert session != null : "session should not be null";
        getNumberGenerator(new Date(), workstation).reset(session.connection(), nextNumber);
    }

    /**
     * Tells whether a number lies ahead of the sequence. It returns false when the prefix or
     * suffix differs from today's; with the day-of-year suffix, a number from another day is
     * therefore never reported as future. A year later than the current one is always future.
     * Otherwise the next value of that year's sequence is read without using it up: with next
     * value 42, number 43 is future and 42 is not.
     */
    public boolean isFutureNumber(Session session, DocumentNumber number) {
        if (ObjectUtils.isDifferent(number.getPrefix(), getPrefix()) || ObjectUtils.isDifferent(number.getSuffix(), getSuffix(new Date()))) {
            return false;
        }

        // The two-digit year stored in the number is widened before it is compared and before the
        // sequence name is built.
        int fourDigitYear = DateUtils.convertToFourDigitYear(number.getYear());
        if (fourDigitYear > getFourDigitYear(new Date())) {
            return true;
        }

        NumberGenerator generator = getNumberGenerator(fourDigitYear);
        long nextNumber = generator.generateNextNumber(session.connection(), false);

        return number.getNumber() > nextNumber;
    }

    public String getSequenceName(Date documentCreatedDate) {
        return getSequenceName(documentCreatedDate, getSequenceNamePrefix(), getSafeNumberPrefix());
    }

    public String getSequenceName(int fourDigitYear) {
        return getSequenceName(fourDigitYear, getSequenceNamePrefix(), getSafeNumberPrefix());
    }

    public String getSequenceName(Date documentCreatedDate, Workstation workstation) {
        return getSequenceName(documentCreatedDate, getSequenceNamePrefix(), getSafeNumberPrefix(workstation));
    }

    private String getSafeNumberPrefix() {
        return getSafeNumberPrefix(null);
    }

    /**
     * With fiscalisation, invoices and advance payments get businessUnitCode_numberPrefix, where
     * the prefix comes from the given workstation or, when that is null, from the current one.
     * Other cases look only at the current workstation's prefix and use
     * HibernateUtils.getIdSuffix() when that prefix is null or replication is on, so the
     * workstation argument changes only the fiscal branch.
     */
    private String getSafeNumberPrefix(Workstation workstation) {
        Integer numberPrefix = workstation == null ? getNumberPrefix() : workstation.getNumberPrefix();
        boolean isFiscalisation = OrganizationUnitSettings.getInstance().isRegisteredToFurs()
                || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT);

        if (isFiscalisation && (documentType == DocumentType.INVOICE || documentType == DocumentType.ADVANCE_PAYMENT)) {
            return "" + getFiscalizationBusinessUnitCode() + "_" + numberPrefix;
        } else {
            return "" + ((getNumberPrefix() != null && !Party.isReplication()) ? (getNumberPrefix()) : (HibernateUtils.getIdSuffix()));
        }
    }

    private String getFiscalizationBusinessUnitCode() {
        return OrganizationUnitSettings.getInstance().getFiscalizationBusinessUnitCode();
    }

    public static String getSequenceName(Date documentCreatedDate, String sequenceNamePrefix, String numberPrefix) {
        return getSequenceName(getFourDigitYear(documentCreatedDate), sequenceNamePrefix, numberPrefix);
    }

    private static int getFourDigitYear(Date date) {
        return DateUtils.getYear(date);
    }

    /**
     * Synchronized because the shared formatter is not thread-safe; the formatted "yy" text is
     * parsed, so a leading zero is dropped.
     */
    private static int getTwoDigitYear(Date date) {
        synchronized (TWO_DIGIT_YEAR_FORMAT) {
            return Integer.parseInt(TWO_DIGIT_YEAR_FORMAT.format(date));
        }
    }

    /**
     * For example, DISPATCH_DOCUMENT_NUMBERING with number prefix 3 gives
     * dispatch_document_number_3_ followed by the four-digit year.
     */
    private static String getSequenceName(int fourDigitYear, String sequenceNamePrefix, String numberPrefix) {
        return sequenceNamePrefix + "_" + numberPrefix + '_' + fourDigitYear;
    }

    private Integer getNumberPrefix() {
        return Workstation.currentWorkstation().getNumberPrefix();
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public String getNumberColumnName() {
        return numberColumnName;
    }

    public String getDiscriminatorColumn() {
        return discriminatorColumn;
    }

    public String getDiscriminatorValue() {
        return discriminatorValue;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public String getConstraintName() {
        return constraintName;
    }

    @NotNull
    public static DocumentNumbering getBySequenceName(String seqNamePrefix) {
        for (DocumentNumbering numbering : values()) {
            if (numbering.getSequenceNamePrefix().equals(seqNamePrefix)) {
                return numbering;
            }
        }
        throw new RuntimeException("Cannot find DocumentNumbering for sequence name prefix " + seqNamePrefix);
    }

    /**
     * Throws IllegalArgumentException when no constant has the given type.
     */
    public static DocumentNumbering getByDocumentType(DocumentType documentType) {
        for (DocumentNumbering numbering : values()) {
            if (numbering.getDocumentType().equals(documentType)) {
                return numbering;
            }
        }
        throw new IllegalArgumentException("Cannot find DocumentNumbering for documentType " + documentType);
    }

    /**
     * The argument must not be null. Constants with a null constraint name never match, and a
     * shared index can give more than one constant.
     */
    public static Set<DocumentNumbering> findByConstraintName(String constraintName) {
        Set<DocumentNumbering> set = new HashSet<DocumentNumbering>();
        for (DocumentNumbering numbering : values()) {
            if (constraintName.equals(numbering.getConstraintName())) {
                set.add(numbering);
            }
        }
        return set;
    }

    /**
     * With no number yet, the next number is used up and written into the interceptor state, and
     * the method returns true. With an existing number, the sequence is read without being used;
     * if the two match, the number was taken from a preview, so the sequence is advanced and the
     * same value is written again. Any other existing number is kept, the sequence is not touched,
     * and the method returns false.
     */
    public boolean assignDocumentNumber(Session session, Object[] state, String[] propertyNames, String numberPropertyName, DocumentNumber documentNumber, Date documentTimestamp) {
        if (documentNumber == null) {
            documentNumber = getNextNumber(session, documentTimestamp);
            HibernateUtils.setPropertyInInterceptor(state, propertyNames, numberPropertyName, documentNumber);
            return true;
        } else {
            DocumentNumber documentNumberFromSequence = getNextNumber(session, documentTimestamp, false);
            if (documentNumberFromSequence.equals(documentNumber)) {
                DocumentNumber nextNumber = getNextNumber(session, documentTimestamp);
                assert nextNumber.equals(documentNumberFromSequence) : "Not the number we expected";
                HibernateUtils.setPropertyInInterceptor(state, propertyNames, numberPropertyName, nextNumber);
                return true;
            }
        }
        return false;
    }
}
