/*
 * Records an amendment of an order's terms and conditions, keeping the new and old texts as
 * required string columns alongside the reason held by the amend-event base. Both setters reject
 * null with a NullPointerException, and because the constructor goes through them, a null text
 * fails construction. The no-argument constructor starts both texts empty.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;

@Entity
public class AmendTermsAndConditionsEvent extends AmendEvent {

    @Basic(optional = false)
    @Column(name = "newValue")
    private String newTermsAndConditions;
    @Basic(optional = false)
    @Column(name = "oldValue")
    private String oldTermsAndConditions;

    protected AmendTermsAndConditionsEvent() {
        this.newTermsAndConditions = "";
        this.oldTermsAndConditions = "";
    }

    /**
     * Argument order is new text, then old; the service-point event takes its values the other way
     * round.
     */
    public AmendTermsAndConditionsEvent(Order order, String reason, String newTermsAndConditions, String oldTermsAndConditions) {
        super(order, reason);
        setNewTermsAndConditions(newTermsAndConditions);
        setOldTermsAndConditions(oldTermsAndConditions);
    }

    @Override
    public String getHumanReadableOrderEventType() {
        return I18n.i18n("AmendTermsAndConditionsEvent.Name", "Amend Terms And Conditions Event");
    }

    public String getNewTermsAndConditions() {
        return newTermsAndConditions;
    }

    /**
     * Empty text is allowed and only null is refused, which keeps the non-optional column filled.
     */
    public void setNewTermsAndConditions(String newTermsAndConditions) {
        if (newTermsAndConditions == null) {
            throw new NullPointerException("NewTermsAndConditions should not be null!");
        }
        this.newTermsAndConditions = newTermsAndConditions;
    }

    public String getOldTermsAndConditions() {
        return oldTermsAndConditions;
    }

    public void setOldTermsAndConditions(String oldTermsAndConditions) {
        if (oldTermsAndConditions == null) {
            throw new NullPointerException("OldTermsAndConditions should not be null!");
        }
        this.oldTermsAndConditions = oldTermsAndConditions;
    }
}
