/*
 * Turns an EslogInvoice into the header parameters of its envelope, reading the invoice number,
 * timestamps, unpaid amount, and both parties' names, addresses and bank details. Nothing here
 * checks for null, so the bank account, bank, address, post and country must be set on both the
 * vendor and the purchaser.
 */
package si.quasara.blagajna.externalservices.bizbox;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import si.quasara.bizbox.estoritve.dto.HeaderParam;
import si.quasara.bizbox.estoritve.dto.HeaderParams;
import si.quasara.blagajna.eslog.EslogInvoice;

public class BizBoxEnvelopeHeaderParamsProvider {

  public static HeaderParams getParams(EslogInvoice eslogInvoice) {
    HeaderParams params = new HeaderParams();
    params.addParam(new HeaderParam("dd_doc_type", "0002"));
    params.addParam(new HeaderParam("dd_doc_type_ver", "01"));
    params.addParam(new HeaderParam("dd_doc_id", eslogInvoice.getInvoiceFullNumber()));
    // SimpleDateFormat uses the JVM default time zone, and XXX writes its offset, such as +01:00,
    // or Z for UTC.
    params.addParam(new HeaderParam("dd_timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(eslogInvoice.getDocumentTimestamp())));
    params.addParam(new HeaderParam("payment_method", "0"));
    params.addParam(new HeaderParam("pd_details1", eslogInvoice.getDocumentName()));
    params.addParam(new HeaderParam("pd_purpose", "IVPT"));
    // Without a payment reference the invoice number gets the SI00 prefix; otherwise SI is put
    // before the reference with everything but digits, plus and minus removed, so a reference
    // printing as "12 3456/78" becomes "SI12345678".
    params.addParam(new HeaderParam("reference", eslogInvoice.getPaymentReference() == null ? "SI00" + eslogInvoice.getInvoiceFullNumber() : "SI" + eslogInvoice.getPaymentReference().toString().replaceAll("[^\\d+-]", "")));
    params.addParam(new HeaderParam("pd_due_date", new SimpleDateFormat("yyyy-MM-dd").format(eslogInvoice.getPaymentDueDate())));
    // The pattern 0.00 with US symbols always gives a dot, two decimals and no grouping, so 1234.5
    // becomes 1234.50; DecimalFormat rounds HALF_EVEN by default.
    params.addParam(new HeaderParam("pd_ammount", new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(eslogInvoice.getUnpaidAmount().getAmount())));
    params.addParam(new HeaderParam("pd_currency", eslogInvoice.getUnpaidAmount().getCurrency().toLocalizedString()));
    // Vendor bank details fill both the sender and the issuer fields below; purchaser bank details
    // fill the receiver and recipient fields.
    params.addParam(new HeaderParam("ii_sender_agent", eslogInvoice.getVendor().getBankAccount().getBank().getSwift()));
    params.addParam(new HeaderParam("ii_account_id", eslogInvoice.getVendor().getBankAccount().getNormalizedNumber()));
    params.addParam(new HeaderParam("ri_receiver_agent", eslogInvoice.getPurchaser().getBankAccount().getBank().getSwift()));
    params.addParam(new HeaderParam("ri_account_id", eslogInvoice.getPurchaser().getBankAccount().getNormalizedNumber()));
    params.addParam(new HeaderParam("pd_issuer_agent", eslogInvoice.getVendor().getBankAccount().getBank().getSwift()));
    params.addParam(new HeaderParam("pd_issuer_account", eslogInvoice.getVendor().getBankAccount().getNormalizedNumber()));
    params.addParam(new HeaderParam("pd_issuer_name", eslogInvoice.getVendor().getName()));
    params.addParam(new HeaderParam("pd_issuer_address", eslogInvoice.getVendor().getGeographicAddress().getAddressLine()));
    params.addParam(new HeaderParam("pd_issuer_city", eslogInvoice.getVendor().getGeographicAddress().getPost().getFullPost()));
    params.addParam(new HeaderParam("pd_issuer_country", eslogInvoice.getPurchaser().getGeographicAddress().getCountry().getCode()));
    params.addParam(new HeaderParam("pd_recipient_agent", eslogInvoice.getPurchaser().getBankAccount().getBank().getSwift()));
    params.addParam(new HeaderParam("pd_recipient_account", eslogInvoice.getPurchaser().getBankAccount().getNormalizedNumber()));
    params.addParam(new HeaderParam("pd_recipient_name", eslogInvoice.getPurchaser().getName()));
    params.addParam(new HeaderParam("pd_recipient_address", eslogInvoice.getPurchaser().getGeographicAddress().getAddressLine()));
    params.addParam(new HeaderParam("pd_recipient_city", eslogInvoice.getPurchaser().getGeographicAddress().getPost().getFullPost()));
    params.addParam(new HeaderParam("pd_recipient_country", eslogInvoice.getPurchaser().getGeographicAddress().getCountry().getCode()));

    return params;
  }

}
