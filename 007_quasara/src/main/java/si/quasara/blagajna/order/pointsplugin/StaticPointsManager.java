/*
 * Computes points for an order as the whole-unit gross total of its lines not flagged as points
 * exceptions, minus a baseline stored per order id by setInitialGrossTotal. Calling that first
 * makes calculatePoints count only the growth since then. One lazily created shared instance holds
 * the baseline map, and both public methods synchronize on it.
 */
package si.quasara.blagajna.order.pointsplugin;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;

/**
 * Manager za pomoč pri pisanju načina kako se dodeljujejo točke.
 *
 */
public class StaticPointsManager {

    private Map<Long,Money> initialGrossTotals = new HashMap<>();
    private static StaticPointsManager instance;

    public static StaticPointsManager getInstance(){
        if(instance == null) instance = new StaticPointsManager();
        return instance;
    }

    private StaticPointsManager(){
    }

    /**
     * Po potrebi nastavi začetno vrednost za izračun novih točk.
     */
    public synchronized void setInitialGrossTotal(Order order){
        if(order == null || order.getId() == null){
            return;
        }else{
            initialGrossTotals.put(order.getId(), getApplyableAmount(order));
        }
    }

    /**
     * Izračuna številko novih točk
     */
    public synchronized int calculatePoints(Order order){
        // Each total is truncated by intValue on its own: a current 18.20 gives 18 and a baseline
        // of 10.90 gives 10, so 8 points; with no baseline, including for an order whose id is
        // null, the full 18 is returned.
        int points = getApplyableAmount(order).getAmount().intValue();
        Long key = order.getId();
        if(initialGrossTotals.containsKey(key)){
            points -= initialGrossTotals.get(key).getAmount().intValue();
        }
        return points;
    }

    private Money getApplyableAmount(Order order){
        Money amount = Money.ZERO;
        for (final OrderLine orderLine : order.getOrderLines()) {
            if(!orderLine.getCatalogProduct().isPointsException()){
                amount = amount.add(orderLine.getGrossTotalWithBothDiscounts());
            }
        }
        return amount;
    }
}
