/*
 * A soft-deletable bank account tied to a required bank. Its number is validated by the checker,
 * stored in normalized form, and returned split into groups of four characters.
 */
package si.quasara.blagajna.party.data.common.identifier;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.jetbrains.annotations.NotNull;

import si.quasara.common.data.SoftDeletableEntity;
import si.quasara.common.util.StringUtils;

@Entity
public class BankAccount extends SoftDeletableEntity implements Comparable<BankAccount> {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @ManyToOne(optional = false)
	private Bank bank;
    
    @Basic (optional = false)
	private String number;

    protected BankAccount(){
    }

    public BankAccount(@NotNull Bank bank, String account) {
        setNumber(account);
        setBank(bank);
    }

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Bank getBank(){
		return this.bank;
	}

	public void setBank(Bank b){
		this.bank = b;
	}
	
	/**
	 * Validation runs on the raw input, spaces and dashes included. An invalid number throws
	 * before the stored number changes.
	 */
	public void setNumber(String number) {
		BankAccountNumberChecker.checkBankAccountNumber(number);
		this.number = normalize(number);
	}
	
	public String getNumber() {
		return format(normalize(number));
	}
	
	public String getNormalizedNumber(){
		return normalize(number);
	}
	
	private String normalize(String number){
		// Dashes are removed and letters uppercased, so the stored number does not depend on how
		// the input was formatted.
		return StringUtils.removeSpaces(StringUtils.extractAlphaNumeric(number)).replace("-","").toUpperCase();
	}
	
	private String format(String number){
		// For a 19-character number the loop bound is 15, so four groups of four are written with
		// spaces, then the last three characters. Eight characters give 1234 5678 with no trailing
		// space, and an empty number gives an empty string.
		int length = number.length();
		int lastPossibleBlock = length - 4;
		StringBuilder sb = new StringBuilder(length + (length - 1) / 4);
		int i;
		for(i = 0; i < lastPossibleBlock; i += 4){
			sb.append(number, i, i + 4);
			sb.append(' ');
		}
		sb.append(number, i, length);
		return sb.toString();
	}

	@Override
	public int compareTo(BankAccount o) {
		
		// Same instance compares as equal
		if (o == this) return 0;
		// Account for nulls at the end
		if (o == null) return 1;
		
		// Ordering follows the guid inherited from the base entity.
		return this.getGuid().compareTo(o.getGuid());
	}
}
