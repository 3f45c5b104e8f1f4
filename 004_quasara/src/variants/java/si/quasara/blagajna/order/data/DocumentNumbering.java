/*
 * Builds human-readable document numbers for each kind of document and keeps the database
 * sequences behind them. Each constant binds a document type to a sequence name prefix, the table
 * and column holding the number, an optional discriminator, and an optional unique constraint
 * name. A number is put together from a prefix, a two-digit year, a workstation number prefix, the
 * next value of a NumberGenerator and a suffix. The sequence name joins the prefix, a
 * per-workstation or fiscal part and the four-digit year, so counting starts again each year.
 * Results depend on the global and organization unit settings singletons and on the current
 * workstation when the call is made.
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

/**
 * Enum representing different types of documents for which we require human friendly numbering.
 */
public enum DocumentNumbering {

  ADVANCE_PAYMENT_DOCUMENT_NUMBERING(DocumentType.ADVANCE_PAYMENT, "advance_payment_document_number", "advance_payment_documents", "number", "advance_payment_document_number_unique_idx"),
  /**
   * Consignment numbers live in the order_events table and have no constraint name, so
   * findByConstraintName never returns this constant.
   */
  CONSIGNMENT_DOCUMENT_NUMBERING(DocumentType.CONSIGNMENT, "consignment_number", "order_events", "consignment_document_number", null),
  DISPATCH_DOCUMENT_NUMBERING(DocumentType.DISPATCH_DOCUMENT, "dispatch_document_number", "dispatch_documents", "number", "dispatch_document_number_unique_idx"),
  INVENTORY_TRANSFER_NUMBERING(DocumentType.INVENTORY_TRANSFER, "inventory_transfer_number", "inventory_transfers", "number", null),
  INVOICE_NUMBERING(DocumentType.INVOICE, "invoice_number", "invoices", "number", "invoice_number_unique_idx"),
  /**
   * Purchase and sales orders share the orders table and its unique index. The discriminator
   * column, with value P here and S for sales orders, marks which rows each numbering covers.
   */
  PURCHASE_ORDER_NUMBERING(DocumentType.PURCHASE_ORDER, "purchase_order_number", "orders", "number", "discriminator", "P", "orders_number_unique_idx"),
  QUOTATION_NUMBERING(DocumentType.QUOTATION, "quotation_number", "quotations", "number", "quotation_number_unique_idx"),
  RECEIPT_DOCUMENT_NUMBERING(DocumentType.RECEIPT_DOCUMENT, "receipt_document_number", "receipt_documents", "number", "receipt_document_number_unique_idx"),
  RECEIVED_INVOICE_NUMBERING(DocumentType.RECEIVED_INVOICE, "received_invoice_number", "received_invoices", "number", "received_invoice_number_unique_idx"),
  SALES_ORDER_NUMBERING(DocumentType.SALES_ORDER, "sales_order_number", "orders", "number", "discriminator", "S", "orders_number_unique_idx"),
  WORK_ORDER_NUMBERING(DocumentType.WORK_ORDER, "work_order_number", "work_orders", "number", null);

  /**
   * SimpleDateFormat is not thread-safe, so every use goes through the synchronized block in
   * getTwoDigitYear.
   */
  private static final DateFormat TWO_DIGIT_YEAR_FORMAT = new SimpleDateFormat("yy");
  public static final String SLOVENIAN_FISCAL_INVOICE_NUMBER_SUFFIX = "#SI";
  public static final String AUSTRIAN_FISCAL_INVOICE_NUMBER_SUFFIX = "#AUT";
  /**
   * Fixed number prefix used for sales book numbers in place of a workstation prefix.
   */
  private static final Integer SALES_BOOK_WORKSTATION_PREFIX = 999;

  private final String discriminatorColumn;
  private final String discriminatorValue;
  private String sequenceNamePrefix;
  private String entityTableName;
  private String numberColumnName;
  private DocumentType documentType;
  /**
   * Null for numberings with no unique index; several constants may share one name.
   */
  private final String constraintName;

  DocumentNumbering(DocumentType documentType, String sequenceNamePrefix, String entityTableName, String numberColumnName, String constraintName) {
    this(documentType, sequenceNamePrefix, entityTableName, numberColumnName, null, null, constraintName);
  }

  DocumentNumbering(DocumentType documentType, String sequenceNamePrefix, String entityTableName, String numberColumnName, String discriminatorColumn,
      String discriminatorValue, String constraintName) {
    this.documentType = documentType;
    this.sequenceNamePrefix = sequenceNamePrefix;
    this.entityTableName = entityTableName;
    this.numberColumnName = numberColumnName;
    this.discriminatorColumn = discriminatorColumn;
    this.discriminatorValue = discriminatorValue;
    this.constraintName = constraintName;
  }

  /**
   * Get the prefix for sequence naming of this number
   *
   * @return the prefix
   */
  public String getSequenceNamePrefix() {
    return sequenceNamePrefix;
  }

  public DocumentNumber getNextNumber(Session session, Date documentCreatedDate) {
    return getNextNumber(session, documentCreatedDate, true);
  }

  /**
   * A null date means now. With consumeSequence false the generator only reports the next value
   * without advancing, which getPreview and assignDocumentNumber depend on. On a replication setup
   * every non-invoice number gets a null number prefix, while invoices always keep the workstation
   * prefix.
   */
  public DocumentNumber getNextNumber(Session session, Date documentCreatedDate, boolean consumeSequence) {
    assert session != null : "session should not be null";

    if (documentCreatedDate == null) {
      documentCreatedDate = new Date();
    }

    return new DocumentNumber(
        getPrefix(),
        getTwoDigitYear(documentCreatedDate),
        documentType != DocumentType.INVOICE && Party.isReplication() ? null : getNumberPrefix(),
        getNumberGenerator(documentCreatedDate).generateNextNumber(session.connection(), consumeSequence),
        getSuffix(documentCreatedDate)
    );
  }

  /**
   * Same as getNextNumber, except the business unit id replaces the configured prefix and 999
   * replaces the workstation prefix. The sequence name becomes prefix_businessUnitId_999_year, so
   * each business unit counts on its own.
   */
  public DocumentNumber getNextNumberForSalesBook(Session session, Date documentCreatedDate, boolean consumeSequence, String businessUnitId) {
    assert session != null : "session should not be null";

    if (documentCreatedDate == null) {
      documentCreatedDate = new Date();
    }

    return new DocumentNumber(
        businessUnitId,
        getTwoDigitYear(documentCreatedDate),
        SALES_BOOK_WORKSTATION_PREFIX,
        getNumberGeneratorForSalesBook(documentCreatedDate, businessUnitId).generateNextNumber(session.connection(), consumeSequence),
        getSuffix(documentCreatedDate)
    );
  }

  /**
   * Return next number but do not modify sequence.
   *
   * @return the document number
   */
  public String getPreview() {
    // Opens its own session and always closes it in finally, so a caller can preview without a
    // transaction.
    Session session = HibernateUtils.createSession();
    try {
      return getNextNumber(session, new Date(), false).getFullNumber();
    } finally {
      session.close();
    }
  }

  /**
   * The day-of-year format takes precedence even for invoices; it pads the document's day to three
   * digits, so day 5 gives "005". Invoices then use the first fiscal rule that applies: FURS, then
   * Austrian fiscalisation, then the Croatian unit code. Everything else falls back to the
   * configured suffix.
   */
  private String getSuffix(Date documentCreatedDate) {
    String documentNumberFormatClassName = Mediator.getInstance().getDocumentNumberFormatClassName();
    // The format is found by comparing the configured class name as text, so any other class name
    // falls through to the rules below.
    if (documentNumberFormatClassName != null && documentNumberFormatClassName.equals("si.quasara.blagajna.order.gui.DayOfYearDocumentNumberFormat")) {
      return StringUtils.leftPad(String.valueOf(DateUtils.getDayOfYear(documentCreatedDate)), 3, '0');
    }

    if (equals(INVOICE_NUMBERING)) {
      if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
        return SLOVENIAN_FISCAL_INVOICE_NUMBER_SUFFIX;
      } else if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
        return AUSTRIAN_FISCAL_INVOICE_NUMBER_SUFFIX;
      } else if (Party.isCurrentOrganizationUnitInCroatia()) {
        return Party.currentOrganizationUnit().getCode();
      }
    }

    return GlobalSettings.getInstance().getDocumentNumberSuffix(this);
  }

  private String getPrefix() {
    // Under either fiscal mode the invoice prefix is the fiscal business unit code; every other
    // case uses the configured prefix.
    if (equals(INVOICE_NUMBERING) && (OrganizationUnitSettings.getInstance().isRegisteredToFurs() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT))) {
      return getFiscalizationBusinessUnitCode();
    }

    return GlobalSettings.getInstance().getDocumentNumberPrefix(this);
  }

  private NumberGenerator getNumberGenerator(Date documentCreatedDate) {
    return NumberGenerator.getInstance(getSequenceName(documentCreatedDate));
  }

  private NumberGenerator getNumberGeneratorForSalesBook(Date documentCreatedDate, String businessUnitId) {
    return NumberGenerator.getInstance(getSequenceName(documentCreatedDate, getSequenceNamePrefix(), businessUnitId + "_" + SALES_BOOK_WORKSTATION_PREFIX));
  }

  private NumberGenerator getNumberGenerator(int fourDigitYear) {
    return NumberGenerator.getInstance(getSequenceName(fourDigitYear));
  }

  /**
   * Resets the current year's sequence for the current workstation, so the next consuming call
   * returns nextNumber.
   */
  public void setNextSequenceValue(Session session, long nextNumber) {
    assert session != null : "session should not be null";
    getNumberGenerator(new Date()).reset(session.connection(), nextNumber);
  }

  /**
   * Returns false when the number's prefix or suffix differs from what would be issued now, which
   * with the day-of-year format includes numbers from any other day. A year after the current one
   * counts as future. Otherwise the number is compared with that year's next sequence value
   * without advancing it: if the next value is 15, then 16 is future and 15 is not.
   */
  public boolean isFutureNumber(Session session, DocumentNumber number) {
    if (ObjectUtils.isDifferent(number.getPrefix(), getPrefix()) || ObjectUtils.isDifferent(number.getSuffix(), getSuffix(new Date()))) {
      return false;
    }

    // Converts the two-digit year stored in the number back to four digits, to pick the matching
    // year's sequence.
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
   * Under fiscalisation, invoices use business unit code, underscore, workstation prefix, so code
   * PP1 with prefix 3 gives PP1_3. Otherwise a missing prefix, or any replication setup, falls
   * back to the Hibernate id suffix.
   */
  private String getSafeNumberPrefix(Workstation workstation) {
    Integer numberPrefix = workstation == null ? getNumberPrefix() : workstation.getNumberPrefix();
    boolean isFiscalisation = OrganizationUnitSettings.getInstance().isRegisteredToFurs() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT);
    if (isFiscalisation && documentType == DocumentType.INVOICE) {
      return "" + getFiscalizationBusinessUnitCode() + "_" + numberPrefix;

    } else {
      return "" + (numberPrefix == null || Party.isReplication() ? HibernateUtils.getIdSuffix() : numberPrefix);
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

  private static int getTwoDigitYear(Date date) {
    synchronized (TWO_DIGIT_YEAR_FORMAT) {
      // Parsing drops a leading zero, so a year ending in 07 becomes the number 7.
      return Integer.parseInt(TWO_DIGIT_YEAR_FORMAT.format(date));
    }
  }

  private static String getSequenceName(int fourDigitYear, String sequenceNamePrefix, String numberPrefix) {
    // With prefix invoice_number and number prefix 3, the result is invoice_number_3_ followed by
    // the four-digit year.
    return sequenceNamePrefix + "_" + numberPrefix + "_" + fourDigitYear;
  }

  private Integer getNumberPrefix() {
    // Always reads the workstation current at call time.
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
   * Returns the first constant in declaration order whose type is equal to the one given.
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
   * Can return more than one constant: orders_number_unique_idx yields both purchase and sales
   * order numbering, and an unknown name yields an empty set. The argument must not be null, since
   * equals is called on it.
   */
  public static Set<DocumentNumbering> findByConstraintName(String constraintName) {
    Set<DocumentNumbering> set = new HashSet<>();
    for (DocumentNumbering numbering : values()) {
      if (constraintName.equals(numbering.getConstraintName())) {
        set.add(numbering);
      }
    }

    return set;
  }

  /**
   * Used from a Hibernate interceptor: the number is written into the entity state array and true
   * tells the caller that the state changed. A null number takes and consumes the next value. A
   * given number that equals the previewed next value, say 42, is consumed so the sequence moves
   * on to 43.
   */
  public boolean assignDocumentNumber(Session session, Object[] state, String[] propertyNames, String numberPropertyName, DocumentNumber documentNumber,
      Date documentTimestamp) {

    if (documentNumber == null) {
      documentNumber = getNextNumber(session, documentTimestamp);
      HibernateUtils.setPropertyInInterceptor(state, propertyNames, numberPropertyName, documentNumber);
      return true;

    } else {
      DocumentNumber documentNumberFromSequence = getNextNumber(session, documentTimestamp, false);

      if (documentNumberFromSequence.equals(documentNumber)) {
        //current number is equal to the number passed from the session, we must set the next value as document number
        DocumentNumber nextNumber = getNextNumber(session, documentTimestamp);
        // Runs only when assertions are enabled; it checks that the consumed value is the one just
        // previewed.
        assert nextNumber.equals(documentNumberFromSequence) : "Not the number we expected";

        HibernateUtils.setPropertyInInterceptor(state, propertyNames, numberPropertyName, nextNumber);
        return true;
      }
    }

    // the given number differs from the next sequence number, so the sequence is left untouched
    return false;
  }
}
