/*
 * Stores a bank statement header (number, day, bank account and a locked flag) and owns its
 * ordered list of lines. Saving or deleting the statement cascades to its lines, and lines removed
 * from the list are deleted as orphans. BankStatementDAO.find filters statements on the date
 * field.
 */
package si.quasara.blagajna.document.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cascade;

import si.quasara.blagajna.till.data.BankAccount;

@Entity
public class BankStatement extends si.quasara.common.data.Entity
{
	@Id
	@GeneratedValue(generator="mggenerator")
	private Long id;
	
	/**
	 * The statement number and the bank account are both required before the statement can be
	 * inserted.
	 */
	@Column(nullable=false)
	private String statementNumber;
	/**
	 * TemporalType.DATE keeps only the day, so any time part of the Date is lost when stored.
	 */
	@Temporal(TemporalType.DATE)
	private Date date;
	@ManyToOne(fetch=FetchType.EAGER, optional=false)
	private BankAccount bankAccount;
	
	/**
	 * mappedBy makes each line's bankStatement field the owner, so a line added here must also be
	 * given this statement through setBankStatement.
	 */
	@OneToMany(mappedBy="bankStatement", cascade=CascadeType.ALL)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	private List<BankStatementLine> bankStatementLines = new ArrayList<BankStatementLine>();
	
	@Basic(optional=false)
	private boolean locked = false;
	
	public BankStatement()
	{
	}
	public BankStatement(String statementNumber, Date date, BankAccount bankAccount)
	{
		// Statements made this way start unlocked; only the four-argument constructor can set a
		// lock at creation.
		this(statementNumber, date, bankAccount, false);
	}

	public BankStatement(String statementNumber, Date date, BankAccount bankAccount, boolean locked)
	{
		this.statementNumber = statementNumber;
		this.date = date;
		this.bankAccount = bankAccount;
		this.locked = locked;
	}
	public String getStatementNumber()
	{
		return statementNumber;
	}
	public void setStatementNumber(String statementNumber)
	{
		this.statementNumber = statementNumber;
	}
	public Date getDate()
	{
		return date;
	}
	public void setDate(Date date)
	{
		this.date = date;
	}
	public BankAccount getBankAccount()
	{
		return bankAccount;
	}
	public void setBankAccount(BankAccount bankAccount)
	{
		this.bankAccount = bankAccount;
	}
	public List<BankStatementLine> getBankStatementLines()
	{
		// Returned through the base-class helper with the field name and the back-reference name
		// "bankStatement", not as the raw list.
		return getOneToManyBiDirAwareList(bankStatementLines, "bankStatementLines", "bankStatement");
	}
	public boolean isLocked()
	{
		return locked;
	}
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
	public String toString()
	{
		return "[" + getId() + "]" + statementNumber + " (" + date + ")";
	}
	public Long getId()
	{
		return id;
	}
	public void setId(Long id)
	{
		this.id = id;
	}
}
