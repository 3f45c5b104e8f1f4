/*
 * Holds the business premise, device and invoice identifiers of a bill. There are no setters, so
 * instances do not change after construction.
 */
package si.quasara.edavki.bon.data;

/**
 * Invoice POS identification.
 *
 */
public class BillNumber {

    /**
     * A single shared instance with every identifier blank. Sharing it is possible because the
     * class has no setters.
     */
    public final static BillNumber EMPTY = new BillNumber("", "", "");

    private String businessPremiseID;
    private String electronicDeviceID;
    private String invoiceNumber;

    public BillNumber(String businessPremiseID, String electronicDeviceID, String invoiceNumber) {
        this.businessPremiseID = businessPremiseID;
        this.electronicDeviceID = electronicDeviceID;
        this.invoiceNumber = invoiceNumber;
    }

    public String getBusinessPremiseID() {
        return businessPremiseID;
    }

    public String getElectronicDeviceID() {
        return electronicDeviceID;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }
}
