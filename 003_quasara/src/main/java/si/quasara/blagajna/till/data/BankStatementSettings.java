/*
 * JPA entity holding a named bank statement setup: the bank it belongs to, the file format its
 * statements arrive in, and an account number. The bank and number are required when persisted;
 * the format may be left empty.
 */
package si.quasara.blagajna.till.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.common.data.NamedEntity;

@Entity
public class BankStatementSettings extends NamedEntity {

    /**
     * Key from the "mggenerator" generator, stored as a 4-byte integer column although the field
     * is a Long.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Required at the mapping level, so a row cannot be saved without a bank.
     */
    @ManyToOne(optional = false)
    private Bank bank;

    /**
     * Stored by constant name, so renaming a BankStatementFileFormat constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private BankStatementFileFormat fileFormat;

    @Basic(optional = false)
    private String number;

    /**
     * No-argument constructor for JPA; application code uses the named constructor.
     */
    protected BankStatementSettings() { }

    public BankStatementSettings(String name) {
        super(name);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public BankStatementFileFormat getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(BankStatementFileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
