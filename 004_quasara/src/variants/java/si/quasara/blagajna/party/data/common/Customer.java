/*
 * Hibernate entity for a party's customer role, holding credit and dispatch limits, a card number,
 * a default discount, payment terms, an e-invoice choice and an optional invoice comment.
 * Constructors and setters go through the same checks, so a null or over-long card number or a
 * null discount is rejected whether it is set at creation or later. Payment due days fall back to
 * an organization-wide setting. The printed invoice description is built from a predefined text,
 * plus the customer's own comment when printing is switched on.
 */
package si.quasara.blagajna.party.data.common;

import java.math.BigDecimal;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.util.StringUtils;

@Entity
public class Customer extends PartyRole {

	@Embedded
	@AttributeOverrides({
		// Mapped to two columns of its own so it does not clash with maxDispatchAllowance, the
		// other embedded Money, which uses the same attribute names.
		@AttributeOverride(name = "amount", column = @Column(name = "max_debt_allowed_amount", scale = 8, precision = 19)),
		@AttributeOverride(name = "currency", column = @Column(name = "max_debt_allowed_currency_code", length = 3))
	})
	private Money maxDebtAllowed;

	/**
	 * Starts empty rather than null, and setCardNumber keeps it non-null and within the column
	 * length of 60.
	 */
	@Column(length = 60)
	private String cardNumber = "";
	
	/**
	 * Upper bound that setCardNumber checks; it matches the column length of cardNumber.
	 */
	public static final int MAX_DISCOUNT_PASSWORD_LENGTH = 60;
	
	/**
	 * Starts at zero percent, and setDiscount refuses null.
	 */
	@Embedded
	@AttributeOverrides(
		@AttributeOverride(name = "percentage", column = @Column(name = "discount_percentage"))
	)
	private Discount discount = new Discount(BigDecimal.ZERO);
	
	/**
	 * Null means there is no customer-specific term; getPaymentDueDaysOrDefault then takes the
	 * organization's default.
	 */
	@Basic
	private Integer paymentDueDays;
	
	@Basic
	private boolean canBeIssuedDispatchDocument;

	@Basic
	private boolean canBeIssuedRepresentation;

	@Basic
	private String invoiceComment;

	@Basic
	private boolean printInvoiceComment = false;

	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "amount", column = @Column(name="max_dispatch_allowance_amount", scale = 8, precision=19)), 
		@AttributeOverride(name = "currency", column = @Column(name="max_dispatch_allowance_currency_code", length = 3)) 
	})
	private Money maxDispatchAllowance;

	@Embedded
	@AttributeOverrides({
		// Period over which maxDispatchAllowance applies, mapped to its own from and to columns.
		@AttributeOverride(name = "fromDate", column = @Column(name = "max_dispatch_allowance_from_date")),
		@AttributeOverride(name = "toDate", column = @Column(name = "max_dispatch_allowance_to_date"))
	})
	private DateTimeInterval dispatchAllowanceValidity;

	@ManyToOne(optional=true)
	@JoinColumn(name="customer_class_id")
	private CustomerClass customerClass;

	/**
	 * Stored by constant name; defaults to no e-invoicing.
	 */
	@Enumerated(EnumType.STRING)
	@I18nName("E-invoice option")
	private EInvoiceOption eInvoiceOption = EInvoiceOption.NO_E_INVOICE;

	protected Customer() { // for Hibernate
	}

	public Customer(Party party) {
		super(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CUSTOMER), party);
		// Every new customer starts with a zero debt limit built from the amount alone.
		setMaxDebtAllowed(new Money(BigDecimal.ZERO));
	}

	/**
	 * Runs each value through its setter after the one-argument constructor, so the card number
	 * and discount checks apply here too. A null card number throws NullPointerException, and a
	 * null discount throws BusinessException.
	 */
	public Customer(Party party, Money maxDebtAllowed, String cardNumber, Discount discount, Integer paymentDueDays) {
		this(party);
		setMaxDebtAllowed(maxDebtAllowed);
		setCardNumber(cardNumber);
		setDiscount(discount);
		setPaymentDueDays(paymentDueDays);
	}

	public Integer getPaymentDueDays() {
		return paymentDueDays;
	}

	public void setPaymentDueDays(Integer paymentDueDays) {
		this.paymentDueDays = paymentDueDays;
	}
	
	public int getPaymentDueDaysOrDefault() {
		// Auto-unboxes the stored value when it is set; when it is null, returns the organization
		// unit's setting.
		return paymentDueDays == null ? OrganizationUnitSettings.getInstance().getDefaultPaymentDueDays() : paymentDueDays;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		if (cardNumber == null) {
			throw new NullPointerException("cardNumber should not be null!");
		}
		// The message and field name point the user at the card number; e.g. 61 characters fail
		// and 60 pass.
		if (cardNumber.length() > MAX_DISCOUNT_PASSWORD_LENGTH) {
			throw new BusinessException(I18n.i18n("Party.DiscountPasswordTooLong", "DiscountPassword may contain only up to {0} characters", MAX_DISCOUNT_PASSWORD_LENGTH), getClass(), "cardNumber");
		}
		this.cardNumber = cardNumber;
	}

	public Discount getDiscount() {
		return discount;
	}

	public void setDiscount(Discount discount) {
		if (discount == null) {
			throw new BusinessException(I18n.i18n("Party.DiscountShouldNotBeNull", "Discount should not be null!"));
		}
		this.discount = discount;
	}

	public Money getMaxDebtAllowed() {
		return maxDebtAllowed;
	}

	public void setMaxDebtAllowed(Money maxDebtAllowed) {
		this.maxDebtAllowed = maxDebtAllowed;
	}

	public boolean isCanBeIssuedDispatchDocument() {
		return canBeIssuedDispatchDocument;
	}

	public void setCanBeIssuedDispatchDocument(boolean canBeIssuedDispatchDocument) {
		this.canBeIssuedDispatchDocument = canBeIssuedDispatchDocument;
	}

	public boolean isCanBeIssuedRepresentation() {
		return canBeIssuedRepresentation;
	}

	public void setCanBeIssuedRepresentation(boolean canBeIssuedRepresentation) {
		this.canBeIssuedRepresentation = canBeIssuedRepresentation;
	}

	public Money getMaxDispatchAllowance() {
		return maxDispatchAllowance;
	}

	public void setMaxDispatchAllowance(Money collectDispatchAllowance) {
		this.maxDispatchAllowance = collectDispatchAllowance;
	}

	public DateTimeInterval getDispatchAllowanceValidity() {
		return dispatchAllowanceValidity;
	}

	public void setDispatchAllowanceValidity(DateTimeInterval dispatchAllowanceValidity) {
		this.dispatchAllowanceValidity = dispatchAllowanceValidity;
	}

	public CustomerClass getCustomerClass() {
		return customerClass;
	}
	
	public void setCustomerClass(CustomerClass customerClass) {
		this.customerClass = customerClass;
	}

	public boolean hasDiscount() {
		Discount discount = getDiscount();
		// Also checks for null even though setDiscount refuses it; a zero percentage counts as no
		// discount.
		return discount != null && discount.isNotZero();
	}

	public EInvoiceOption getEInvoiceOption() {
		return eInvoiceOption;
	}

	public String getEInvoiceOptionString() {
		// Relies on eInvoiceOption being set; receivesEInvoices, by contrast, also checks for
		// null.
		return eInvoiceOption.toLocalizedString();
	}

	public void setEInvoiceOption(EInvoiceOption eInvoiceOption) {
		this.eInvoiceOption = eInvoiceOption;
	}

	public boolean receivesEInvoices() {
		// Null and NO_E_INVOICE both mean no e-invoices; every other option means yes.
		return eInvoiceOption != null && eInvoiceOption != EInvoiceOption.NO_E_INVOICE;
	}

	public boolean isPrintInvoiceComment() {
		return printInvoiceComment;
	}

	public void setPrintInvoiceComment(boolean printInvoiceComment) {
		this.printInvoiceComment = printInvoiceComment;
	}

	public String getInvoiceComment() {
		return invoiceComment;
	}

	public void setInvoiceComment(String invoiceComment) {
		this.invoiceComment = invoiceComment;
	}

	public String getPredefinedInvoiceDescription() {
		// The predefined text is always part of the result; the customer's comment can only be
		// added after it.
		String defaultInvoiceComment = CommentType.INVOICE_COMMENT.getPredefinedDescription();
		// E.g. with printing on and the comment "X", the predefined text and "X" are passed with a
		// newline separator to StringUtils.build. With printing off or an empty comment, only the
		// predefined text is returned.
		return shouldAddInvoiceComment() ? StringUtils.build("\n", defaultInvoiceComment, getInvoiceComment()) : defaultInvoiceComment;
	}

	private boolean shouldAddInvoiceComment() {
		// A comment made only of spaces still counts as present, since only null and empty are
		// excluded.
		return isPrintInvoiceComment() && getInvoiceComment() != null && !getInvoiceComment().isEmpty();
	}
}
