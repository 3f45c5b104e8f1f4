/*
 * Accumulates one party's debt position from invoiced and paid amounts, together with contact and
 * follow-up details. Each constructor funnels into the widest one. That constructor sets the four
 * money totals to zero in the organization unit's currency, fixes the overdue boundary and then
 * folds the first amounts in through update. Later calls to update(Money, Money, Date) add more
 * invoice/payment pairs to the same totals, so one instance can collect several rows.
 * update(Party) only refreshes the name.
 */
package si.quasara.blagajna.party.data;

import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.CustomerOwner;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.ProgramInUse;
import si.quasara.common.util.DateUtils;

public class DebtSummary {

	private long partyId;
	private String partyName;
	private String address;
	private String additionalAddressLine;
	private String zipCode;
	private String city;
	private String mobilePhoneNumber;
	private String partyDescription;
	private Money invoicesAmount;
	private Money payedAmount;
	/**
	 * Running sum of every invoiced amount minus every paid amount that update accepted;
	 * overdueDebt holds the part whose due date lies before paymentDueBoundary.
	 */
	private Money debt;
	private Money overdueDebt;
	/**
	 * Earliest due date seen across accepted updates; it stays null until an update that changes
	 * the totals brings a non-null due date.
	 */
	private Date oldestPaymentDueDate;
	private Date communicationTimestamp;
	private String communicationRecipientName;
	private String communicationInitiatorName;
	private CustomerOwner customerOwner;
	private ProgramInUse programInUse;
	private String mailingEmail;
	private String vatNumber;
	/**
	 * Due dates strictly before this instant count as overdue; it is fixed at construction and
	 * update never changes it.
	 */
	private Date paymentDueBoundary;

	public DebtSummary(long partyId, String partyName, String address, String additionalAddressLine, String zipCode, String city,
					   Money invoicesAmount, Money payedAmount, Date paymentDueDate, String vatNumber) {
		// Shortest form: no boundary, so the end of today applies, and no description,
		// communication, owner or program, with an empty mailing email.
		this(partyId, partyName, address, additionalAddressLine, zipCode, city, invoicesAmount, payedAmount, paymentDueDate,
				null, null, null, null, null, null, null, "", vatNumber);
	}

	public DebtSummary(long partyId, String partyName, String address, String additionalAddressLine, String zipCode, String city,
					   Money invoicesAmount, Money payedAmount, Date paymentDueDate, Date paymentDueBoundary, String indebtedPartyDescription,
					   Date communicationTimestamp, String communicationRecipientName, String communicationInitiatorName,
					   CustomerOwner customerOwner, ProgramInUse programInUse, String mailingEmail, String vatNumber) {
		// Same as the widest constructor, with no mobile phone number.
		this(partyId, partyName, address, additionalAddressLine, zipCode, city, null, invoicesAmount, payedAmount, paymentDueDate,
			paymentDueBoundary, indebtedPartyDescription, communicationTimestamp, communicationRecipientName, communicationInitiatorName,
			customerOwner, programInUse, mailingEmail, vatNumber);
	}
	public DebtSummary(long partyId, String partyName, String address, String additionalAddressLine, String zipCode, String city, String mobilePhoneNumber,
					   Money invoicesAmount, Money payedAmount, Date paymentDueDate, Date paymentDueBoundary, String indebtedPartyDescription,
					   Date communicationTimestamp, String communicationRecipientName, String communicationInitiatorName,
					   CustomerOwner customerOwner, ProgramInUse programInUse, String mailingEmail, String vatNumber) {

		// Read once so that all four zero totals share the organization unit's currency before
		// update adds to them.
		Currency currency = OrganizationUnitSettings.getInstance().getCurrency();

		this.partyId = partyId;
		this.partyName = partyName;
		this.address = address;
		this.additionalAddressLine = additionalAddressLine;
		this.zipCode = zipCode;
		this.city = city;
		this.mobilePhoneNumber = mobilePhoneNumber;
		this.invoicesAmount = new Money(BigDecimal.ZERO, currency);
		this.payedAmount = new Money(BigDecimal.ZERO, currency);
		this.debt = new Money(BigDecimal.ZERO, currency);
		this.overdueDebt = new Money(BigDecimal.ZERO, currency);
		// Without an explicit boundary, anything due before the end of today is overdue, so a due
		// date earlier today already counts.
		this.paymentDueBoundary = paymentDueBoundary != null ? paymentDueBoundary : DateUtils.getEndOfTheDay(DateUtils.today());
		this.partyDescription = indebtedPartyDescription;
		this.communicationTimestamp = communicationTimestamp;
		this.communicationRecipientName = communicationRecipientName;
		this.communicationInitiatorName = communicationInitiatorName;
		this.customerOwner = customerOwner;
		this.programInUse = programInUse;
		this.mailingEmail = mailingEmail;
		this.vatNumber = vatNumber;
		// The first pair goes through the same path as later calls, so it is summed and checked
		// against the boundary exactly like any added pair.
		update(invoicesAmount, payedAmount, paymentDueDate);
	}

	public long getPartyId() {
		return partyId;
	}

	public String getPartyName() {
		return partyName;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAdditionalAddressLine() {
		return additionalAddressLine;
	}

	public void setAdditionalAddressLine(String additionalAddressLine) {
		this.additionalAddressLine = additionalAddressLine;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public Money getDebt() {
		return debt;
	}

	public Money getOverdueDebt() {
		return overdueDebt;
	}

	public Date getOldestPaymentDueDate() {
		return oldestPaymentDueDate;
	}

	public Money getInvoicesAmount() {
		return invoicesAmount;
	}

	public Money getPayedAmount() {
		return payedAmount;
	}

	public String getPartyDescription() {
		return partyDescription;
	}

	public void setPartyDescription(String partyDescription) {
		this.partyDescription = partyDescription;
	}

	public Date getCommunicationTimestamp() {
		return communicationTimestamp;
	}

	public String getMailingEmail() {
		return mailingEmail;
	}

	public void setMailingEmail(String mailingEmail) {
		this.mailingEmail = mailingEmail;
	}

	public void setCommunicationTimestamp(Date communicationTimestamp) {
		this.communicationTimestamp = communicationTimestamp;
	}

	public String getCommunicationRecipientName() {
		return communicationRecipientName;
	}

	public void setCommunicationRecipientName(String communicationRecipientName) {
		this.communicationRecipientName = communicationRecipientName;
	}

	public String getCommunicationInitiatorName() {
		return communicationInitiatorName;
	}

	public void setCommunicationInitiatorName(String communicationInitiatorName) {
		this.communicationInitiatorName = communicationInitiatorName;
	}

	public CustomerOwner getCustomerOwner() {
		return customerOwner;
	}

	public ProgramInUse getProgramInUse() {
		return programInUse;
	}

	/**
	 * Compares against a zero Money built from the amount alone; any non-zero balance, including a
	 * negative one when payments exceed invoices, counts as having debts.
	 */
	public boolean hasDebts() {
		return debt.equalTo(new Money(BigDecimal.ZERO)) == false;
	}

	/**
	 * A pair whose invoiced and paid amounts compare equal is skipped entirely: it changes no
	 * total and cannot move the oldest due date. Example: invoices 100, paid 40, due yesterday,
	 * boundary at the end of today. Then invoicesAmount grows by 100 and payedAmount by 40. Debt
	 * gets +100 then -40, so it rises by 60, and overdueDebt rises by 60 as well. The oldest due
	 * date becomes yesterday unless an earlier date is already held.
	 */
	public void update(Money invoicesAmount, Money payedAmount, Date paymentDueDate) {
		if(invoicesAmount.compareTo(payedAmount) != 0) {
			summariseInvoiceAndPayedAmounts(invoicesAmount, payedAmount);
			summariseDebtAmounts(invoicesAmount, paymentDueDate);
			// The payment is negated so the same helper subtracts it from debt and, under the same
			// due-date test, from overdue debt.
			summariseDebtAmounts(payedAmount.negate(), paymentDueDate);
			setOldestPaymentDueDateIfNecessary(paymentDueDate);
		}
	}

	private void summariseInvoiceAndPayedAmounts(Money invoicesAmount, Money payedAmount) {
		// A null amount leaves its total unchanged.
		this.payedAmount = payedAmount == null ? this.payedAmount : this.payedAmount.add(payedAmount);
		this.invoicesAmount = invoicesAmount == null ? this.invoicesAmount : this.invoicesAmount.add(invoicesAmount);
	}

	private void setOldestPaymentDueDateIfNecessary(Date paymentDueDate) {
		// Keeps the minimum: a date replaces the held one only when it is strictly earlier.
		if(paymentDueDate != null && (getOldestPaymentDueDate() == null || getOldestPaymentDueDate().after(paymentDueDate))) {
			this.oldestPaymentDueDate = paymentDueDate;
		}
	}

	private void summariseDebtAmounts(Money amount, Date paymentDueDate) {
		if(amount != null) {
			this.debt = this.debt.add(amount);
			// before() is strict, so a due date equal to the boundary is not overdue; a null due
			// date adds to debt but never to overdue debt.
			if(paymentDueDate != null && paymentDueDate.before(paymentDueBoundary)) {
				this.overdueDebt = this.overdueDebt.add(amount);
			}
		}
	}

	/**
	 * Only the name is refreshed; address, VAT number and the totals stay as built.
	 */
	public void update(Party indebtedParty) {
		this.partyName = indebtedParty.getName();
	}
}
