/*
 * One voucher redemption for a person, with the amount and the service date. It can carry donor
 * refunds of the same type, which nest recursively.
 */
package si.quasara.edavki.bon.data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Tourist voucher.
 *
 */
public class Refund {

    private String name;
    private String surname;
    private String emso;
    private BigDecimal amount;
    private Date serviceDate;
    private List<Refund> donors;

    /**
     * Creates a refund without donors.
     */
    public Refund(String name, String surname, String emso, BigDecimal amount, Date serviceDate) {
        // Collections.emptyList() is immutable, so hasDonors returns false, and adding to
        // getDonors() throws UnsupportedOperationException.
        this(name, surname, emso, amount, Collections.emptyList(), serviceDate);
    }

    /**
     * In this constructor donors comes before serviceDate, which differs from the order of the
     * fields.
     */
    public Refund(String name, String surname, String emso, BigDecimal amount, List<Refund> donors, Date serviceDate) {
        this.name = name;
        this.surname = surname;
        this.emso = emso;
        this.amount = amount;
        this.donors = donors;
        this.serviceDate = serviceDate;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmso() {
        return emso;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public List<Refund> getDonors() {
        return donors;
    }

    /**
     * A null donors list passed to the six-argument constructor makes this method throw
     * NullPointerException.
     */
    public boolean hasDonors() {
        return !donors.isEmpty();
    }

    public Date getServiceDate() {
        return serviceDate;
    }
}
