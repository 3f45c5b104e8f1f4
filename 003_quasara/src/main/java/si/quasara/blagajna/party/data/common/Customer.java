/*
 * Persists the customer role of a party: debt and dispatch limits, discount, card number, payment
 * terms and e-invoice choice. It also derives values that fall back to organization-wide or
 * predefined settings when the customer has none. The constructors attach the role to a party
 * under the hardcoded CUSTOMER role type and start the debt limit at zero. The setters for
 * cardNumber and discount enforce their rules only on calls through the setter. Because the
 * mapping annotations sit on fields, JPA loads rows straight into the fields and does not run
 * these checks.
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
public class Customer extends PartyRole
{
    @Embedded
    @AttributeOverrides(
    {
        // Maps the embedded amount and currency to their own columns, so the two Money fields of
        // this entity do not collide.
        @AttributeOverride(name = "amount", column = @Column(name = "max_debt_allowed_amount", scale = 8, precision = 19)),
        @AttributeOverride(name = "currency", column = @Column(name = "max_debt_allowed_currency_code", length = 3))
    })
    private Money maxDebtAllowed;

    /**
     * Caps the length of the card number column and is also checked by setCardNumber, so both
     * limits stay equal.
     */
    public static final int MAX_DISCOUNT_PASSWORD_LENGTH = 60;
    @Column(length = MAX_DISCOUNT_PASSWORD_LENGTH)
    private String cardNumber = "";

    @Embedded
    @AttributeOverrides(@AttributeOverride(name = "percentage", column = @Column(name = "discount_percentage")))
    private Discount discount = new Discount(BigDecimal.ZERO);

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
    @AttributeOverrides(
    {
        @AttributeOverride(name = "amount", column = @Column(name = "max_dispatch_allowance_amount", scale = 8, precision = 19)),
        @AttributeOverride(name = "currency", column = @Column(name = "max_dispatch_allowance_currency_code", length = 3))
    })
    private Money maxDispatchAllowance;

    @Embedded
    @AttributeOverrides(
    {
        @AttributeOverride(name = "fromDate", column = @Column(name = "max_dispatch_allowance_from_date")),
        @AttributeOverride(name = "toDate", column = @Column(name = "max_dispatch_allowance_to_date"))
    })
    private DateTimeInterval dispatchAllowanceValidity;

    @ManyToOne(optional = true)
    @JoinColumn(name = "customer_class_id")
    private CustomerClass customerClass;

    @Enumerated(EnumType.STRING)
    @I18nName("E-invoice option")
    private EInvoiceOption eInvoiceOption = EInvoiceOption.NO_E_INVOICE;

    @Basic
    private boolean mgAuthorizedToClaimFursCertificate;

    @Basic
    private boolean payingForCertificateStore;

    @Basic
    private boolean isDailyOfferDelayedPaymentEnabled;

    /**
     * No-argument constructor for JPA instantiation only.
     */
    protected Customer()
    {
    }

    public Customer(Party customerParty)
    {
        super(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CUSTOMER), customerParty);

        // Starts with a zero debt limit rather than null.
        setMaxDebtAllowed(new Money(BigDecimal.ZERO));
    }

    public Customer(Party customerParty, Money maxDebtAllowed, String cardNumber, Discount discount, Integer paymentDueDays)
    {
        // Runs the basic constructor first, then replaces its zero debt limit and the other
        // defaults through the setters, so their validation applies.
        this(customerParty);

        setMaxDebtAllowed(maxDebtAllowed);
        setCardNumber(cardNumber);
        setDiscount(discount);
        setPaymentDueDays(paymentDueDays);
    }

    public Integer getPaymentDueDays()
    {
        return paymentDueDays;
    }

    public void setPaymentDueDays(Integer paymentDueDays)
    {
        this.paymentDueDays = paymentDueDays;
    }

    public int getPaymentDueDaysOrDefault()
    {
        // Uses the customer's own term when set; otherwise it reads the organization default. For
        // example, a null value with an organization default of 15 gives 15, while a stored 30
        // gives 30.
        return paymentDueDays == null ? OrganizationUnitSettings.getInstance().getDefaultPaymentDueDays() : paymentDueDays;
    }

    public String getCardNumber()
    {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber)
    {
        // Null is rejected outright rather than stored, so the field is never null after a setter
        // call.
        if (cardNumber == null)
            throw new NullPointerException("cardNumber should not be null!");

        // A card number of 61 characters fails here with a BusinessException naming this class and
        // the cardNumber field. The message carries the limit of 60.
        if (cardNumber.length() > MAX_DISCOUNT_PASSWORD_LENGTH)
            throw new BusinessException(I18n.i18n("Party.DiscountPasswordTooLong", "DiscountPassword may contain only up to {0} characters", MAX_DISCOUNT_PASSWORD_LENGTH), getClass(), "cardNumber");

        this.cardNumber = cardNumber;
    }

    public Discount getDiscount()
    {
        return discount;
    }

    public void setDiscount(Discount discount)
    {
        // Rejecting null keeps the discount from ever becoming null through the setter, though
        // hasDiscount still guards against it.
        if (discount == null)
            throw new BusinessException(I18n.i18n("Party.DiscountShouldNotBeNull", "Discount should not be null!"));
        this.discount = discount;
    }

    public Money getMaxDebtAllowed()
    {
        return maxDebtAllowed;
    }

    public void setMaxDebtAllowed(Money maxDebtAllowed)
    {
        this.maxDebtAllowed = maxDebtAllowed;
    }

    public boolean isCanBeIssuedDispatchDocument()
    {
        return canBeIssuedDispatchDocument;
    }

    public void setCanBeIssuedDispatchDocument(boolean canBeIssuedDispatchDocument)
    {
        this.canBeIssuedDispatchDocument = canBeIssuedDispatchDocument;
    }

    public boolean isCanBeIssuedRepresentation()
    {
        return canBeIssuedRepresentation;
    }

    public void setCanBeIssuedRepresentation(boolean canBeIssuedRepresentation)
    {
        this.canBeIssuedRepresentation = canBeIssuedRepresentation;
    }

    public Money getMaxDispatchAllowance()
    {
        return maxDispatchAllowance;
    }

    public void setMaxDispatchAllowance(Money maxDispatchAllowance)
    {
        this.maxDispatchAllowance = maxDispatchAllowance;
    }

    public DateTimeInterval getDispatchAllowanceValidity()
    {
        return dispatchAllowanceValidity;
    }

    public void setDispatchAllowanceValidity(DateTimeInterval dispatchAllowanceValidity)
    {
        this.dispatchAllowanceValidity = dispatchAllowanceValidity;
    }

    public CustomerClass getCustomerClass()
    {
        return customerClass;
    }

    public void setCustomerClass(CustomerClass customerClass)
    {
        this.customerClass = customerClass;
    }

    public boolean hasDiscount()
    {
        Discount discount = getDiscount();
        // True only when a discount exists and is non-zero.
        return discount != null && discount.isNotZero();
    }

    public EInvoiceOption getEInvoiceOption()
    {
        return eInvoiceOption;
    }

    public String getEInvoiceOptionString()
    {
        // Substitutes NO_E_INVOICE for a null option, so the display text always has a value.
        return (eInvoiceOption != null ? eInvoiceOption : EInvoiceOption.NO_E_INVOICE).toLocalizedString();
    }

    public void setEInvoiceOption(EInvoiceOption eInvoiceOption)
    {
        this.eInvoiceOption = eInvoiceOption;
    }

    public boolean receivesEInvoices()
    {
        // Any option other than NO_E_INVOICE counts as receiving e-invoices; null counts as not
        // receiving.
        return eInvoiceOption != null && eInvoiceOption != EInvoiceOption.NO_E_INVOICE;
    }

    public boolean isPrintInvoiceComment()
    {
        // Derived from whether invoiceComment has text, not from a stored flag.
        return !StringUtils.isEmptyOrNull(invoiceComment);
    }

    public String getInvoiceComment()
    {
        return invoiceComment;
    }

    public void setInvoiceComment(String invoiceComment)
    {
        this.invoiceComment = invoiceComment;
    }

    public boolean isAdyenFundTransferInUse()
    {
        return printInvoiceComment;
    }

    public void setAdyenFundTransferInUse(boolean inUse)
    {
        this.printInvoiceComment = inUse;
    }

    public String getPredefinedInvoiceDescription()
    {
        String defaultInvoiceComment = CommentType.INVOICE_COMMENT.getPredefinedDescription();

        // With a customer comment, the predefined invoice comment text and the customer's comment
        // are passed with a newline to StringUtils.build. Without one, only the predefined text is
        // returned.
        return shouldAddInvoiceComment() ? StringUtils.build("\n", defaultInvoiceComment, getInvoiceComment()) : defaultInvoiceComment;
    }

    private boolean shouldAddInvoiceComment()
    {
        // Requires a non-null, non-empty invoiceComment.
        return isPrintInvoiceComment() && getInvoiceComment() != null && !getInvoiceComment().isEmpty();
    }

    public boolean isPayingForCertificateStore()
    {
        return payingForCertificateStore;
    }

    public void setPayingForCertificateStore(boolean payingForCertificateStore)
    {
        this.payingForCertificateStore = payingForCertificateStore;
    }

    public boolean isMgAuthorizedToClaimFursCertificate() {
        return mgAuthorizedToClaimFursCertificate;
    }

    public void setMgAuthorizedToClaimFursCertificate(boolean mgAuthorizedToClaimFursCertificate)
    {
        this.mgAuthorizedToClaimFursCertificate = mgAuthorizedToClaimFursCertificate;
    }

    public boolean isDailyOfferDelayedPaymentEnabled()
    {
        return isDailyOfferDelayedPaymentEnabled;
    }

    public void setDailyOfferDelayedPaymentEnabled(boolean dailyOfferDelayedPaymentEnabled)
    {
        isDailyOfferDelayedPaymentEnabled = dailyOfferDelayedPaymentEnabled;
    }

    public boolean isBizBoxEInvoiceEnabled()
    {
        // True only for the two BIZBOX options; every other option, including null, gives false.
        return eInvoiceOption == EInvoiceOption.E_INVOICE_VIA_BIZBOX || eInvoiceOption == EInvoiceOption.E_INVOICE_VIA_BIZBOX_WITH_ATTACHMENTS;
    }
}
