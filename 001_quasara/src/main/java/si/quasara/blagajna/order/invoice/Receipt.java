/*
 * Prints one receipt for an order as a fixed sequence of sections. Subclasses produce the actual
 * output for each section through the abstract print hooks. initAndPrint first fills the shared
 * fields from the order and the printable document, which is an invoice, a dispatch document or
 * neither, and then printReceipt calls the sections in order and ends with finishReceipt. The
 * section methods read the fields that initFields sets: language bundle, document, customer, unit
 * settings, print lines and price flags. initFields must therefore run before any print step.
 * Several sections open a short Hibernate session to query extra data and close it in a finally
 * block.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.cashregister.wolt.WoltRelatedOrderHelper;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.ProductTypeGroupSales;
import si.quasara.blagajna.order.printabledocument.PrintableDispatchDocument;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.order.printabledocument.PrintableInvoice;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.aut.AutFiscalisationHelper;
import si.quasara.fiscalisation.cro.CroTaxReference;
import si.quasara.fiscalisation.slo.QrCode;
import si.quasara.fiscalisation.slo.TaxReferenceLinesFormatter;

/**
 * Abstract class that collects all receipt information and hands it to the concrete printing methods.
 */
public abstract class Receipt {

    /**
     * Language bundle chosen from the order's language in initFields; most labels are translated
     * through it.
     */
    protected I18nBundle i18n;
    /**
     * The invoice or dispatch document being printed, or null when only the order itself is
     * printed. Many sections branch on this null check.
     */
    protected Document document;
    /**
     * Set only when the printable document is a PrintableInvoice, and then it is the same object
     * as document.
     */
    protected Invoice invoice; // reference to Document
    /**
     * Set only for a PrintableDispatchDocument; isDispatchDocument tests it for null.
     */
    protected DispatchDocument dispatchDocument;
    /**
     * The purchaser, replaced by the delivery receiver on dispatch documents that have one. May be
     * null, and then the customer blocks are skipped.
     */
    protected PartySummary customer;
    /**
     * True only when prices are printed, a customer exists, the vendor is VAT liable and there is
     * either no invoice or a VAT invoice. It enables the net unit price and tax text on each line.
     */
    protected boolean showNetPriceColumnOnReceipt;
    protected Order order;
    /**
     * Lines to print, taken from the invoice when there is one and otherwise built from the order.
     */
    protected List<DocumentPrintLine> documentPrintLines;
    /**
     * Settings of the vendor's organization unit, or the global instance when the vendor has none.
     */
    protected OrganizationUnitSettings organizationUnitSettings;
    /**
     * Gates the header, the footer, the software text and the copy marker in the title.
     */
    protected boolean printHeaderAndFooter;
    /**
     * Together with printHeaderAndFooter, lets getDocumentNumber add a copy marker to a document
     * that already has a print count above zero.
     */
    protected boolean decoratePosCopies;
    /**
     * Selects the short layout: padding lines, an informative-invoice title, then only the lines,
     * discounts and totals.
     */
    private boolean orderLinesOnly;

    /**
     * Time printed at the bottom. It is the invoice timestamp, the dispatch document's timestamp,
     * or the order's received date when there is no document.
     */
    private Date documentTimestamp;
    /**
     * When true, printDocumentNumber records a print on the document before it reads the print
     * count.
     */
    private boolean increasePrintCounter;
    /**
     * When false, unit prices, line totals, discounts, order totals and the tax breakdown are left
     * out.
     */
    protected boolean printPricesDetails;
    private boolean cashPaymentDoubleSized;

    /**
     * Shorthand for a full receipt that decorates copies and raises the print counter.
     */
    protected void initAndPrint(Order order, PrintableDocument document, boolean printHeaderAndFooter) {
        initAndPrint(order, document, printHeaderAndFooter, true, false, true);
    }

    /**
     * Fills the fields and then prints. Each call resets every field from the new order and
     * document, so one instance can print several receipts one after another.
     */
    protected void initAndPrint(Order order,
                                PrintableDocument document,
                                boolean printHeaderAndFooter,
                                boolean decoratePosCopies,
                                boolean orderLinesOnly,
                                boolean increasePrintCounter) {
        
        initFields(order, document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly, increasePrintCounter);
        printReceipt();
    }

    private void initFields(Order order, PrintableDocument document, boolean printHeaderAndFooter, boolean decoratePosCopies, boolean orderLinesOnly,boolean increasePrintCounter) {
        this.i18n = I18n.getI18nBundle(order.getLanguage());
        this.order = order;
        this.printHeaderAndFooter = printHeaderAndFooter;
        this.orderLinesOnly = orderLinesOnly;
        this.decoratePosCopies = decoratePosCopies;
        this.increasePrintCounter = increasePrintCounter;
        // Clears the document references left by an earlier call, so that printing a plain order
        // does not pick up the previous invoice.
        this.document = null;
        this.invoice = null;
        this.dispatchDocument = null;
        // An invoice and a dispatch document are handled as exclusive cases. document ends up
        // pointing at whichever one was given.
        if (document instanceof PrintableInvoice) {
            this.invoice = ((PrintableInvoice) document).getInvoice();
            this.document = this.invoice;
            documentTimestamp = invoice.getDocumentTimestamp();
        } else if (document instanceof PrintableDispatchDocument) {
            PrintableDispatchDocument printableDispatchDocument = (PrintableDispatchDocument) document;
            dispatchDocument = printableDispatchDocument.getDispatchDocument();
            this.document = dispatchDocument;
            documentTimestamp = printableDispatchDocument.getDocumentTimestamp();
        } else {
            documentTimestamp = order.getDateReceived();
        }
        // Settings are looked up by the vendor's party. When none exist, the global instance is
        // used, so later code can read organizationUnitSettings without a null check.
        this.organizationUnitSettings = OrganizationUnitSettings.get(order.getVendor().getParty());
        if (organizationUnitSettings == null) {
            organizationUnitSettings = OrganizationUnitSettings.getInstance();
        }
        this.customer = order.getPurchaser();
        // Dispatch documents address the delivery receiver instead of the purchaser when a
        // receiver is set.
        if (isDispatchDocument() && order.getDeliveryReceiver() != null) {
            customer = order.getDeliveryReceiver();
        }
        // Must come after the customer choice above, because the net price column depends on
        // customer. isPrintWithoutPrice reads the order field set earlier in this method.
        this.showNetPriceColumnOnReceipt = !isPrintWithoutPrice() && customer != null
                && (invoice == null || invoice.isVatInvoice()) && order.isVendorVatLiable();
        // extractDocumentPrintLines reads invoice, so it has to run after the document branch
        // above.
        this.documentPrintLines = extractDocumentPrintLines();
        // Whenever isPrintWithoutPrice holds, price details are off, whatever the first group of
        // conditions gives.
        printPricesDetails = (!(document instanceof DispatchDocument) || !Party.defaultParty().isKlub300() || !(order.getDeliveryReceiverParty() instanceof Person)) &
                !isPrintWithoutPrice();
        this.cashPaymentDoubleSized = hasMultiplePayments(order.getPayments());
    }

    /**
     * True only for two or more payments; an empty set gives false.
     */
    private boolean hasMultiplePayments(Set<Payment> payments) {
       return payments.size() > 1;
    }

    /**
     * An invoice supplies its own stored lines. Otherwise the order builds them, merging lines
     * when the global receipt-line-merging setting is on.
     */
    private List<DocumentPrintLine> extractDocumentPrintLines() {
        if (invoice != null) {
            return invoice.getDocumentPrintLines();
        } else {
            return order.getDocumentPrintLines(OrganizationUnitSettings.getInstance().isReceiptLineMergingEnabled());
        }
    }

    /**
     * The order of calls here fixes the order of sections on paper; subclasses only receive the
     * hook calls in this sequence.
     */
    private void printReceipt() {
        if (!orderLinesOnly) {
            printHeader();
            printCustomer();
            printDocumentNumber();
        } else {
            // Four blank lines pad the top of the short layout before the informative-invoice
            // title.
            printEmptyLine();
            printEmptyLine();
            printEmptyLine();
            printEmptyLine();
            printHeader(i18n.i18n("Receipt.InformativeInvoice", "Informative invoice"));
        }
        printLinesHeader();
        printLines();
        // Discounts and totals sit between the lines and the payments, and both are skipped when
        // prices are hidden.
        if (printPricesDetails) {
            printDiscounts();
            printOrderTotalInBothCurrencies();
        }
        if (!orderLinesOnly) {
            printPayments();
            printCardData();
            printDispatchDocumentSalesByProductTypeGroups();
            printCustomerPurchaseOrderReference();
            // The tax breakdown follows the same price flag as the totals.
            if (printPricesDetails) {
                printTaxes();
            }
            printAdvancePaymentDocuments();
            // A price-free receipt gets one extra blank line before the timestamp, in place of the
            // tax block.
            if (isPrintWithoutPrice()) {
                printEmptyLine();
            }
            printTimestampAndSalesAgent();
            printServicePoints();
            printOrderDescription();
            printDeliveryLocation();
            printDispatchDocumentCurrentMonthSum();
            printDeliveryData();
            printCustomerAtBottom();
            printBankAccount();
            printAvailablePaymentMethods();
            printVoidComment();
            printFooter();
            // Fiscal tax reference lines and the QR code come after the footer; only the software
            // text follows them.
            printTaxReferenceIfNecessary();
            printAdvantikCommercialText();
        } else {
            // Trailing blank lines end the short layout.
            printEmptyLine();
            printEmptyLine();
            printEmptyLine();
            printEmptyLine();
        }
        // Runs last in both layouts; the default does nothing.
        finishReceipt();
    }

    /**
     * Runs only for dispatch documents when the default party has the flag checked here. It sums
     * this customer's sales per product type group from DateUtils.truncToMonth of now up to now.
     */
    private void printDispatchDocumentSalesByProductTypeGroups() {
        if (!isDispatchDocument() ||  !Party.defaultParty().isVivo()) {
            return;
        }
        printEmptyLine();
        // The session opened here is closed in finally even when the query throws.
        Session session = HibernateUtils.createSession();
        try {
            Date currentDate = new Date();
            DateTimeInterval dateTimeInterval = new DateTimeInterval(DateUtils.truncToMonth(currentDate), currentDate);
            List<ProductTypeGroupSales> productTypeGroupSalesList = SalesOrderDAO.getInstance(session).getDispatchDocumentSalesByProductTypeGroups(customer.getParty(), dateTimeInterval);
            DateFormatKey dateTimeFormatKey = DateFormatKey.SHORT_DATETIME;
            String fromDate = i18n.i18n(dateTimeInterval.getFromDate(), dateTimeFormatKey);
            String toDate = i18n.i18n(dateTimeInterval.getToDate(), dateTimeFormatKey);
            // The header goes through the description hook, so it shares that hook's layout.
            printOrderDescription(I18n.i18n("Receipt.ProductTypeGroups.Header", "Sales by groups\\nfrom {0} to {1}:", new Object[]{fromDate, toDate}));
            for (ProductTypeGroupSales productTypeGroupSales : productTypeGroupSalesList) {
                // Groups without a name are printed under the translated "No group" label.
                String groupName = StringUtils.isEmptyOrNull(productTypeGroupSales.getGroupName())
                        ? I18n.i18n("Receipt.ProductTypeGroups.NoGroup", "No group")
                        : productTypeGroupSales.getGroupName();
                Money total = new Money(productTypeGroupSales.getTotal(), productTypeGroupSales.getCurrency());
                // Written as the currency's localized string, a space and the formatted amount,
                // the same pattern the totals use.
                String totalWithCurrency = productTypeGroupSales.getCurrency().toLocalizedString() + " " +
                        i18n.i18n(total, true);
                // Reuses the card-line hook to print label and value pairs.
                printCardLine(groupName, totalWithCurrency);
            }
        }
        finally {
            session.close();
        }
        printEmptyLine();
    }

    /**
     * Runs only for dispatch documents when the default party has the flag checked here. It prints
     * the allowance amount the customer has used from the start of the month returned by
     * truncToMonth up to now.
     */
    private void printDispatchDocumentCurrentMonthSum() {
        if (!isDispatchDocument() ||  !Party.defaultParty().isRestreto()) {
            return;
        }
        printEmptyLine();
        Session session = HibernateUtils.createSession();
        try {
            Date currentDate = new Date();
            BigDecimal sum = PartyDAO.getInstance(session).getUsedUpAllowanceAmount(
                    customer.getParty(), new DateTimeInterval(DateUtils.truncToMonth(currentDate), currentDate));
            // The label and the formatted amount are joined with a space and printed through the
            // description hook.
            printOrderDescription(I18n.i18n("Receipt.IssuedDispatchDocumentTotalLabel", "Issued dispatch documents total: ") + " " + i18n.i18n(new Money(sum)));
        }
        finally {
            session.close();
        }
        printEmptyLine();
    }

    /**
     * Runs only for non-invoice sale orders when the default party has the flag checked here. It
     * prints the name of each payment method that findNotDeleted returns, in the order returned.
     */
    private void printAvailablePaymentMethods() {
        if (isInvoice() || order.getSalesOrderType() != SalesOrderType.SALE ||  !Party.defaultParty().isRaspopovic()) {
            return;
        }
        printEmptyLine();
        Session session = HibernateUtils.createSession();
        try {
            for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findNotDeleted()) {
                printAvailablePaymentMethod(paymentMethod.getName());
            }
        }
        finally {
            session.close();
        }
        printEmptyLine();
    }

    protected abstract void printAvailablePaymentMethod(String paymentMethodName);

    /**
     * Hook called after every other section; empty here, so subclasses may override it to finish
     * output.
     */
    protected void finishReceipt() {
    }

    /**
     * With the Croatian module the JIR and protected code print first, for any invoice. The rest
     * runs only for fiscal invoices when fiscalisation is needed. In AUT mode neither label line
     * is added. Sales-book invoices get only the reference label, with no QR code and no signature
     * note.
     */
    private void printTaxReferenceIfNecessary() {
        // Read up front because it decides both which label lines are added and whether the
        // failed-signature note can apply.
        boolean isFiscalisationAut = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT);
        if (invoice != null && GlobalSettings.getInstance().isFiscalisationNeeded()) {
            String taxReference = invoice.getTaxReference();
            // CroTaxReference splits the stored tax reference string into the two values printed
            // here.
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
                CroTaxReference croTaxReference = new CroTaxReference(taxReference);
                printTaxReferenceLines(Arrays.asList("JIR: " + croTaxReference.getJir(),
                        "Zaš. kod: " + croTaxReference.getZascitniKod()));
                printEmptyLine();
            }
            if (invoice.isFiscalInvoice()) {
                // Lines are collected by type and printed in a fixed order by toSortedList, so the
                // order of the put calls does not matter.
                Map<TaxReferenceLineType, String> taxRefernceLines = new HashMap<>();
                boolean printTaxQrCode = false;
                boolean signatureFailedCard = false;
                FiscalisationManager fiscalisationManager = FiscalisationManagerFactory.getInstance();
                if (!isFiscalisationAut) {
                    taxRefernceLines.put(TaxReferenceLineType.REFERENCE, TaxReferenceLinesFormatter.getEorLabel(taxReference));
                }
                if (!invoice.isSalesBookInvoice()) {
                    if (!isFiscalisationAut) {
                        taxRefernceLines.put(TaxReferenceLineType.PROTECTED, TaxReferenceLinesFormatter.getZoiLabel(invoice.getProtectedTaxReference()));
                    }
                    printTaxQrCode = true;
                    // Whether the card signature failed is read from the tax reference string
                    // itself, and only in AUT mode.
                    if (isFiscalisationAut &&
                        AutFiscalisationHelper.isFailedCardSignature(taxReference)) {
                        signatureFailedCard = true;
                    }
                }
                // For a regular fiscal invoice outside AUT mode, the protected-code label prints
                // first and the reference label second. In AUT mode the map stays empty and an
                // empty list is passed.
                printTaxReferenceLines(toSortedList(taxRefernceLines));
                if (printTaxQrCode) {
                    printTaxReferenceQrCode(fiscalisationManager.getQrCode(invoice));
                }
                if (signatureFailedCard) {
                    printSignatureCardFailedNote();
                }
            }
        }
    }

    /**
     * Fixed output order is protected reference, then reference. Null or empty entries are
     * dropped, so an empty map gives an empty list.
     */
    private List<String> toSortedList(Map<TaxReferenceLineType, String> lines) {
        List<String> result = new ArrayList<>();
        String protectedReference = lines.get(TaxReferenceLineType.PROTECTED);
        if (!StringUtils.isEmptyOrNull(protectedReference)) {
            result.add(protectedReference);
        }
        String reference = lines.get(TaxReferenceLineType.REFERENCE);
        if (!StringUtils.isEmptyOrNull(reference)) {
            result.add(reference);
        }
        return result;
    }

    protected abstract void printSignatureCardFailedNote();

    protected abstract void printTaxReferenceQrCode(QrCode qrCode);

    protected abstract void printTaxReferenceLines(List<String> taxReferenceLines);

    private void printDiscounts() {
        printTotalOrderLinesDiscount();
        printOrderDiscount();
    }

    /**
     * Summary rows per dispatch document are used only for group invoices, and only when the
     * subclass opts in through isSpecialGroupInvoiceHandlingImplemented; otherwise ordinary lines
     * are printed.
     */
    private void printLines() {
        if (isGroupInvoice() && isSpecialGroupInvoiceHandlingImplemented()) {
            printGroupInvoiceLines();
        } else {
            printOrderLines();
        }
    }

    /**
     * Prints one row per dispatch document of the invoice. lastLine is computed from the iterator
     * before the hook call and is true only for the final one. An empty set prints nothing.
     */
    protected void printGroupInvoiceLines() {
        Iterator<DispatchDocument> it = invoice.getDispatchDocuments().iterator();
        while (it.hasNext()) {
            DispatchDocument dispatchDocument = it.next();
            boolean lastLine = !it.hasNext();
            printGroupInvoiceLine(dispatchDocument.getNumber(), dispatchDocument.getOrder().getDescription(), dispatchDocument.getGrossTotal(), lastLine);
        }
    }

    protected abstract void printGroupInvoiceLine(DocumentNumber documentNumber, String orderDescription, Money grossTotal, boolean lastLine);

    /**
     * Uses the same condition as printLines, so the header always matches the kind of rows that
     * follow.
     */
    private void printLinesHeader() {
        if (isGroupInvoice() && isSpecialGroupInvoiceHandlingImplemented()) {
            printGroupInvoiceLinesHeader();
        } else {
            printOrderLinesHeader();
        }
    }

    /**
     * Subclasses return true here to receive group invoice summary rows instead of order lines.
     */
    protected boolean isSpecialGroupInvoiceHandlingImplemented() {
        return false;
    }

    private boolean isGroupInvoice() {
        return invoice != null && invoice.isGroupInvoice();
    }

    protected abstract void printGroupInvoiceLinesHeader();

    private void printOrderTotalInBothCurrencies() {
        // The main total is the gross total after both order-line and order discounts, under the
        // "Payment:" label.
        printOrderTotal(i18n.i18n("DraftReceipt.Payment", "Payment:"), getOrderTotalAsString());
        printOrderTotalInOtherCurrency();
    }

    /**
     * Formatted as the currency's localized string, a space, then the amount formatted by the
     * bundle.
     */
    protected String getOrderTotalAsString() {
        Money grossTotal = order.getGrossTotalWithBothDiscounts();
        return grossTotal.getCurrency().toLocalizedString() + " " + i18n.i18n(grossTotal, true);
    }

    /**
     * Nothing is printed when the setting is off or when neither the order nor its group order has
     * service points.
     */
    private void printServicePoints() {
        if (organizationUnitSettings.isShowServicePointOnPosReceipt()) {
            String servicePointsString = getServicePointString();
            if (!servicePointsString.isEmpty()) {
               printServicePoints(servicePointsString);
            }
        }
    }

    /**
     * Names of the order's own service points come first, then those of its group order, each set
     * joined by StringUtils.build with newlines. The result is an empty string when both sets are
     * empty. It is also used as the open-order title.
     */
    private String getServicePointString() {
        StringBuilder sb = new StringBuilder();
        if (!order.getServicePoints().isEmpty()) {
            sb.append(StringUtils.build(order.getServicePoints(), "\n", "\n", "name"));
        }
        Order groupOrder = order.getGroupOrder();
        if (groupOrder != null) {
            if (!groupOrder.getServicePoints().isEmpty()) {
                sb.append(StringUtils.build(groupOrder.getServicePoints(), "\n", "\n", "name"));
            }
        }
        return sb.toString();
    }

    private void printTimestampAndSalesAgent() {
        DateFormatKey timestampFormat = DateFormatKey.SHORT_DATETIME;
        String document_timestamp = i18n.i18n(documentTimestamp, timestampFormat);
        // The sales agent is shown when the default party is in Slovenia or when the unit setting
        // asks for it; otherwise null is passed to the hook.
        String salesAgentName = Party.isDefaultPartyInSlovenia() || organizationUnitSettings.isSalesAgentShownOnReceipt() ? getSalesAgentPublicName() : null;
        printTimestampAndSalesAgent(document_timestamp, salesAgentName);
    }

    /**
     * Prefers a non-empty name stored on the invoice. It falls back to the order's name for
     * non-invoice prints and when the invoice name is null or empty.
     */
    private String getSalesAgentPublicName() {
       return isInvoice() && invoice.getSalesAgentPublicName() != null && !invoice.getSalesAgentPublicName().isEmpty()
               ? invoice.getSalesAgentPublicName() : order.getSalesAgentPublicName();
    }

    private boolean isInvoice() {
        return invoice != null;
    }

    private boolean isDispatchDocument() {
        return dispatchDocument != null;
    }

    /**
     * A null order gives false.
     */
    protected boolean isInternalConsumptionDocument() {
        return order != null &&  order.getDocumentType().equals(DocumentType.INTERNAL_CONSUMPTION);
    }

    /**
     * Prices are hidden only for internal consumption documents, and only when the global setting
     * for that is on.
     */
    protected boolean isPrintWithoutPrice() {
        return isInternalConsumptionDocument() && OrganizationUnitSettings.getInstance().isPrintInternalConsumptionDocumentWithoutPrice();
    }

    private void printDocumentNumber() {
        String documentNumber = getDocumentNumber();
        printDocumentNumber(documentNumber);
        // A cancelled order or document gets a second line with the void marker under the number.
        if (isVoid()) {
            printDocumentNumber(i18n.i18n("Receipt.Void", "**** VOID ****"));
        }
        if (document != null) {
            // The count is read after documentPrinted, and the copy shown is the count minus one.
            // A count of 1 prints no copy line, and a count of 3 prints copy 2.
            if (increasePrintCounter) {
                document.documentPrinted();
            }
            if (Party.isDefaultPartyInSlovenia() && document.getPrintCount() > 1) {
                printPrintCount(i18n.i18n("Receipt.CopyCount", "*** Copy {0} ***", new Object[]{document.getPrintCount() - 1}));
            }
        }
    }

    /**
     * Uses the order's cancel flag when there is no document, and the document's flag otherwise.
     */
    private boolean isVoid() {
        if (document == null) {
            return order.isCancelled();
        } else {
            return document.isCancelled();
        }
    }

    protected String getDocumentNumber() {
        String documentTitle;
        // Without a document, the title comes from the sales order type. Every branch returns
        // directly, so these titles never get the cancelled or copy suffix.
        if (document == null) {
            SalesOrderType salesOrderType = order.getSalesOrderType();
            if (salesOrderType == SalesOrderType.SALE) {
                // Under the branding tested here, an open sale order is titled with its service
                // point names instead of a number.
                if (Branding.isMicroPos() && document == null) {
                    return i18n.i18n("Receipt.OrderHeader", "Open order: {0}", new Object[]{getServicePointString()});
                }
                // For the default party flag checked here, sale orders get a fixed title with no
                // number.
                if (Party.defaultParty().isRaspopovic()) {
                    return i18n.i18n("Receipt.FerlincOrderHeader", "Izpis za ugotavljanje istovetnosti na\u010dina pla\u010dila");
                }
                return DocumentType.SALES_ORDER.toLocalizedString() + ": " + order.getNumber();
            }
            // For that same flag, representation and internal consumption orders print only the
            // localized type, without a number.
            if (Party.defaultParty().isRaspopovic() &&
                    (salesOrderType == SalesOrderType.REPRESENTATION || salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION)) {
                return salesOrderType.toLocalizedString();
            }
            // For the flag checked here, internal consumption orders get their own label followed
            // by the order number.
            if (Party.defaultParty().isRednaDejavnostDZ() && salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION) {
                return i18n.i18n("Receipt.TiskarnaDZInternalConsumptionHeader", "Poraba") + ": " + order.getNumber();
            }
            return salesOrderType.toLocalizedString() + ": " + order.getNumber();
        } else if (isDispatchDocument()) {
            // Dispatch documents use their own title followed by their number.
            documentTitle = document.getDocumentTitle() + ": " + document.getNumber();
        } else {
            // An invoice whose gross total after both discounts is negative, for example minus
            // 12.50 with signum -1, takes the DraftReceipt.Dobropis title instead of the invoice
            // title.
            if (order.getGrossTotalWithBothDiscounts().getAmount().signum() == -1) {
                documentTitle = i18n.i18n("DraftReceipt.Dobropis", "DOBROPIS");
            } else {
                documentTitle = invoice.getDocumentTitle();
            }
            documentTitle = documentTitle + ": " + document.getNumber();
        }
        // A cancelled document gets the cancelled suffix and skips the copy marker.
        if (document.isCancelled()) {
            return documentTitle + " " + i18n.i18n("DraftReceipt.InvoiceEventCancelled", "[Cancelled]");
        }
        // printDocumentNumber calls this before documentPrinted, so the first print with a count
        // of zero gets no marker. For parties in Slovenia an empty string is appended instead of
        // the marker, because their copies are numbered separately in printDocumentNumber.
        if (printHeaderAndFooter && decoratePosCopies && document.getPrintCount() > 0) {
            documentTitle = documentTitle + " " + (Party.isDefaultPartyInSlovenia() ? "" : i18n.i18n("Receipt.Copy", "[COPY]"));
        }
        return documentTitle;
    }

    /**
     * With a document, the order description and the document description are joined by a newline
     * through StringUtils.build.
     */
    protected String getDocumentDescription() {
        if (document == null) {
            return order.getDescription();
        } else {
            return StringUtils.build("\n", new Object[]{order.getDescription(), document.getDescription()});
        }
    }

    /**
     * Payment data is printed only for invoices that are unpaid or paid with delayed payment.
     */
    private void printBankAccount() {
        if (isInvoice()
                && (!invoice.isPaid() || invoice.isPaidWithDelayedPayment())) {
            Set<BankAccount> bankAccounts = organizationUnitSettings.getOrganizationUnit().getBankAccounts(true);
            // The first account the set's iterator returns is used. With no account, nothing is
            // printed.
            BankAccount bankAccount = bankAccounts.isEmpty() ? null : bankAccounts.iterator().next();
            String reference = invoice != null ? invoice.getReference() : null;
            // The due date is the invoice timestamp plus the payment due days. An invoice issued
            // on day 5 of a month with 14 due days is due on day 19.
            Date paymentDue = invoice != null ? DateUtils.addDays(invoice.getDocumentTimestamp(), invoice.getPaymentDueDays()) : null;
            if (bankAccount != null) {
                String paymentData = i18n.i18n("Receipt.PaymentDataLabel", "Payment data:");
                String  bankAccountText = i18n.i18n("Receipt.BankAccountLabel", "Account number:") + " " + bankAccount.getNumber();
                // A missing reference passes null for that text, so the hook can leave the line
                // out.
                String referenceText = reference == null ? null
                        : i18n.i18n("Receipt.ReferenceLabel", "Reference:") + " " + reference;
                String paymentDueText = paymentDue == null ? null
                        : i18n.i18n("Receipt.PaymentDueLabel", "Payment due:") + " "
                        + i18n.i18n(paymentDue, DateFormatKey.SHORT_DATE);
                printBankAccountText(paymentData, bankAccountText, referenceText, paymentDueText);
            }
        }
    }

    protected abstract void printBankAccountText(String paymentData, String bankAccountText, String referenceText,  String paymentDueText);

    private void printAdvantikCommercialText() {
        // The software text needs both the header-and-footer flag and the unit setting.
        if (printHeaderAndFooter && organizationUnitSettings.isPrintAdvantikLogoText()) {
            String softwareText = getAdvantikLogoText();
            printAdvantikLogoText(softwareText);
        }
    }

    protected String getAdvantikLogoText() {
        // The translation key depends on branding; both keys share the same fallback text.
        String translationKey = Branding.isMicroPos() ? "DraftReceipt.SoftwareMicroPos" : "DraftReceipt.Software";
        return i18n.i18n(translationKey, "Examplesoft Till POS software");
    }

    protected void printHeader() {
        if (printHeaderAndFooter) {
            // Only a null header is skipped here, while the footer below also skips an empty
            // string.
            String receiptHeader = organizationUnitSettings.getReceiptHeader();
            if (receiptHeader != null) {
                printHeader(receiptHeader);
            }
        }
    }

    protected void printFooter() {
        if (printHeaderAndFooter) {
            String footer = organizationUnitSettings.getReceiptFooter();
            if (footer != null && !footer.isEmpty()) {
                printFooter(footer);
            }
        }
    }

    protected abstract void printAdvantikLogoText(String softwareText);

    protected void printDeliveryData() {
        // Signature fields are added for dispatch documents or for internal consumption documents,
        // each with its own setting. The vehicle field appears only on dispatch documents.
        if ( isDispatchDocument()
                && organizationUnitSettings.isShowDelivererAndReceiverOnDispatchDocument()
                || (isInternalConsumptionDocument()
                    && organizationUnitSettings.isShowDelivererAndReceiverOnInternalConsumptionDocument())) {
            addSignatureField(i18n.i18n("DraftReceipt.Dliver", "Delivered by: "));
            addSignatureField(i18n.i18n("DraftReceipt.Receiver", "Received by: "));
            if (isDispatchDocument()
                    && organizationUnitSettings.isShowVehicleLabelOnDispatchDocument()) {
                addSignatureField(i18n.i18n("DraftReceipt.Vehicle", "Vehicle: "));
            }
        }
    }

    /**
     * Looks up an order that this order replaces. If that order has invoices, the number of the
     * first invoice returned goes into the void comment. This runs for every full receipt and
     * closes its session in finally.
     */
    private void printVoidComment() {
        Session session = HibernateUtils.createSession();
        try {
            Order replacedOrder = OrderDAO.getInstance(session).findReplacedOrder(order);
            if (replacedOrder != null && !replacedOrder.getInvoices().isEmpty()) {
                Invoice replacedInvoice = replacedOrder.getInvoices().iterator().next();
                String voidComment = i18n.i18n("Receipt.VoidComment", "Stornira ra\u010dun \u0161t.: {0}", new Object[]{replacedInvoice.getNumber()});
                printVoidComment(voidComment);
            }
        }
        finally {
            session.close();
        }
    }

    protected abstract void printVoidComment(String voidComment);

    protected abstract void addSignatureField(String fieldName);

    protected abstract void printFooter(String footer);

    protected void printOrderDescription() {
        String orderDescription = getDocumentDescription();
        // A null or empty description prints nothing.
        if (orderDescription != null && !orderDescription.isEmpty()) {
            printOrderDescription(orderDescription);
        }
    }

    protected abstract void printOrderDescription(String orderDescription);

    protected void printDeliveryLocation() {
        // Runs only when the delivery platform integration is on and the unit asks for the
        // delivery location. Only orders that have an external order id are affected.
        if (OrganizationUnitSettings.getInstance().isWoltIntegrated() && organizationUnitSettings.isShowWoltDeliveryLocation()) {
            Session session = HibernateUtils.createSession();
            try {
                // Reloads the order as a SalesOrder in this new session by its id, to read its
                // external order id.
                SalesOrder salesOrder = (SalesOrder) session.load(SalesOrder.class, order.getId());
                if (!StringUtils.isEmptyOrNull(salesOrder.getWoltOrderId())) {
                    si.quasara.ordering.wolt.order.v2.dto.Order woltOrder = WoltRelatedOrderHelper.getInstance().getRelatedOrder(salesOrder);
                    // The consumer name, followed by a space and the phone number only when a
                    // phone number is present.
                    String deliveryAddressAndPlace = woltOrder.getConsumerName()
                        + (StringUtils.isEmptyOrNull(woltOrder.getConsumerPhoneNumber())
                               ? "" : " " + woltOrder.getConsumerPhoneNumber());
                    // When the delivery has no location, an empty string is passed as the address.
                    printDeliveryLocationInfo(deliveryAddressAndPlace,
                        woltOrder.getDelivery().getLocation() != null
                            ? woltOrder.getDelivery().getLocation().getFormattedAddress() : "");
                }
            }
            finally {
                session.close();
            }
        }
    }

    protected abstract void printDeliveryLocationInfo(String deliveryAddressAndPlace, String deliveryAddress);

    protected abstract void printServicePoints(String servicePointsString);

    protected abstract void printTimestampAndSalesAgent(String timestampString, String salesAgent);

    protected void printTaxes() {
        // VAT-liable vendors get the tax breakdown; all others get a single not-VAT-liable note.
        if (order.isVendorVatLiable()) {
            printTaxesAndLegend();
        }
        else {
            String notTaxable = i18n.i18n("DraftReceipt.NotVatLiable", "Not VAT liable");
            printNotVatLiableText(notTaxable);
        }
    }

    private void printTaxesAndLegend() {
        Collection<TaxLine> taxLines = order.getTaxLines();
        if (!taxLines.isEmpty()) {
            String vat = i18n.i18n("DraftReceipt.Vat", "VAT");
            String base = i18n.i18n("DraftReceipt.Base", "Base");
            String vatAmount = i18n.i18n("DraftReceipt.VatAmount", "VAT amount");
            // The column header row uses the same hook as the data rows, with a null note.
            // finishVatLines closes the table, and nothing at all prints when there are no tax
            // lines.
            printVatLine(vat, base, vatAmount, null);
            for (TaxLine taxLine : taxLines) {
                String baseAmount = i18n.i18n(taxLine.getNetTotal(), true);
                String vatAmountAmount =  i18n.i18n(taxLine.getTaxTotal(), true);
                printVatLine(taxLine.getTaxName(), baseAmount, vatAmountAmount, null);
            }
            finishVatLines();
        }
    }

    private void printAdvancePaymentDocuments() {
        Collection<AdvancePaymentDocument> advancePaymentDocuments = order.getAdvancePaymentDocuments();
        // Prints one block per advance payment document: number, issue date, amount paid rounded
        // to 4 places, and tax rounded the same way or "0" when the tax is absent. One blank line
        // follows the whole group.
        if (!advancePaymentDocuments.isEmpty()) {
            for (AdvancePaymentDocument advancePaymentDocument : advancePaymentDocuments) {
                String advancePaymentDocumentString = i18n.i18n("Receipt.AdvancedPaymentDocumentLine",
                        "Advanced payment document: {0} issued {1}\nAmount with VAT: {2}\nVAT {3}",
                        new Object[]{advancePaymentDocument.getNumber().getFullNumber(),
                        i18n.i18n(advancePaymentDocument.getEventTimestamp(), DateFormatKey.SHORT_DATE),
                        i18n.i18n(advancePaymentDocument.getMoneyPaid().round(4), true),
                        advancePaymentDocument.getTaxAmount() == null
                          ? "0" : I18n.i18n(advancePaymentDocument.getTaxAmount().round(4), true)});
                printAdvancePaymentDocumentLine(advancePaymentDocumentString);
            }
            printEmptyLine();
        }
    }

    protected abstract void printAdvancePaymentDocumentLine(String advancePaymentDocument);

    protected abstract void finishVatLines();

    protected abstract void printEmptyLine();

    protected abstract void printNotVatLiableText(String notVatLiable);

    protected abstract void printVatLine(String vatRateName, String netTotal, String taxTotal, String note);

    protected void printCustomerPurchaseOrderReference() {
        // A customer reference is printed only on VAT invoices whose order has a non-empty
        // reference.
        if (invoice != null && invoice.isVatInvoice() && order.getCustomerPurchaseOrderReference() != null && !order.getCustomerPurchaseOrderReference().isEmpty()) {
            String labelText = i18n.i18n("DraftReceipt.CustomerPurchaseOrderReferenceLabel", "Customer reference:");
            String referenceText = order.getCustomerPurchaseOrderReference();
            printCustomerPurchaseOrderReference(labelText, referenceText);
        }
    }

    protected abstract void printCustomerPurchaseOrderReference(String labelText, String referenceText);

    protected void printCardData() {
        // The card balance is read from the prepaid card of the first card event returned, as of
        // DateUtils.MAX_DATE.
        if (!order.getCardEvents().isEmpty()) {
            CardEvent cardEvent = order.getCardEvents().iterator().next();
            printEmptyLine();
            printCardLine("Stanje na kartici: ", i18n.i18n(cardEvent.getPrepaidCard().getBalance(DateUtils.MAX_DATE)));
            printEmptyLine();
        }
        // The points summary appears only when the active card plugin is a points card.
        if (!order.getCardEvents().isEmpty() && CardPluginFactory.getCardPlugin().isPointsCard()) {
            List<CardEvent> cardEvents = new ArrayList<>(order.getCardEvents());
            // Sorted by timestamp so that the first event gives the starting balance and the last
            // event gives the final one.
            Collections.sort(cardEvents, new Comparator<CardEvent>() {
                @Override
                public int compare(CardEvent o1, CardEvent o2) {
                    return o1.getTimestamp().compareTo(o2.getTimestamp());
                }
            });
            BigDecimal pointIncrease = BigDecimal.ZERO;
            BigDecimal pointDecrease = BigDecimal.ZERO;
            BigDecimal oldPointsBalance = null;
            for (CardEvent cardEvent : cardEvents) {
                BigDecimal pointChange = cardEvent.getPointChange();
                // The old balance is the balance at the first event's time minus that event's
                // change. A balance of 120 after a change of +20 gives 100.
                if (oldPointsBalance == null) {
                    oldPointsBalance = cardEvent.getPrepaidCard().getPointBalance(cardEvent.getTimestamp()).subtract(pointChange);
                }
                // Positive changes add to the increase. Zero and negative changes add to the
                // decrease, which stays zero or below and is negated for printing. Changes of +20
                // and -5 give an increase of 20 and a decrease of 5 on paper.
                if (pointChange.compareTo(BigDecimal.ZERO) == 1) {
                    pointIncrease = pointIncrease.add(pointChange);
                } else {
                    pointDecrease = pointDecrease.add(pointChange);
                }
            }
            printEmptyLine();
            printCardLine("Staro stanje to\u010dk: ", i18n.i18n(oldPointsBalance));
            // Totals that are zero are not printed.
            if (pointIncrease.compareTo(BigDecimal.ZERO) != 0) {
                printCardLine("Prejete to\u010dke: ", i18n.i18n(pointIncrease));
            }
            if (pointDecrease.compareTo(BigDecimal.ZERO) != 0) {
                printCardLine("Kori\u0161\u010dene to\u010dke: ", i18n.i18n(pointDecrease.negate()));
            }
            CardEvent lastCardEvent = cardEvents.get(cardEvents.size() - 1);
            // The new balance is read at the last event's timestamp from that event's card.
            printCardLine("Novo stanje to\u010dk: ", i18n.i18n(lastCardEvent.getPrepaidCard().getPointBalance(lastCardEvent.getTimestamp())));
            printEmptyLine();
        }
    }

    protected abstract void printCardLine(String label, String balance);

    protected void printPayments() {
        // Payments are printed only for invoices, and only when the unit setting allows it.
        if (organizationUnitSettings.isPrintPaymentMethodOnPos() && isInvoice()) {
            Set<Payment> payments = order.getPayments();
            // With no payments and a non-zero gross total, a single delayed-payment line shows the
            // order's amount due. A zero total prints only the trailing blank line.
            if (payments.isEmpty()) {
                Money total = invoice.getGrossTotal();
                if (!total.isZero()) {
                    String paymentMethodString = i18n.i18n("DraftReceipt.DelayedPayment", "Delayed payment") + ":";
                    String moneyPaid = order.getAmountDue().getCurrency().toLocalizedString() + " " +
                            i18n.i18n(order.getAmountDue(), true);
                    printPaymentLine(paymentMethodString, moneyPaid, false);
                }
            } else {
                boolean multiplePayments = hasMultiplePayments(payments);
                for (Payment payment : payments) {
                    // Payments whose method code is a plugin transition code are hidden unless the
                    // unit is integrated with the card payment provider.
                    if (PaymentPluginMethodCodeHelper.getInstance().isPluginTransitionCode(payment.getPaymentMethod().getCode()) &&
                            !OrganizationUnitSettings.getInstance().isIntegratedWithBankart()) {
                        continue;
                    }
                    Money moneyPaid = payment.getMoneyReceivedOrPaid();
                    if (moneyPaid != null) {
                        String paymentMethodString = payment.getPaymentMethod().getName() + ":";
                        String moneyPaidString = moneyPaid.getCurrency().toLocalizedString() + " " + i18n.i18n(moneyPaid, true);
                        // Double size is used only when there is more than one payment and the
                        // method is cash or credit card, so a single payment is never double
                        // sized.
                        boolean doubleSizePrinting = multiplePayments && isDoubleSizePrintingPaymentMethod(payment);
                        printPaymentLine(paymentMethodString, moneyPaidString, doubleSizePrinting);
                    }
                    Money moneyReturned = payment.getMoneyReturned();
                    // A change line follows each payment that has money returned.
                    if (moneyReturned != null) {
                        String moneyReturnedDescription = i18n.i18n("DraftReceipt.Return", "Return:");
                        String moneyReturnedAmount = moneyReturned.getCurrency().toLocalizedString() + " " + i18n.i18n(moneyReturned, true);
                        printChangeReturnLine(moneyReturnedDescription, moneyReturnedAmount);
                    }
                }
            }
            printEmptyLine();
        }
    }

    private boolean isDoubleSizePrintingPaymentMethod(Payment payment) {
        PaymentMethodType paymentMethodType = payment.getPaymentMethod().getType();
        return paymentMethodType == PaymentMethodType.CASH || paymentMethodType == PaymentMethodType.CREDIT_CARD;
    }

    protected abstract void printChangeReturnLine(String moneyReturnedDescription, String moneyReturnedAmount);

    protected abstract void printPaymentLine(String paymentMethod, String moneyPaid, boolean doubleSized);

    protected abstract void printOrderTotal(String payment, String total);

    protected void printOrderTotalInOtherCurrency() {
        Money orderTotal = order.getGrossTotalWithBothDiscounts();
        Currency defaultCurrency = organizationUnitSettings.getCurrency();
        // When PriceUtils reports no other currency for the unit's currency, this section prints
        // nothing.
        Currency otherCurrency = PriceUtils.getOtherCurrency(defaultCurrency);
        if (otherCurrency != null) {
            Money orderTotalInOtherCurrency = CurrencyConverter.exchange(orderTotal, otherCurrency);
            // The rate text is built by converting one unit of the default currency, in the form
            // "1 default = x other". It is followed by the total converted the same way.
            printTotalInOtherCurrency(
                    i18n.i18n(new Money(BigDecimal.ONE, defaultCurrency)) + " = "
                            + i18n.i18n(CurrencyConverter.exchange(new Money(BigDecimal.ONE, defaultCurrency), otherCurrency)),
                    orderTotalInOtherCurrency.getCurrency().toLocalizedString() + " " +
                            i18n.i18n(orderTotalInOtherCurrency, true));
        }
    }

    protected abstract void printTotalInOtherCurrency(String exchangeRate, String total);

    protected void printOrderDiscount() {
        // A discount is printed only when the order has one with a percentage above zero. The
        // amount is negated, so it prints as a minus figure.
        boolean hasDiscount = order.getDiscount() != null && order.getDiscount().getPercentage().compareTo(new BigDecimal(0)) > 0;
        if (hasDiscount) {
            String discountPercentage = i18n.i18n(order.getDiscount().getPercentage()) + "%";
            String discount = i18n.i18n("DraftReceipt.Discount", "Discount ({0}):", new Object[]{discountPercentage});
            Money orderDiscount = order.getDiscountValue(false);
            String discountAmount = i18n.i18n(orderDiscount.negate(), true);
            printOrderDiscount(discount, discountAmount);
        }
    }

    protected abstract void printOrderDiscount(String discount, String discountAmount);

    protected void printTotalOrderLinesDiscount() {
        Money totalOrderLinesDiscountAmount = order.getTotalOrderLinesDiscountGrossAmount();
        // The hook is always called, and gets null when the order has no line-discount amount.
        String totalOrderLinesDiscountAmountStr = totalOrderLinesDiscountAmount == null ? null :
                i18n.i18n("DraftReceipt.TotalOrderLinesDiscountAmount", "Order lines discount: {0}", new Object[]{i18n.i18n(totalOrderLinesDiscountAmount)});
        printOrderLinesDiscount(totalOrderLinesDiscountAmountStr);
    }

    protected abstract void printOrderLinesDiscount(String totalOrderLinesDiscountAmountStr);

    protected void printOrderLines() {
        for (Iterator<DocumentPrintLine> it = documentPrintLines.iterator(); it.hasNext();) {
            DocumentPrintLine documentPrintLine = it.next();
            ProductType productType = documentPrintLine.getProductType();
            Metric metric = productType.getMetric();
            boolean soldByWeighing = documentPrintLine.getCatalogProduct() == null ? false : documentPrintLine.getCatalogProduct().isSoldByWeighing();
            String productName = documentPrintLine.getProductName();
            // With prices hidden, the unit price, discount and total strings are empty, and the
            // quantity text still prints.
            String grossUnitPrice = printPricesDetails ? i18n.i18n(documentPrintLine.getGrossUnitPrice(), !metric.isKg()) : "";
            String description = documentPrintLine.getDescription();
            // Computed from the iterator before the hook call, so the hook can close the table
            // after the final line.
            boolean lastDocumentPrintLine = !it.hasNext();
            boolean hasDescription = description != null && description.length() > 0;
            boolean hasDiscount = documentPrintLine.hasDiscount();
            String discountString = printPricesDetails ? documentPrintLine.getDiscountString() : "";
            String total = printPricesDetails ? i18n.i18n(documentPrintLine.getTotalGrossPrice().round(), true) : "";
            TaxOnLine tax = documentPrintLine.getTaxOnLine();
            // Null when the line has no tax, when the net price column is off, or when prices are
            // hidden.
            String netUnitPriceAndTaxString = tax == null || !showNetPriceColumnOnReceipt || !printPricesDetails ? null : i18n.i18n(documentPrintLine.getNetUnitPrice().round(), true) + " " + tax.getTaxType().toLocalizedString();
            // Two leading spaces when there is no net column. Suppose a weighed product uses a
            // kilogram metric with code kg, an amount of 1.25 and a unit price of 3.40. The text
            // then reads like "  Weight: 1.25 kg x 3.40/kg" followed by the discount string, with
            // the numbers formatted by the bundle.
            String quantityPriceAndDiscountString = (showNetPriceColumnOnReceipt ? "" : "  ") +
                    (soldByWeighing ? getWeightLabel(productType) + " " : "") + i18n.i18n(documentPrintLine.getAmount()) +
                    (soldByWeighing ? " " + metric.getCode() : "") + " x " + grossUnitPrice +
                    (metric.isKg() ? "/" + metric.getCode() : "") + discountString;
            printLine(documentPrintLine, productName, grossUnitPrice, lastDocumentPrintLine, hasDescription, description, hasDiscount, total, netUnitPriceAndTaxString, quantityPriceAndDiscountString);
        }
    }

    private String getWeightLabel(ProductType productType) {
        // The net weight label is used when a tare is set for the product type.
        return ProductUtils.isTareSet(productType) ? I18n.i18n("OrderLine.NetWeight", "Net weight:")
                   : I18n.i18n("OrderLine.Weight", "Weight:");
    }

    protected abstract void printLine(DocumentPrintLine documentPrintLine, String productName, String grossUnitPrice, boolean lastDocumentPrintLine, boolean hasDescription, String description, boolean hasDiscount, String total, String netUnitPriceAndTaxString, String quantityPriceAndDiscount);

    protected abstract void printOrderLinesHeader();

    protected abstract void printDocumentNumber(String documentNumber);

    protected abstract void printPrintCount(String printCount);

    protected void printCustomer() {
        // The top customer block prints for non-invoice receipts and VAT invoices; the phone is
        // shown only when the deliveries module is enabled.
        if (customer != null
                && (invoice == null || invoice.isVatInvoice())) {
            boolean showPhoneNumber = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS);
            printCustomerInfo(showPhoneNumber);
        }
    }

    protected void printCustomerAtBottom() {
        // The bottom block is for invoices with a customer, when the unit setting asks for it, and
        // it always requests the phone.
        if (invoice != null && customer != null && organizationUnitSettings.isAlwaysShowCustomerInfoOnPosReceipt()) {
            printCustomerInfo(true);
        }
    }

    private void printCustomerInfo(boolean printCustomerPhone) {
        String customerString = i18n.i18n("DraftReceipt.Customer", "Customer:");
        String customerName = customer.getName();
        String customerStreet = null;
        String customerStreetExtra = null;
        String customerPost = null;
        // Street, extra line and post stay null when the customer has no address.
        GeographicAddressFields address = customer.getGeographicAddress();
        if (address != null) {
            customerStreet = address.getAddressLine();
            customerStreetExtra = address.getAdditionalAddressLine();
            customerPost = address.getPost() == null ? null : address.getPost().getFullPost();
        }
        String customerPhoneString = null;
        // Only the first phone number returned for the party is printed.
        if (printCustomerPhone && !customer.getParty().getPhoneNumbers().isEmpty()) {
            PhoneNumber customerPhone = customer.getParty().getPhoneNumbers().iterator().next();
            customerPhoneString = i18n.i18n("DraftReceipt.CustomerPhoneLabel", "Phone:") + " " + customerPhone.getNumber();
        }
        String vatNumber = customer.getParty().getVatNumber();
        String customerVatNumber = "";
        // A VAT number is shown only for parties that are not persons, and only when it is
        // non-empty; otherwise an empty string is passed.
        if (vatNumber != null && !customer.getParty().isPerson()) {
            customerVatNumber = vatNumber.isEmpty() ? "" : i18n.i18n("DraftReceipt.VatNumber", "VAT No.: ") + vatNumber;
        }
        printCustomer(customerString, customerName, customerStreet, customerStreetExtra, customerPost, customerPhoneString, customerVatNumber);
    }

    protected abstract void printCustomer(String customerString, String customerName, String customerStreet, String customerStreetExtra, String customerPost, String customerPhoneString, String customerVatNumber);

    protected abstract void printHeader(String receiptHeader);
}
