/*
 * Drives the pool-box controller from an order. When the controller is active, each order line
 * whose product-type name contains the controller's product mask is treated as a box. Saving an
 * order refreshes the box status, then lights and opens each matching box. The other entry only
 * turns the matching lights off. Both methods return at once when the controller is inactive.
 */
package si.quasara.blagajna.device.vending.favero;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;

public class FaveroHandler {
    
    public static void handlePoolProductsInSaveOrder(Order order) {
        if (!FaveroPoolController.getInstance().isActive()) {
            return;
        }
        
        FaveroPoolController controller = FaveroPoolController.getInstance();
        // Refreshing before the loop lets openBox skip boxes whose cached status is already 1.
        controller.refreshBoxStatus();
        
        for (OrderLine orderLine : order.getOrderLines()) {
            String productName = orderLine.getCatalogProduct().getProductType().getName();
            // The controller later strips the mask to get the number, e.g. mask "BOX" and name
            // "BOX12" give box 12.
            if (productName.contains(controller.getProductMask())) {
                controller.turnOnLight(productName);
                controller.openBox(productName);
            }
        }
    }
    
    public static void handlePoolProducts(Order order) {
        if (!FaveroPoolController.getInstance().isActive()) {
            return;
        }
        FaveroPoolController controller = FaveroPoolController.getInstance();
        for (OrderLine orderLine : order.getOrderLines()) {
            String productName = orderLine.getCatalogProduct().getProductType().getName();
            if (productName.contains(controller.getProductMask())) {
                FaveroPoolController.getInstance().turnOffLight(productName);
            }
        }
    }


}
