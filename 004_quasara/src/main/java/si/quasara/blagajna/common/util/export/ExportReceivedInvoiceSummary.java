/*
 * Summarizes one received invoice for export. It passes the header data and the purchaser and
 * vendor summaries to the abstract invoice summary, and keeps the original invoice number and a
 * bookkeeping account itself. It also totals net amounts per konto key. It always reports itself
 * as a VAT invoice, and it takes its market region from the vendor's country.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.gui.DocumentNumber;

public class ExportReceivedInvoiceSummary extends ExportInvoiceAbstractSummary {

    private String originalInvoiceNumber;
    private String productTypeBookKeepingAccount;
    private Map<String, Money> byKontosMap = new HashMap<String, Money>();

    public ExportReceivedInvoiceSummary(Long id, Long orderId, DocumentNumber number, Date documentTimestamp, Date paymentDueDate, Date vatTimestamp,
                                        Currency currency, String reference, ExportPartySummary purchaserSummary, ExportPartySummary vendorSummary,
                                        String originalInvoiceNumber, String productTypeBookKeepingAccount) {
        super(id, orderId, number, documentTimestamp, paymentDueDate, vatTimestamp, currency, reference, purchaserSummary, vendorSummary);
        this.originalInvoiceNumber = originalInvoiceNumber;
        this.productTypeBookKeepingAccount = productTypeBookKeepingAccount;
    }

    /**
     * Keeps a running total per konto. The first call for a key stores netAmount as given, and
     * later calls store the sum, so adding 10 and then 5 under "4000" leaves 15.
     */
    public void addToKonto(String konto, Money netAmount) {
        if (byKontosMap.containsKey(konto)) {
            netAmount = byKontosMap.get(konto).add(netAmount);
        }
        byKontosMap.put(konto, netAmount);
    }

    public String getOriginalInvoiceNumber(){
        return originalInvoiceNumber;
    }

    public String getProductTypeBookKeepingAccount(){
        return productTypeBookKeepingAccount;
    }

    @Override
    public Boolean isVatInvoice() {
        return true;
    }

    @Override
    public MarketRegion getMarketRegion() {
        // A vendor with no country counts as DOMESTIC, because MarketRegion.fromCountry treats
        // null that way.
        return MarketRegion.fromCountry(getVendorCountry());
    }
}
