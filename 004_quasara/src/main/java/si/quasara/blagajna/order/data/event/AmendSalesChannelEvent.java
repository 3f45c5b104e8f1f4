/*
 * Records an order amendment that moves the order from one sales channel to another, keeping
 * references to both the new and the previous channel entities. The constructor passes the order
 * and reason up to the amend-event base and then stores the two channels. The display name comes
 * from a translation key with an English fallback.
 */
package si.quasara.blagajna.order.data.event;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesChannel;

@Entity
public class AmendSalesChannelEvent extends AmendEvent {

    @ManyToOne
    private SalesChannel newSalesChannel;
    @ManyToOne
    private SalesChannel oldSalesChannel;

    protected AmendSalesChannelEvent() {
    }

    @Override
    public String getHumanReadableOrderEventType() {
        return I18n.i18n("AmendSalesChannelEvent.Name", "Amend Sales Channel Event");
    }

    /**
     * Arguments run new channel before old; neither is checked for null.
     */
    public AmendSalesChannelEvent(Order order, String reason, SalesChannel newSalesChannel, SalesChannel oldSalesChannel) {
        super(order, reason);
        setNewSalesChannel(newSalesChannel);
        setOldSalesChannel(oldSalesChannel);
    }

    public SalesChannel getNewSalesChannel() {
        return newSalesChannel;
    }

    public void setNewSalesChannel(SalesChannel newSalesChannel) {
        this.newSalesChannel = newSalesChannel;
    }

    public SalesChannel getOldSalesChannel() {
        return oldSalesChannel;
    }

    public void setOldSalesChannel(SalesChannel oldSalesChannel) {
        this.oldSalesChannel = oldSalesChannel;
    }

}
