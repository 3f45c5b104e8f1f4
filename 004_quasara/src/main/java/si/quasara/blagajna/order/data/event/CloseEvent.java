/*
 * Marks an order as closed in its life cycle; it carries no data beyond the order passed to the
 * life-cycle base.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;

@Entity
public class CloseEvent extends LifeCycleEvent {

    protected CloseEvent() {
    }

    public CloseEvent(Order order) {
        super(order);
    }

    @Override
    public String getHumanReadableOrderEventType() {
        return I18n.i18n("CloseEvent.Name", "Close Event");
    }

}
