/*
 * Checks and decodes a 13-character reply frame from a Nektar vending machine, then resolves the
 * product it names. The constructor runs in a fixed order: it stores the raw text, checks the
 * length, the framing bytes and the XOR checksum, then looks up the four-character product field
 * through the manager singleton. A field of "0000" means no product, so the catalog product stays
 * null. Waiter and service point are not assigned anywhere in this class.
 */
package si.quasara.blagajna.device.vending.nektar.data;

import org.apache.log4j.Logger;

import si.quasara.blagajna.device.vending.VendingMachineException;
import si.quasara.blagajna.device.vending.VendingMachineResponse;
import si.quasara.blagajna.device.vending.nektar.NektarConnection;
import si.quasara.blagajna.device.vending.nektar.NektarVendingMachinesManager;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.StringUtils;

public class NektarResponse implements VendingMachineResponse {
    private static final Logger LOG = Logger.getLogger(NektarConnection.class);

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
        if(StringUtils.isEmptyOrNull(rawResponse) || rawResponse.length()!=13) {
            throw new VendingMachineException("Response length from Nektar vending machine not 13 characters long");
        }
        // Byte 0 must be the STX control code (2) and byte 11 the ETX code (3); byte 12 is left
        // for the checksum.
        if(rawResponse.getBytes()[0]!=2 || rawResponse.getBytes()[11]!=3) {
            throw new VendingMachineException("Response from Nektar vending machine should start with <stx> and end with <etx>");
        }
        if(rawResponse.getBytes()[12]!=calculateChecksum(rawResponse)) {
            throw new VendingMachineException("Checksum is not correct.");
        }
    }

    private byte calculateChecksum(String rawResponse) {
        // Indices 1 to 10 are the payload between STX and ETX. The checksum is the XOR of these
        // ten bytes, so ten identical bytes such as "0000000000" give 0.
        String data = rawResponse.substring(1, 11);
        byte checksum = 0;
        for(byte b: data.getBytes()) {
            checksum = (byte)(checksum^b);
        }
        return checksum;
    }

    private void parse() {
        String productIdx = getRawProductPart();
        LOG.info("ProductPart reponse from Nektar: " + productIdx);
        // Returns before the lookup, so an empty reply leaves catalogProduct null; isEmpty applies
        // the same test.
        if(productIdx.equals("0000")) return;
        catalogProduct = NektarVendingMachinesManager.getInstance().findCatalogProduct(productIdx);
    }

    @Override
    public String getRawProductPart() {
        // Characters 4 to 7 of the frame, which sit inside the checksummed payload.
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
        // Shows the raw frame when the reply was empty or no catalog product was found.
        return catalogProduct==null ? "Raw response from vending machine: "+rawResponse : catalogProduct.getName();
    }
}
