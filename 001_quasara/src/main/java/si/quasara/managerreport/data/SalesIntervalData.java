package si.quasara.managerreport.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The sales of one sales interval: amounts of invoices and dispatch documents by user, payments by
 * method, and sales by product.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SalesIntervalData {

    private final DateTimeInterval dateTimeInterval;
    private final Map<String, Money> invoiceAmountsByUser = new HashMap<>();
    private final Map<String, Money> dispatchDocumentAmountsByUser = new HashMap<>();
    private final Map<String, Money> paymentAmountsByMethod = new HashMap<>();
    private final List<SaleForProduct> salesForProducts = new ArrayList<>();

    public SalesIntervalData(DateTimeInterval dateTimeInterval) {
        this.dateTimeInterval = dateTimeInterval;
    }

    public DateTimeInterval getDateTimeInterval() {
        return dateTimeInterval;
    }

    public Map<String, Money> getInvoiceAmountsByUser() {
        return invoiceAmountsByUser;
    }

    /**
     * Sets the user's total, replacing the one before.
     */
    public void addInvoiceAmount(String user, Money amount) {
        invoiceAmountsByUser.put(user, amount);
    }

    public Map<String, Money> getDispatchDocumentAmountsByUser() {
        return dispatchDocumentAmountsByUser;
    }

    /**
     * Sets the user's total, replacing the one before.
     */
    public void addDispatchDocumentAmount(String user, Money amount) {
        dispatchDocumentAmountsByUser.put(user, amount);
    }

    /**
     * Adds the amount to the payment method's total.
     */
    public void addPaymentByMethodAmount(String paymentMethod, Money amount) {
        paymentAmountsByMethod.merge(paymentMethod, amount, Money::add);
    }

    public void addSaleForProduct(SaleForProduct saleForProduct) {
        salesForProducts.add(saleForProduct);
    }
}
