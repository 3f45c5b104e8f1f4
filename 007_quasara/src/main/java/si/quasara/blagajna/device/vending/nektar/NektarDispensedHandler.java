/*
 * Handles a dispensed report from a Nektar machine. A report without a matched catalog product
 * raises a VendingMachineException naming the raw product part. A non-empty report with a product
 * is added to the vending order through the manager singleton.
 */
package si.quasara.blagajna.device.vending.nektar;

import org.apache.log4j.Logger;

import si.quasara.blagajna.device.vending.DispensedEventHandler;
import si.quasara.blagajna.device.vending.VendingMachineException;
import si.quasara.blagajna.device.vending.VendingMachineResponse;

public class NektarDispensedHandler implements DispensedEventHandler {

    private static Logger LOG = Logger.getLogger(NektarDispensedHandler.class);
    
    @Override
    public void onDispensed(VendingMachineResponse dispensed) throws VendingMachineException {
        handleDispensedDrink(dispensed);
    }
    
    private void handleDispensedDrink(VendingMachineResponse dispensed) throws VendingMachineException  {
        if (dispensed.getCatalogProduct() == null) {
            throw new VendingMachineException("Product with index " + dispensed.getRawProductPart() + " no found in catalog products.");
        }
        LOG.info("Drink dispensed: " + dispensed.getCatalogProduct().getName());

        // An empty report is only logged and adds no order line. The polling service calls this
        // only for non-empty checks, so the guard matters only for other callers.
        if (!dispensed.isEmpty()) {
            LOG.info("Iztočeno: " + dispensed.toString());
            NektarVendingMachinesManager.getInstance().addToOrder(dispensed.getCatalogProduct());
        }

    }

}
