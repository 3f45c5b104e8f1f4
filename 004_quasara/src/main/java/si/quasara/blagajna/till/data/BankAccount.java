/*
 * Persistent named bank account with a generated id, a bank account number entity and the format
 * its bank statement files use.
 */
package si.quasara.blagajna.till.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.common.data.NamedEntity;

@Entity
public class BankAccount extends NamedEntity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Cascading all operations means saving or deleting an account also saves or deletes its
     * number.
     */
    @ManyToOne
    @Cascade(CascadeType.ALL)
    private BankAccountNumber number;

    /**
     * Stored as the constant's name, so renaming a BankStatementFileFormat constant leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private BankStatementFileFormat fileFormat;

    /**
     * No-argument constructor for Hibernate; application code uses the named one.
     */
    protected BankAccount() {
    }

    public BankAccount(String name) {
        super(name);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BankAccountNumber getNumber() {
        return number;
    }

    public void setNumber(BankAccountNumber number) {
        this.number = number;
    }

    public BankStatementFileFormat getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(BankStatementFileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }
}
