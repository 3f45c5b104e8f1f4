/*
 * Records one change to a card as a persisted entity: an optional money amount, an optional point
 * amount, the sales order behind it, the user who made it, when it happened, and optionally an
 * organization unit and payment method. Every constructor ends in the four-argument one, which
 * links the card first because the money setter compares currencies against the card's balance. A
 * payment transaction id and an electronic payment slip, kept as JSON text, are stored in the
 * string fields zzString1 and zzString2, which this class uses but does not declare.
 */
package si.quasara.blagajna.card.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.util.StringUtils;

/**
 * Indexes card_id, the column every event points through, so queries that filter events by card
 * can use it.
 */
@Entity
@AdditionalSql("CREATE INDEX card_events_card_id_index ON card_events (card_id);")
public class CardEvent extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Card card;

    /**
     * Stored as two nullable columns, an amount with scale 8 and precision 19 and a 3-character
     * currency code; both stay null for an event that only changes points.
     */
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "amount",
            column = @Column(name = "monetary_change_amount", scale = 8, precision = 19, nullable = true)), @AttributeOverride(name = "currency",
            column = @Column(name = "monetary_change_currency_code", length = 3, nullable = true))})
    protected Money monetaryChange;

    /**
     * May be stored as null; getPointChange reports null as zero.
     */
    @Basic
    private BigDecimal pointChange;

    /**
     * Saving or updating the event cascades to this order, so an order referenced here is saved
     * along with it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @Cascade(CascadeType.SAVE_UPDATE)
    private SalesOrder salesOrder;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date timestamp = new Date();

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    private Party      organizationUnit;

    @ManyToOne(fetch = FetchType.LAZY)
    private PaymentMethod paymentMethod;

    protected CardEvent() {
    }

    public CardEvent(Card card, BigDecimal pointChange) {
        this(card, null, pointChange, null);
    }

    public CardEvent(Card card, BigDecimal pointChange, SalesOrder salesOrder) {
        this(card, null, pointChange, salesOrder);
    }

    public CardEvent(Card card, Money monetaryChange, SalesOrder salesOrder) {
        this(card, monetaryChange, null, salesOrder);
    }

    /**
     * Resolves to the Money and SalesOrder overload, so the sales order is null.
     */
    public CardEvent(Card card, Money monetaryChange) {
        this(card, monetaryChange, null);
    }

    /**
     * Order matters: setMonetaryChange reads the card's balance currency, so setPrepaidCard has to
     * run before it. The user is always taken from User.currentUser() when the event is built, not
     * passed in.
     */
    public CardEvent(Card card, Money monetaryChange, BigDecimal pointChange, SalesOrder salesOrder) {
        setPrepaidCard(card);
        setMonetaryChange(monetaryChange);
        setPointChange(pointChange);
        setSalesOrder(salesOrder);
        user = User.currentUser();
    }

    public Card getPrepaidCard() {
        return card;
    }

    public void setPrepaidCard(Card card) {
        // Passes the card's collection name "events" and this side's field name "card" to
        // BiDirAssocUtils.
        BiDirAssocUtils.addOrRemoveOneToMany(card, this, "events", "card");
    }

    public Money getMonetaryChange() {
        return monetaryChange;
    }

    public void setMonetaryChange(Money monetaryChange) {
        // Needs card set whenever a non-null amount is given, since its balance currency is read.
        // For example, a card with a EUR balance accepts a EUR change, while a USD change throws
        // BusinessException and keeps the old value. A null amount skips the check.
        if (monetaryChange != null && !monetaryChange.getCurrency().equals(card.getBalance().getCurrency()))
            throw new BusinessException("Can't charge or consume from prepaid card in selected currency!");
        this.monetaryChange = monetaryChange;
    }

    public BigDecimal getPointChange() {
        // Events built with only a money change keep pointChange null, and callers see that as
        // BigDecimal.ZERO.
        return pointChange == null ? BigDecimal.ZERO : pointChange;
    }

    public void setPointChange(BigDecimal pointChange) {
        this.pointChange = pointChange;
    }

    public SalesOrder getSalesOrder() {
        return salesOrder;
    }

    public void setSalesOrder(SalesOrder salesOrder) {
        this.salesOrder = salesOrder;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public User getUser() {
        return user;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentTransactionId(String transactionId) {
        zzString1 = transactionId;
    }

    public String getPaymentTransactionId(String transactionId) {
        return zzString1;
    }

    public void setSlip(ElectronicPaymentSlip slip) {
        // A null slip clears the stored JSON. Otherwise the slip is serialized, and a
        // serialization failure is rethrown unchecked, leaving the previous text in place.
        if (slip == null)
            zzString2 = null;
        else {
            try {
                zzString2 = new JsonSerDeserializer<ElectronicPaymentSlip>().toJson(slip);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public ElectronicPaymentSlip getSlip(){
        // Null and empty text both mean no slip, so a slip cleared with setSlip(null) reads back
        // as null.
        if (StringUtils.isEmptyOrNull(zzString2))
            return null;
        try {
            return (ElectronicPaymentSlip) new JsonSerDeserializer().fromJson(zzString2, ElectronicPaymentSlip.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
