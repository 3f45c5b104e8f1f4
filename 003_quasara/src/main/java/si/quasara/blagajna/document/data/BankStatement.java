/*
 * JPA entity for one bank statement: a required statement number, a date-only value, a required
 * link to its settings, a lock flag and the lines it owns. Saving or deleting the statement
 * cascades to its lines, and lines taken out of the collection are deleted as orphans. The lines
 * are read through the inherited getOneToManyBiDirAwareList helper rather than straight from the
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

import si.quasara.blagajna.till.data.BankStatementSettings;

/**
 * Bank Statement
 */
@Entity
public class BankStatement extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @Column(nullable = false)
    private String statementNumber;

    @Temporal(TemporalType.DATE)
    private Date date;

    /**
     * optional = false means the settings must be set before the statement is persisted, and
     * FetchType.EAGER loads them together with the statement.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    private BankStatementSettings bankStatementSettings;

    /**
     * The inverse side: BankStatementLine.bankStatement holds the foreign key, so a line is linked
     * by setting that field. CascadeType.ALL carries saves and deletes down to the lines, and
     * DELETE_ORPHAN deletes a line's row once the line leaves this list.
     */
    @OneToMany(mappedBy = "bankStatement", cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private List<BankStatementLine> bankStatementLines = new ArrayList<>();

    /**
     * Starts false on every path, and the three-argument constructor keeps it false.
     */
    @Basic(optional = false)
    private boolean locked = false;


    /**
     * Leaves every field unset, including date.
     */
    public BankStatement() {
    }

    public BankStatement(String statementNumber, Date date, BankStatementSettings bankStatementSettings) {
        this(statementNumber, date, bankStatementSettings, false);
    }

    /**
     * The lines list stays empty here and is filled through getBankStatementLines().
     */
    public BankStatement(String statementNumber, Date date, BankStatementSettings bankStatementSettings, boolean locked) {
        this.statementNumber = statementNumber;
        this.date = date;
        this.bankStatementSettings = bankStatementSettings;
        this.locked = locked;
    }

    /*
     * Getters and setters
     */

    public String getStatementNumber() {
        return statementNumber;
    }

    public void setStatementNumber(String statementNumber) {
        this.statementNumber = statementNumber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BankStatementSettings getBankStatementSettings() {
        return bankStatementSettings;
    }

    public void setBankStatementSettings(BankStatementSettings bankStatementSettings) {
        this.bankStatementSettings = bankStatementSettings;
    }

    public List<BankStatementLine> getBankStatementLines() {
        // Passes this field's name and the inverse property name "bankStatement" to the inherited
        // helper, which produces the list callers get.
        return getOneToManyBiDirAwareList(bankStatementLines, "bankStatementLines", "bankStatement");
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String toString() {
        // For id 5 and number "12/2" this prints "[5]12/2 (" followed by the Date's default text
        // and ")". Before the first save the id is null, which prints "[null]".
        return "[" + getId() + "]" + statementNumber + " (" + date + ")";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
