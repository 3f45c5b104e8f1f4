/*
 * Manual runner that sends one purchase of 1.3 with an invoice-number reference to the staging
 * endpoint and discards the result. It prints the stack trace on an API error, and any other
 * exception propagates out of main uncaught.
 */
package si.quasara.mypos;

import java.math.BigDecimal;

import si.quasara.mypos.data.PurchaseParams;
import si.quasara.mypos.data.ReferenceNumberType;
import si.quasara.mypos.service.EndpointType;

public class Test {
    public static void main(String[] args) {
        try {
            String tid = "90009248";
            MyPOSService service = new MyPOSService(EndpointType.STAGING);
            PurchaseParams params = new PurchaseParams(tid, new BigDecimal("1.3"), "21-1-027", ReferenceNumberType.INVOICE_NUMBER);
            service.purchase(params);
            service = null;
        } catch (MyPOSServiceApiException e) {
            e.printStackTrace();
        }
    }
}
