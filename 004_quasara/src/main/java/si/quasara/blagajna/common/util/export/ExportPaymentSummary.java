/*
 * Holds one payment amount for an invoice together with the id, code, name and type of its payment
 * method. addAmount lets the payment collections merge several payments that use the same method
 * into one entry. getKonto resolves a setting value for a payment method: it looks up the
 * PaymentMethod in a map keyed by id and then reads the string setting stored for that method and
 * export data type.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.BusinessException;

public class ExportPaymentSummary {

    private Long invoiceId;
    private BigDecimal paidAmount;
    private Long paymentMethodId;
    private String paymentMethodCode;
    private String paymentMethodName;
    private PaymentMethodType type;
    
    public ExportPaymentSummary(Long invoiceId, BigDecimal paidAmount, Long paymentMethodId,
            String paymentMethodCode, String paymentMethodName, PaymentMethodType type) {
        this.invoiceId = invoiceId;
        this.paidAmount = paidAmount;
        this.paymentMethodId = paymentMethodId;
        this.paymentMethodCode = paymentMethodCode;
        this.paymentMethodName = paymentMethodName;
        this.type = type;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }
    
    public BigDecimal getPaidAmount() {
        return paidAmount;
    }
    
    public Long getPaymentMethodId() {
        return paymentMethodId;
    }
    
    public String getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public PaymentMethodType getType() {
        return type;
    }
    
    /**
     * BigDecimal is immutable, so the sum is assigned back to the field. The instance it is called
     * on is changed in place.
     */
    public void addAmount(BigDecimal paidAmount) {
        this.paidAmount = this.paidAmount.add(paidAmount);
    }
    
    /**
     * Reads the method id from the paymentSummary argument, not from this instance. It throws
     * BusinessException when that id is not a key of the map. It returns null when the key maps to
     * null, and otherwise returns the setting value for that method and dataType.
     */
    public String getKonto(ExportSettings exportSettings, 
    		ExportDataType dataType,
    		Map<Long, PaymentMethod> idToPaymentMethodMap,
    		ExportPaymentSummary paymentSummary) {
	    
	    if (!idToPaymentMethodMap.containsKey(paymentSummary.getPaymentMethodId()))
	        throw new BusinessException(I18n.i18n("ExportPaymentSummary.PaymentMethodNotFoundInPaymentMethodsMap", 
    	                "Payment method not found in payment methods map. Please check you export settings / mappings."));
    
		PaymentMethod paymentmethod = idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId());
		
	    return paymentmethod == null ? null : 
	    	exportSettings.getStringSettingValue(paymentmethod, dataType);
    }

}
