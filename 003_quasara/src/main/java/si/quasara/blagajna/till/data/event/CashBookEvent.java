/*
 * JPA entity for a cash book movement, an entry that adds money to the till or takes it out. It
 * extends TillEvent with an amount in a currency and a required payment method. The free-text
 * comment is kept in an inherited generic string field. The sign of the amount picks the localized
 * description.
 */
package si.quasara.blagajna.till.data.event;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.data.PaymentMethod;

@Entity
public class CashBookEvent extends TillEvent {

    @Embedded
    @AttributeOverrides({
            // The embedded Money maps to an "amount" column of precision 19 with 8 decimals and a
            // three-character currency_code column, both non-null.
            @AttributeOverride(name="amount",
                    column=@Column(name="amount",scale=8,precision=19,nullable=false)),
            @AttributeOverride(name="currency",
                    column=@Column(name="currency_code",length=3,nullable=false))})
    protected Money cashAmount;

    /**
     * Loaded lazily; reading it outside an open session may fail, while the balance query filters
     * on it directly.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private PaymentMethod paymentMethod;

    public Money getCashAmount() {
        return cashAmount;
    }

    public void setCashAmount(Money cashAmount) {
        this.cashAmount = cashAmount;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * The comment has no column of its own; it shares the inherited zzString1 field.
     */
    public String getComment() {
        return zzString1;
    }

    public void setComment(String comment) {
        zzString1 = comment;
    }

    @Override
    public String getLocalizedDescription() {
        // A positive amount reads as a receipt; any amount for which isPositive is false reads as
        // a disbursement.
        return getCashAmount().isPositive() ?
                I18n.i18n("CashBookEvent.PositiveDescription", "Cash receipt") :
                I18n.i18n("CashBookEvent.NegativeDescription", "Cash disbursement");
    }
}
