/*
 * Marks an order as cancelled in its life cycle and keeps a required, non-null reason; the event's
 * display name is a translated label.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Basic;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;

@Entity
public class CancelEvent extends LifeCycleEvent {

    @Basic(optional = false)
    private String reason;

    protected CancelEvent() {
        this.reason = "";
    }

    public CancelEvent(Order order, String reason) {
        super(order);
        setReason(reason);
    }

    @Override
    public String getHumanReadableOrderEventType() {
        return I18n.i18n("CancelEvent.Name", "Cancel Event");
    }

    public String getReason() {
        return reason;
    }

    /**
     * Null is refused, but an empty reason passes; the protected constructor sets empty text so
     * the field starts non-null.
     */
    public void setReason(String reason) {
        if (reason == null) {
            throw new NullPointerException("Reason should not be null!");
        }
        this.reason = reason;
    }

}
