/*
 * Maps each document type to the database sequence, table, number column and unique constraint
 * used to number it, and builds document numbers from a prefix, a two-digit year, a workstation
 * number prefix, a sequence value and a suffix. The getNextNumber overloads pick a NumberGenerator
 * by a sequence name shaped as sequencePrefix_numberPrefix_fourDigitYear, so numbering restarts
 * each year and runs separately per workstation or fiscal business unit. Prefix, suffix and number
 * prefix are read at call time from global settings, organization unit settings and the current
 * workstation. assignDocumentNumber is called while saving a new document and either consumes the
 * next sequence value or accepts a user-given number only if it equals that value. Static lookups
 * find a constant by sequence prefix, document type or constraint name.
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
	 * Arguments are document type, sequence name prefix, table, number column and unique
	 * constraint name; null is passed where no constraint name is given.
	 */
	ADVANCE_PAYMENT_DOCUMENT_NUMBERING(DocumentType.ADVANCE_PAYMENT, "advance_payment_document_number",
		"advance_payment_documents", "number",
		"advance_payment_document_number_unique_idx"),

	CONSIGNMENT_DOCUMENT_NUMBERING(DocumentType.CONSIGNMENT, "consignment_number", "order_events",
		"consignment_document_number", null),

	DISPATCH_DOCUMENT_NUMBERING(DocumentType.DISPATCH_DOCUMENT, "dispatch_document_number", "dispatch_documents",
		"number", "dispatch_document_number_unique_idx"),

	INVENTORY_TRANSFER_NUMBERING(DocumentType.INVENTORY_TRANSFER, "inventory_transfer_number", "inventory_transfers",
		"number", null),

	INVOICE_NUMBERING(DocumentType.INVOICE, "invoice_number", "invoices", "number",
		"invoice_number_unique_idx"),

	/**
	 * Purchase and sales orders share the orders table and its constraint, and are told apart by
	 * the discriminator column holding "P" or "S", so findByConstraintName returns both for that
	 * constraint.
	 */
	PURCHASE_ORDER_NUMBERING(DocumentType.PURCHASE_ORDER, "purchase_order_number", "orders", "number", "discriminator",
		"P", "orders_number_unique_idx"),

	QUOTATION_NUMBERING(DocumentType.QUOTATION, "quotation_number", "quotations", "number",
		"quotation_number_unique_idx"),

	RECEIPT_DOCUMENT_NUMBERING(DocumentType.RECEIPT_DOCUMENT, "receipt_document_number", "receipt_documents", "number",
		"receipt_document_number_unique_idx"),

	RECEIVED_INVOICE_NUMBERING(DocumentType.RECEIVED_INVOICE, "received_invoice_number", "received_invoices", "number",
		"received_invoice_number_unique_idx"),

	SALES_ORDER_NUMBERING(DocumentType.SALES_ORDER, "sales_order_number", "orders", "number", "discriminator",
		"S", "orders_number_unique_idx"),

	WORK_ORDER_NUMBERING(DocumentType.WORK_ORDER, "work_order_number", "work_orders", "number", null);

	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so getTwoDigitYear locks on
	 * this shared instance while formatting.
	 */
	private static final DateFormat TWO_DIGIT_YEAR_FORMAT = new SimpleDateFormat("yy");

	/**
	 * Invoice suffixes chosen by getSuffix when Slovenian or Austrian fiscalisation applies.
	 */
	public static final String SLOVENIAN_FISCAL_INVOICE_NUMBER_SUFFIX = "#SI";
	public static final String AUSTRIAN_FISCAL_INVOICE_NUMBER_SUFFIX = "#AUT";

	/**
	 * Workstation prefix used for sales book numbering.
	 */
	private static final Integer SALES_BOOK_WORKSTATION_PREFIX = 999;

	/**
	 * Both discriminator fields stay null for constants built through the five-argument
	 * constructor.
	 */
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

	/**
	 * Consumes the sequence value and numbers for the current workstation.
	 */
	public DocumentNumber getNextNumber(Session session, Date documentCreatedDate) {
		return getNextNumber(session, documentCreatedDate, true);
	}

	public DocumentNumber getNextNumber(Session session, Date documentCreatedDate, boolean consumeSequence) {
		return getNextNumber(session, null, documentCreatedDate, consumeSequence);
	}

	/**
	 * A null date falls back to now, and that date fixes both the two-digit year shown and the
	 * yearly sequence used. The number prefix is shown for invoices always, and for other types
	 * only outside replication; otherwise it is null. consumeSequence is passed to the generator,
	 * and callers pass false when they only need to see the value, as getPreview and
	 * assignDocumentNumber do.
	 */
	public DocumentNumber getNextNumber(Session session, Workstation workstation, Date documentCreatedDate, boolean consumeSequence) {
		// The assert only runs when assertions are enabled, so a null session otherwise fails
		// later at session.connection().
		assert session != null : "session should not be null";

		if (documentCreatedDate == null) {
			documentCreatedDate = new Date();
		}

		return new DocumentNumber(
			getPrefix(),
			getTwoDigitYear(documentCreatedDate),
			documentType == DocumentType.INVOICE || !Party.isReplication() ? getNumberPrefix() : null,
			getNumberGenerator(documentCreatedDate, workstation).generateNextNumber(session.connection(), consumeSequence),
			getSuffix(documentCreatedDate)
		);
	}

	/**
	 * Numbers sales-book documents per business unit: the business unit id takes the prefix slot
	 * and the fixed 999 takes the workstation slot, so a unit "BU1" uses the sequence
	 * invoice_number_BU1_999_<four-digit year> for invoices.
	 */
	public DocumentNumber getNextNumberForSalesBook(Session session, Date documentCreatedDate, boolean consumeSequence,
			String businessUnitId) {
		assert session != null : "session should not be null";

		if (documentCreatedDate == null) {
			documentCreatedDate = new Date();
		}

		return new DocumentNumber(
			businessUnitId,
			getTwoDigitYear(documentCreatedDate),
			SALES_BOOK_WORKSTATION_PREFIX,
			getNumberGeneratorForSalesBook(documentCreatedDate, businessUnitId)
				.generateNextNumber(session.connection(), consumeSequence),
			getSuffix(documentCreatedDate)
		);
	}

	/**
	 * Opens its own session, which the finally block closes even when number generation throws,
	 * and passes false so the shown number is not consumed.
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
	 * Rules are checked in order: the day-of-year format wins for every type, then for invoices
	 * only the Slovenian fiscal suffix (organization registered and current workstation DPR
	 * enabled), the Austrian module suffix, and the Croatian organization unit code; anything else
	 * uses the suffix configured for this numbering.
	 */
	private String getSuffix(Date documentCreatedDate) {
		String documentNumberFormatClassName = Mediator.getInstance().getDocumentNumberFormatClassName();
		if (documentNumberFormatClassName != null &&
				documentNumberFormatClassName.equals("si.quasara.blagajna.order.gui.DayOfYearDocumentNumberFormat")) {
			// Day of year padded to three digits, so day 5 gives "005" and day 42 gives "042".
			return StringUtils.leftPad(String.valueOf(DateUtils.getDayOfYear(documentCreatedDate)), 3, '0');
		}

		if (equals(INVOICE_NUMBERING)) {
			if (OrganizationUnitSettings.getInstance().isRegisteredToFurs() && Workstation.currentWorkstation().isDprEnabled()) {
				return SLOVENIAN_FISCAL_INVOICE_NUMBER_SUFFIX;
			}
			if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
				return AUSTRIAN_FISCAL_INVOICE_NUMBER_SUFFIX;
			}
			if (Party.isCurrentOrganizationUnitInCroatia()) {
				return Party.currentOrganizationUnit().getCode();
			}
		}

		return GlobalSettings.getInstance().getDocumentNumberSuffix(this);
	}

	/**
	 * Invoices under either fiscalisation use the fiscal business unit code as prefix; unlike the
	 * suffix, the Slovenian case here needs only the registration and not DPR on the workstation.
	 */
	private String getPrefix() {
		if (
			equals(INVOICE_NUMBERING)
			&&
			(
				OrganizationUnitSettings.getInstance().isRegisteredToFurs()
				||
				GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)
			)
		) {
			return getFiscalizationBusinessUnitCode();
		}

		return GlobalSettings.getInstance().getDocumentNumberPrefix(this);
	}

	private NumberGenerator getNumberGenerator(Date documentCreatedDate) {
		return NumberGenerator.getInstance(getSequenceName(documentCreatedDate));
	}

	/**
	 * A null workstation makes getSafeNumberPrefix fall back to the current workstation.
	 */
	private NumberGenerator getNumberGenerator(Date documentCreatedDate, Workstation workstation) {
		return NumberGenerator.getInstance(getSequenceName(documentCreatedDate, workstation));
	}

	private NumberGenerator getNumberGeneratorForSalesBook(Date documentCreatedDate, String businessUnitId) {
		return NumberGenerator.getInstance(getSequenceName(documentCreatedDate, getSequenceNamePrefix(), businessUnitId + "_" + SALES_BOOK_WORKSTATION_PREFIX));
	}

	/**
	 * Builds the generator for a given year, which isFutureNumber uses to read that year's
	 * sequence.
	 */
	private NumberGenerator getNumberGenerator(int fourDigitYear) {
		return NumberGenerator.getInstance(getSequenceName(fourDigitYear));
	}

	/**
	 * Resets the current year's sequence of the current workstation so that nextNumber is handed
	 * to NumberGenerator.reset.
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
	 * Returns false when the prefix or suffix differs from what would be produced now (suffix
	 * taken for today), true when the year is later than the current one, and otherwise compares
	 * with the next value of that year's sequence without consuming it. With a next value of 100,
	 * number 120 is future and number 100 is not.
	 */
	public boolean isFutureNumber(Session session, DocumentNumber number) {
		if (ObjectUtils.isDifferent(number.getPrefix(), getPrefix()) || ObjectUtils.isDifferent(number.getSuffix(), getSuffix(new Date()))) {
			return false;
		}

		int fourDigitYear = DateUtils.convertToFourDigitYear(number.getYear());
		if (fourDigitYear > getFourDigitYear(new Date())) {
			return true;
		}

		NumberGenerator generator = getNumberGenerator(fourDigitYear);
		long nextNumber = generator.generateNextNumber(session.connection(), false);
		return number.getNumber() > nextNumber;
	}

	/**
	 * @return name of the database sequence used when generating the next
	 * number for a document of this type.
	 */
	public String getSequenceName(Date documentCreatedDate) {
		// For example, invoice numbering on workstation prefix 3 gives
		// invoice_number_3_<four-digit year>.
		return getSequenceName(documentCreatedDate, getSequenceNamePrefix(), getSafeNumberPrefix());
	}

	/**
	 * @see #getSequenceName(Date)
	 */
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
	 * Produces the middle part of the sequence name; the leading "" + turns the chosen value into
	 * a String.
	 */
	private String getSafeNumberPrefix(Workstation workstation) {
		Integer numberPrefix = workstation == null ? getNumberPrefix() : workstation.getNumberPrefix();
		boolean isFiscalisation = OrganizationUnitSettings.getInstance().isRegisteredToFurs() ||
			GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT);
		if (isFiscalisation && documentType == DocumentType.INVOICE) {
			// Fiscal invoices combine business unit code and workstation prefix, so code "BP1"
			// with prefix 3 gives "BP1_3".
			return "" + getFiscalizationBusinessUnitCode() + "_" + numberPrefix;
		}
		// This branch reads the current workstation's prefix and, when it is null or replication
		// is on, uses the id suffix from HibernateUtils instead.
		return "" + ((getNumberPrefix() != null && !Party.isReplication()) ? getNumberPrefix() : HibernateUtils.getIdSuffix());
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
	 * "yy" keeps the last two digits of the year and parseInt drops a leading zero, so "07"
	 * becomes 7.
	 */
	private static int getTwoDigitYear(Date date) {
		synchronized (TWO_DIGIT_YEAR_FORMAT) {
			return Integer.parseInt(TWO_DIGIT_YEAR_FORMAT.format(date));
		}
	}

	/**
	 * Joins the three parts with underscores, for example "quotation_number", "3" and a year give
	 * quotation_number_3_<year>.
	 */
	private static String getSequenceName(int fourDigitYear, String sequenceNamePrefix, String numberPrefix) {
		return sequenceNamePrefix + "_" + numberPrefix + "_" + fourDigitYear;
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

	public static @NotNull DocumentNumbering getBySequenceName(String seqNamePrefix) {
		for (DocumentNumbering numbering : DocumentNumbering.values()) {
			if (numbering.getSequenceNamePrefix().equals(seqNamePrefix)) {
				return numbering;
			}
		}
		throw new RuntimeException("Cannot find DocumentNumbering for sequence name prefix " + seqNamePrefix);
	}

	/**
	 * Returns the first constant for the type; each type appears once among the constants, and an
	 * unknown type throws IllegalArgumentException.
	 */
	public static DocumentNumbering getByDocumentType(DocumentType documentType) {
		for (DocumentNumbering numbering : DocumentNumbering.values()) {
			if (numbering.getDocumentType().equals(documentType)) {
				return numbering;
			}
		}
		throw new IllegalArgumentException("Cannot find DocumentNumbering for documentType " + documentType);
	}

	/**
	 * May return several constants when they share a constraint, or an empty set; constants
	 * without a constraint never match, and constraintName must not be null because equals is
	 * called on it.
	 */
	public static Set<DocumentNumbering> findByConstraintName(String constraintName) {
		Set<DocumentNumbering> set = new HashSet<>();
		for (DocumentNumbering numbering : DocumentNumbering.values()) {
			if (constraintName.equals(numbering.getConstraintName())) {
				set.add(numbering);
			}
		}
		return set;
	}

	/**
	 * Should be called when saving a new document in database. Sets document
	 * number for the document.
	 *
	 * @param session Hibernate session
	 * @param state interceptor method state parameter
	 * @param propertyNames interceptor method propertyNames parameter
	 * @param numberPropertyName name of property where number is stored on object
	 * @param documentNumber user provided document number
	 * @param documentTimestamp creation timestamp of this document
	 * @return true if document number was set, otherwise false (might be the case if
	 *         user provided number is applied - then this number is only used if it
	 *         corresponds to the next sequence number)
	 */
	public boolean assignDocumentNumber(Session session, Object[] state, String[] propertyNames,
			String numberPropertyName, DocumentNumber documentNumber, Date documentTimestamp) {
		// Without a user-given number the next value is consumed and written into the interceptor
		// state.
		if (documentNumber == null) {
			documentNumber = getNextNumber(session, documentTimestamp);
			HibernateUtils.setPropertyInInterceptor(state, propertyNames, numberPropertyName, documentNumber);
			return true;
		} else {
			// A user-given number is only peeked against the sequence; if it equals the next
			// value, that value is consumed so the sequence moves past it, and the assert checks
			// that nothing advanced the sequence between the two calls.
			DocumentNumber documentNumberFromSequence = getNextNumber(session, documentTimestamp, false);
			if (documentNumberFromSequence.equals(documentNumber)) {
				DocumentNumber nextNumber = getNextNumber(session, documentTimestamp);
				assert nextNumber.equals(documentNumberFromSequence) : "Not the number we expected";
				HibernateUtils.setPropertyInInterceptor(state, propertyNames, numberPropertyName, nextNumber);
				return true;
			} else {
				// A different user number leaves the state and the sequence untouched.
				return false;
			}
		}
	}

}
