/*
 * Holds one person's refund entry: name, surname, emso, an amount, and a list of donor refunds.
 * EdavkiBonWizard adds the donors' amounts to the total and checks their emso values for
 * duplicates.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.gui;

import java.util.Collections;
import java.util.List;

import si.quasara.blagajna.common.data.Money;

public class Refund {
    private String name;
    private String surname;
    private String emso;
    private Money amount;
    private List<Refund> donors;

    public Refund(String name, String surname, String emso, Money amount) {
        // This is the shared immutable empty list, so hasDonors is false and adding to getDonors()
        // throws UnsupportedOperationException.
        this(name, surname, emso, amount, Collections.<Refund>emptyList());
    }

    public Refund(String name, String surname, String emso, Money amount, List<Refund> donors) {
        this.name = name;
        this.surname = surname;
        this.emso = emso;
        this.amount = amount;
        // The donor list is kept and returned as given, so changes made by the caller show through
        // getDonors.
        this.donors = donors;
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

    public Money getAmount() {
        return amount;
    }

    public List<Refund> getDonors() {
        return donors;
    }

    public boolean hasDonors() {
        return !donors.isEmpty();
    }
}
