/*
 * Records a change of an order's service point as a pair of plain strings, the value before and
 * the value after, with the event type shown through a translated name.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;

@Entity
public class AmendServicePointEvent extends AmendEvent {
    @Basic
    @Column(name = "newValue")
    private String oldServicePoint;
    @Basic
    @Column(name = "oldValue")
    private String newServicePoint;

    /**
     * Both strings start empty rather than null, so the getters return empty text on an instance
     * that has not been filled.
     */
    protected AmendServicePointEvent() {
        this.oldServicePoint = "";
        this.newServicePoint = "";
    }

    @Override
    public String getHumanReadableOrderEventType() {
        return I18n.i18n("AmendServicePointEvent.Name", "Amend Service Point");
    }

    /**
     * Unlike the sales-channel and terms amend events, this takes no reason and always passes an
     * empty one up. The arguments run old value before new.
     */
    public AmendServicePointEvent(Order order, String oldServicePoint, String newServicePoint) {
        super(order, "");
        setOldServicePoint(oldServicePoint);
        setNewServicePoint(newServicePoint);
    }

    public String getOldServicePoint() {
        return oldServicePoint;
    }

    public void setOldServicePoint(String oldServicePoint) {
        this.oldServicePoint = oldServicePoint;
    }

    public String getNewServicePoint() {
        return newServicePoint;
    }

    public void setNewServicePoint(String newServicePoint) {
        this.newServicePoint = newServicePoint;
    }
}
