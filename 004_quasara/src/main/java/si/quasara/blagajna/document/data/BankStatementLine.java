/*
 * Stores one line of a bank statement: the counterparty's name and account, the purpose, both
 * references and the paid amount, plus links to the owning statement and a bookkeeping account.
 * Its set of mappings ties the line to the documents it pays. That set loads eagerly with the
 * line, saves and deletes with it, and drops mappings removed from it as orphans. isMapped,
 * deleteMappings and the processed flag all read this state.
 */
package si.quasara.blagajna.document.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.data.Money;

@Entity
public class BankStatementLine extends si.quasara.common.data.Entity
{
	@Id
	@GeneratedValue(generator="mggenerator")
	private Long id;
	
	@ManyToOne(fetch=FetchType.LAZY)
	private BankStatement bankStatement;
	
	@Basic
	private String partyName;
	@Basic
	private String partyAccountNumber;
	@Basic
	private String purposeOfPayment;
	/**
	 * ourReference is the only text column declared not null, so a line built without it fails on
	 * insert.
	 */
	@Column(nullable=false)
	private String ourReference;
	@Basic
	private String theirReference;
	/**
	 * The embedded Money amount and currency are renamed to payment_amount and
	 * payment_currency_code; the amount holds 19 digits, 8 of them after the point.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name="amount", column=@Column(name="payment_amount", scale=8, precision=19)),
		@AttributeOverride(name="currency", column=@Column(name="payment_currency_code", length=3))
	})
	private Money paymentAmount;
	
	/**
	 * mappedBy makes the mapping's bankStatementLine field the owning side, so a mapping must
	 * point back to this line for the link to be stored.
	 */
	@OneToMany(mappedBy="bankStatementLine", cascade=CascadeType.ALL, fetch=FetchType.EAGER)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	private Set<BankStatementLineMapping> bankStatementLineMappings = new HashSet<BankStatementLineMapping>();
	
	@ManyToOne(fetch=FetchType.LAZY)
	private BookKeepingAccount bookKeepingAccount;
	
	public BankStatementLine()
	{
	}
	
	public BankStatementLine(String partyName, String partyAccountNumber, String purposeOfPayment, String ourReference, String theirReference, Money paymentAmount)
	{
		this.partyName = partyName;
		this.partyAccountNumber = partyAccountNumber;
		this.purposeOfPayment = purposeOfPayment;
		this.ourReference = ourReference;
		this.theirReference = theirReference;
		this.paymentAmount = paymentAmount;
	}
	public BankStatement getBankStatement()
	{
		return bankStatement;
	}
	public void setBankStatement(BankStatement bankStatement)
	{
		this.bankStatement = bankStatement;
	}
	public String getPartyName()
	{
		return partyName;
	}
	public void setPartyName(String partyName)
	{
		this.partyName = partyName;
	}
	public String getPartyAccountNumber()
	{
		return partyAccountNumber;
	}
	public void setPartyAccountNumber(String partyAccountNumber)
	{
		this.partyAccountNumber = partyAccountNumber;
	}
	public String getPurposeOfPayment()
	{
		return purposeOfPayment;
	}
	public void setPurposeOfPayment(String purposeOfPayment)
	{
		this.purposeOfPayment = purposeOfPayment;
	}
	public String getOurReference()
	{
		return ourReference;
	}
	public void setOurReference(String ourReference)
	{
		this.ourReference = ourReference;
	}
	public String getTheirReference()
	{
		return theirReference;
	}
	public void setTheirReference(String theirReference)
	{
		this.theirReference = theirReference;
	}
	public Money getPaymentAmount()
	{
		return paymentAmount;
	}
	public void setPaymentAmount(Money paymentAmount)
	{
		this.paymentAmount = paymentAmount;
	}
	public Set<BankStatementLineMapping> getBankStatementLineMappings()
	{
		// The set is handed out through the base-class helper, which is given this field's name
		// and the back-reference name "bankStatementLine", instead of the raw field.
		return getOneToManyBiDirAwareSet(bankStatementLineMappings, "bankStatementLineMappings", "bankStatementLine");
	}
	public BookKeepingAccount getBookKeepingAccount()
	{
		return bookKeepingAccount;
	}
	public void setBookKeepingAccount(BookKeepingAccount bookKeepingAccount)
	{
		this.bookKeepingAccount = bookKeepingAccount;
	}

	/**
	 * Answers whether this bank statement line is mapped to either a received invoice, a quotation or an invoice.
	 */
	public boolean isMapped()
	{
		// Reads the field directly rather than the getter; an empty set means the line pays no
		// document.
		return bankStatementLineMappings.size() != 0;
	}

	public void deleteMappings(Session session)
	{
		// Each mapping deletes itself through the given session; this method does not clear the
		// set itself.
		for (BankStatementLineMapping mapping : bankStatementLineMappings)
		{
			mapping.delete(session);
		}
	}
	public String toString()
	{
		// Needs paymentAmount to be set; on a line from the no-arg constructor it throws
		// NullPointerException.
		return "[" + getId() + "]" + partyName + ": " + paymentAmount.toString() + ", " + ourReference;
	}
	public Long getId()
	{
		return id;
	}
	public void setId(Long id)
	{
		this.id = id;
	}
	public void setProcessed(boolean processed)
	{
		// The processed flag is kept in the inherited zzBool1 field.
		zzBool1 = processed;
	}
	public boolean isProcessed()
	{
		// An unset (null) zzBool1 reads as not processed.
		return zzBool1 == null ? false : zzBool1.booleanValue();
	}
	
}
