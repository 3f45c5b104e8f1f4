/*
 * Validates and parses a 13-character frame received from a Nektar vending machine. The
 * constructor runs validate before parse, so a malformed frame throws VendingMachineException and
 * never reaches the product lookup. Characters 4 to 7 carry the product index, and any value other
 * than 0000 is resolved to a catalog product through the machine manager singleton. Waiter and
 * service point are never set here and stay null.
 */
package si.quasara.blagajna.device.vending.nektar.data;

import si.quasara.blagajna.device.vending.VendingMachineException;
import si.quasara.blagajna.device.vending.VendingMachineResponse;
import si.quasara.blagajna.device.vending.nektar.NektarVendingMachinesManager;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.StringUtils;

public class NektarResponse implements VendingMachineResponse {

    private String rawResponse;
    private CatalogProduct catalogProduct;
    private User waiter;
    private ServicePoint servicePoint;

    public NektarResponse(String rawResponse) {
        this.rawResponse = rawResponse;
        validate(rawResponse);
        parse();
    }

    private void validate(String rawResponse) {
        // Expected frame: STX at index 0, ten data characters at 1 to 10, ETX at 11 and a checksum
        // byte at 12.
        if (StringUtils.isEmptyOrNull(rawResponse) || rawResponse.length() != 13) {
            throw new VendingMachineException("Response length from Nektar vending machine not 13 characters long");
        }
        if (rawResponse.getBytes()[0] != 0x02 || rawResponse.getBytes()[11] != 0x03) {
            throw new VendingMachineException("Response from Nektar vending machine should start with <stx> and end with <etx>");
        }
        if (rawResponse.getBytes()[12] != calculateChecksum(rawResponse)) {
            throw new VendingMachineException("Checksum is not correct.");
        }
    }

    private byte calculateChecksum(String rawResponse) {
        // XOR runs over the ten data characters at indices 1 to 10, leaving out STX, ETX and the
        // checksum byte itself.
        String data = rawResponse.substring(1, 11);
        byte xor = 0;
        for (byte b : data.getBytes()) {
            xor ^= b;
        }
        return xor;
    }

    private void parse() {
        String productIdx = getRawProductPart();
        if (productIdx.equals("0000")) {
            // "0000" means no product was selected
        } else {
            catalogProduct = NektarVendingMachinesManager.getInstance().findCatalogProduct(productIdx);
        }
    }

    @Override
    public String getRawProductPart() {
        return rawResponse.substring(4, 8);
    }

    @Override
    public String getRawResponse() {
        return rawResponse;
    }

    @Override
    public CatalogProduct getCatalogProduct() {
        return catalogProduct;
    }

    @Override
    public ServicePoint getServicePoint() {
        return servicePoint;
    }

    @Override
    public User getWaiter() {
        return waiter;
    }

    @Override
    public boolean isEmpty() {
        return getRawProductPart().equalsIgnoreCase("0000");
    }

    @Override
    public String toString() {
        // Without a resolved product, as with an empty 0000 selection, the raw frame is shown
        // instead.
        if (catalogProduct == null) {
            return "Raw response from vending machine: " + rawResponse;
        } else {
            return catalogProduct.getName();
        }
    }
}
