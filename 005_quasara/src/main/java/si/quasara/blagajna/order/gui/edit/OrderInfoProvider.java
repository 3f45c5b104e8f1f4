/*
 * Declares the order-level values an order-editing view can ask for: dispatch date, discount,
 * purchaser, language, the write-off flag and the set of service points.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.Date;
import java.util.Set;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.data.Language;

public interface OrderInfoProvider {

    Date getDispatchDate();

    Discount getDiscount();

    Party getPurchaser();

    Language getLanguage();

    boolean isWriteOff();

    Set<ServicePoint> getServicePoints();
}
