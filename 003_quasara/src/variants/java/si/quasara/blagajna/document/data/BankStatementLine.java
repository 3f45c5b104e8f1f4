/*
 * JPA entity for one line of a bank statement: payer or payee details, references, an embedded
 * amount, a processed flag and the mappings it owns. The line's bankStatement field holds the
 * foreign key, so setting it is what ties the line to BankStatement's lines collection. Mappings
 * load eagerly with the line, cascade with it and are deleted as orphans when taken out of the
 * set. isMapped and deleteMappings work on the raw mapping set, while the getter goes through the
 * inherited bidirectional helper.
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

import si.quasara.blagajna.common.data.Money;

/**
 * Single line/entry on the Bank Statement
 */
@Entity
public class BankStatementLine extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    /**
     * No optional flag is set, so the column may be null; the constructors leave it unset until
     * setBankStatement is called.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private BankStatement bankStatement;

    @Basic
    private String partyName;

    @Basic
    private String partyAccountNumber;

    @Basic
    private String purposeOfPayment;

    /**
     * Required at the database level, unlike the other text fields.
     */
    @Column(nullable = false)
    private String ourReference;

    @Basic
    private String theirReference;

    /**
     * Stores the embedded Money's two fields in payment_amount (precision 19, scale 8) and
     * payment_currency_code (3 characters).
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "payment_amount", scale = 8, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "payment_currency_code", length = 3))
    })
    private Money paymentAmount;

    /**
     * Loaded together with the line. Saves and deletes cascade to the mappings, and a mapping
     * taken out of the set is deleted.
     */
    @OneToMany(mappedBy = "bankStatementLine", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<BankStatementLineMapping> bankStatementLineMappings = new HashSet<>();

    /**
     * A primitive, so it starts false; neither constructor sets it.
     */
    @Basic
    private boolean processed;


    public BankStatementLine() {
    }

    /**
     * Leaves bankStatement, processed and the mappings at their defaults.
     */
    public BankStatementLine(String partyName, String partyAccountNumber,
                             String purposeOfPayment, String ourReference,
                             String theirReference, Money paymentAmount) {
        this.partyName = partyName;
        this.partyAccountNumber = partyAccountNumber;
        this.purposeOfPayment = purposeOfPayment;
        this.ourReference = ourReference;
        this.theirReference = theirReference;
        this.paymentAmount = paymentAmount;
    }

    /*
     * Getters and setters
     */

    public BankStatement getBankStatement() {
        return bankStatement;
    }

    public void setBankStatement(BankStatement bankStatement) {
        this.bankStatement = bankStatement;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getPartyAccountNumber() {
        return partyAccountNumber;
    }

    public void setPartyAccountNumber(String partyAccountNumber) {
        this.partyAccountNumber = partyAccountNumber;
    }

    public String getPurposeOfPayment() {
        return purposeOfPayment;
    }

    public void setPurposeOfPayment(String purposeOfPayment) {
        this.purposeOfPayment = purposeOfPayment;
    }

    public String getOurReference() {
        return ourReference;
    }

    public void setOurReference(String ourReference) {
        this.ourReference = ourReference;
    }

    public String getTheirReference() {
        return theirReference;
    }

    public void setTheirReference(String theirReference) {
        this.theirReference = theirReference;
    }

    public Money getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(Money paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public Set<BankStatementLineMapping> getBankStatementLineMappings() {
        // Hands the field name and the inverse property "bankStatementLine" to the inherited
        // helper, which builds the set callers get.
        return getOneToManyBiDirAwareSet(bankStatementLineMappings, "bankStatementLineMappings", "bankStatementLine");
    }

    public boolean isMapped() {
        // Reads the raw field, not the getter, and is true as soon as one mapping exists.
        return bankStatementLineMappings.size() != 0;
    }

    public void deleteMappings(Session session) {
        // Calls delete with the given session on each mapping but leaves the set itself unchanged.
        for (BankStatementLineMapping mapping : bankStatementLineMappings) {
            mapping.delete(session);
        }
    }

    @Override
    public String toString() {
        // Calls toString on paymentAmount, so the amount must be set before a line is printed.
        return "[" + getId() + "]" + partyName + ": " + paymentAmount.toString() + ", " + ourReference;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Set only by callers and separate from whether the line has mappings.
     */
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isProcessed() {
        return processed;
    }
}
