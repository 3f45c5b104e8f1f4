/*
 * Connects sale documents to the Slovenian fiscal verification service. It registers and closes
 * business premises, computes a ZOI for each saved invoice or advance payment document, and sends
 * the converted document to obtain an EOR. After a save, setProtectedTaxReferenceInternal stores
 * the ZOI on the document; decorateInvoice or decorateAdvancedPayment later read that ZOI back.
 * They build the request through getInvoiceData, convertDocument and getTaxes and pass it to the
 * FiscalisationHelper created in the constructor. State is shared through the global, organization
 * unit and workstation settings, the default party's tax number and the current user. Results are
 * written back as the document's tax reference plus a new fiscalisation event.
 */
package si.quasara.fiscalisation.slo;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;
import org.postgresql.core.Encoding;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.EmbeddableFiscalisationEvent;
import si.quasara.blagajna.order.data.FiscalisationDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PartySummaryRoleInOrder;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.data.event.AmendPartySummaryEvent;
import si.quasara.blagajna.order.data.event.FiscalisationEvent;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationServerAvailabilityStatus;
import si.quasara.fiscalisation.FiscalisationStatus;
import si.quasara.fiscalisation.FiscalisationStatusChecker;
import si.quasara.fiscalisation.slo.data.json.AbstractInvoice;
import si.quasara.fiscalisation.slo.data.json.Address;
import si.quasara.fiscalisation.slo.data.json.EchoRequest;
import si.quasara.fiscalisation.slo.data.json.EchoResponse;
import si.quasara.fiscalisation.slo.data.json.FlatRateCompensation;
import si.quasara.fiscalisation.slo.data.json.Invoice;
import si.quasara.fiscalisation.slo.data.json.InvoiceIdentifier;
import si.quasara.fiscalisation.slo.data.json.NumberingStructure;
import si.quasara.fiscalisation.slo.data.json.PremiseType;
import si.quasara.fiscalisation.slo.data.json.PropertyId;
import si.quasara.fiscalisation.slo.data.json.ReferenceInvoice;
import si.quasara.fiscalisation.slo.data.json.SalesBookIdentifier;
import si.quasara.fiscalisation.slo.data.json.SalesBookInvoice;
import si.quasara.fiscalisation.slo.data.json.TaxesPerSeller;
import si.quasara.fiscalisation.slo.data.json.TechnicalStornoSpecialNotes;
import si.quasara.fiscalisation.slo.data.json.VatTax;

/**
 * Implements fiscalisation for Slovenia.
 */
public class SloFiscalisationManager extends FiscalisationManager {
    public static final String REPORT_TO_QUASARA_URL = "http://updates.vendor.example/app/report.cgi";
    public static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 5000;
    /**
     * Default party tax number that verifyIfQuasaraServiceServer still lets through when the
     * database runs on the service server; every other tax number is blocked there.
     */
    public static final long MG_TEST_TAX_NUMBER = 10090282;
    /**
     * Built once in the constructor from the configured fiscalisation certificate and the default
     * party's tax number, then handed to helper, which signs the requests.
     */
    private SigningHelper signingHelper;
    /**
     * Performs every call to the fiscal service (ZOI generation, EOR requests, premise
     * registration and closing, echo, QR code), so every public operation here depends on the
     * constructor having completed.
     */
    private FiscalisationHelper helper;

    /**
     * Pattern used in the purchaser-change special note; it has no zone or milliseconds, so the
     * note carries local time to the second.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Fails fast with a ValidationException when the certificate is missing, unreadable or
     * rejected, so no manager exists without a working helper. Timeouts fall back to 3000 ms for
     * connecting and 5000 ms for the socket when the global settings leave them null.
     */
    public SloFiscalisationManager(Workstation workstation) {
        super(workstation);
        try {
            signingHelper = getSigningHelper();
            final GlobalSettings globalSettings = GlobalSettings.getInstance();
            helper = new FiscalisationHelper(signingHelper, getClientAccessLocation(),
                    globalSettings.getFursConnectionTimeoutMs() == null
                            ? DEFAULT_CONNECTION_TIMEOUT
                            : globalSettings.getFursConnectionTimeoutMs(),
                    globalSettings.getFursSocketTimeoutMs() == null ? DEFAULT_SOCKET_TIMEOUT : globalSettings.getFursSocketTimeoutMs());
            // Runs only after the helper has been built; any exception it throws is not caught
            // here.
            setTlsVersion();
        } catch (IOException e) {
            // IO errors while loading the certificate are shown as an unreadable-certificate
            // message followed by the underlying detail.
            throw new ValidationException(I18n.i18n("CroFiscalManager.CanNotReadCertificate", "Can not read certificate.") + "\n" + e.getMessage());
        } catch (UserShowingException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    private void setTlsVersion() {
        TlsVersionProvider.getInstance().setToNewVersion();
    }

    /**
     * Order matters: a default party that is MNZ always gets MNZ access, even when the proxy
     * setting is on. Only otherwise does the proxy setting pick FOREIGN, and DOMESTIC is the
     * fallback.
     */
    private ClientAccessLocation getClientAccessLocation() {
        if (Party.defaultParty().isMNZ()) {
            return ClientAccessLocation.MNZ;
        }
        if (GlobalSettings.getInstance().isUseQuasaraProxyForDPR()) {
            return ClientAccessLocation.FOREIGN;
        }
        return ClientAccessLocation.DOMESTIC;
    }

    /**
     * Checks that certificate data is set before loading it. A wrong password or a certificate
     * outside its validity period is turned into a UserException, so callers see a message and not
     * a checked exception.
     */
    private SigningHelper getSigningHelper() throws IOException {
        validateCertificateSet();
        try {
            CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
            return new SigningHelper(certData.getCert(), certData.getPassword(), getTaxNumber());
        } catch (BadPasswordException e) {
            throw new UserException(I18n.i18n("CroFiscalManager.CertFilePasswordNotValid", "Incorrect password for certificate."));
        } catch (CertificateValidityTimeBoundaryException e) {
            throw new UserException(e.getMessage());
        }
    }

    /**
     * Rejects an empty certificate entry with a message pointing the user to the workstation
     * settings; getSigningHelper relies on this before reading the certificate.
     */
    @Override
    protected void validateCertificateSet() {
        CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
        if (certData.isEmpty()) {
            throw new ValidationException(I18n.i18n("CroFiscalManager.CertFileNotSet", "Please set certificate file in workstation settings."));
        }
    }

    /**
     * Any failure counts as invalid: a non-numeric or null string makes Long.parseLong throw, and
     * a rejected number makes the validator throw, so both return false.
     */
    @Override
    protected boolean isTaxNumberValid(String vatNumber) {
        try {
            new SloTaxNumberValidator().validate(Long.parseLong(vatNumber));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Chooses the helper call by the concrete request type. Regular and sales book invoices are
     * verified through different endpoints, and any other subtype is a programming error. The
     * service-server guard runs first, so nothing is sent from a blocked database.
     */
    private String getEor(AbstractInvoice invoice) throws FiscalServiceException, FiscalisationException {
        verifyIfQuasaraServiceServer();
        if (invoice instanceof Invoice) {
            return helper.verifyInvoice((Invoice) invoice);
        } else if (invoice instanceof SalesBookInvoice) {
            return helper.verifySalesBookInvoice((SalesBookInvoice) invoice);
        } else {
            throw new IllegalStateException("Unknown invoice implementation");
        }
    }

    /**
     * Validates the sales agent before conversion, because convertDocument reads the agent's VAT
     * number. Sales book invoices ignore zoi, delayed, invoiceToVoid and eventType. Tax breakdown
     * is added for both kinds. The buyer's VAT number is attached only on VAT invoices and only
     * when it is non-empty.
     */
    private AbstractInvoice getInvoiceData(si.quasara.blagajna.order.data.Invoice invoice, String zoi, boolean delayed,
                                           si.quasara.blagajna.order.data.Invoice invoiceToVoid,
                                           FiscalisationEventType eventType)
            throws FiscalisationException {
        final PartySummary salesAgent = invoice.getSalesAgent();
        validateSalesAgent(salesAgent, invoice.getSalesAgentPublicName());
        AbstractInvoice invoiceData = invoice.isSalesBookInvoice()
                ? convertSalesBookInvoice(invoice)
                : convertDocument(invoice, zoi, delayed, invoiceToVoid, salesAgent, eventType);
        invoiceData.addTaxesPerSeller(getTaxes(invoice));

        if (invoice.isVatInvoice()) {
            final String customerVatNumber = invoice.getPurchaser().getVatNumber();
            if (customerVatNumber != null && !customerVatNumber.isEmpty()) {
                invoiceData.setCustomerVatNumber(customerVatNumber);
            }
        }
        return invoiceData;
    }

    /**
     * Advance payment counterpart of the invoice variant. It always builds a regular Invoice
     * request, takes the ZOI stored on the document and never references a voided invoice.
     */
    private AbstractInvoice getInvoiceData(AdvancePaymentDocument document, boolean delayed,
                                           FiscalisationEventType eventType)
            throws FiscalisationException {

        String zoi = document.getProtectedTaxReference();
        final PartySummary salesAgent = document.getSalesAgent();
        validateSalesAgent(salesAgent, document.getSalesAgentPublicName());

        final AbstractInvoice invoiceData = convertDocument(document, zoi, delayed, null, salesAgent, eventType);
        invoiceData.addTaxesPerSeller(getTaxes(document));

        if (document.isVatInvoice()) {
            final String customerVatNumber = document.getPurchaser().getVatNumber();
            if (customerVatNumber != null && !customerVatNumber.isEmpty()) {
                invoiceData.setCustomerVatNumber(customerVatNumber);
            }
        }
        return invoiceData;
    }

    /**
     * Builds the regular request with numbering structure B. The gross amount is the fiscalisation
     * total and the identifier comes from the document number. A foreign operator sends no
     * operator tax number and sets the foreign flag instead. The event type then decides which
     * references and special notes are added.
     */
    @NotNull
    private Invoice convertDocument(FiscalisationDocument document, String zoi, boolean delayed,
                                    si.quasara.blagajna.order.data.Invoice invoiceToVoid, PartySummary salesAgent,
                                    FiscalisationEventType eventType)
            throws FiscalisationException {
        final InvoiceIdentifier invoiceIdentifier = toInvoiceIdentifier(document);
        final boolean foreignOperator = salesAgent.getParty().isForeignOperator();

        // Long.valueOf throws NumberFormatException if a domestic agent's VAT number is not purely
        // numeric, which would abort the conversion.
        Invoice invoiceData = new Invoice(getTaxNumber(), document.getDocumentTimestamp(),
                document.getGrossTotalForFiscalisation().getAmount(), NumberingStructure.B, invoiceIdentifier,
                foreignOperator
                        ? null
                        : Long.valueOf(salesAgent.getVatNumber()), // sales agent was validated before, so domestic operators have a VAT number
                zoi, delayed);

        if (foreignOperator) {
            invoiceData.setForeignOperator(true);
        }

        // A negative invoice is a voiding document: it references invoiceToVoid, or, when that is
        // null, the valid invoice of the order it replaced.
        if (document instanceof si.quasara.blagajna.order.data.Invoice
                && ((si.quasara.blagajna.order.data.Invoice) document).getGrossTotal().isNegative()) {
            setReferenceInvoices(document, invoiceToVoid, invoiceData);
        }

        // For a purchaser change or a technical storno the document references itself, replacing
        // any reference set by the negative-total branch above. For a purchaser change, example:
        // with two prior events the note reads CHSEQ#2DT followed by the amend timestamp.
        if (eventType == FiscalisationEventType.PURCHASER_CHANGE) {
            setReferenceInvoices(document, document, invoiceData);
            invoiceData.setSpecialNotes(getAmendPurchaserSpecialNotes(document, delayed));
        } else if (eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
            setReferenceInvoices(document, document, invoiceData);
            invoiceData.setSpecialNotes(new TechnicalStornoSpecialNotes(document.getFiscalisationEventsCount(),
                    new Date()).getNote());
        } else if (document.getFiscalisationEventsCount() > 0) {
            throw new FiscalisationException(
                    new IllegalStateException(
                            "Event type is " + eventType + " but there are fiscalisation events on this invoice."));
        }
        return invoiceData;
    }

    /**
     * Sales book invoices are identified by invoice, set and serial number instead of the document
     * number. They carry the plain gross total, not the fiscalisation total, and send the document
     * number prefix alongside.
     */
    private SalesBookInvoice convertSalesBookInvoice(si.quasara.blagajna.order.data.Invoice invoice) {
        final SalesBookIdentifier invoiceIdentifier = new SalesBookIdentifier(invoice.getSalesBookInvoiceNumber(),
                invoice.getSalesBookSetNumber(), invoice.getSalesBookSerialNumber());
        return new SalesBookInvoice(getTaxNumber(), invoice.getDocumentTimestamp(),
                invoice.getGrossTotal().getAmount(), invoiceIdentifier, invoice.getNumber().getPrefix());
    }

    /**
     * Sequence number is the count of earlier fiscalisation events; the time part comes from
     * getAmendDate formatted with DATE_FORMAT.
     */
    private String getAmendPurchaserSpecialNotes(FiscalisationDocument document, boolean delayed) {
        return "CHSEQ#" + document.getFiscalisationEventsCount() + "DT" + DATE_FORMAT.format(getAmendDate(document, delayed));
    }

    /**
     * A delayed send uses the time of the latest purchaser amendment so the note reflects when the
     * change happened. An immediate send, or a delayed one with no amendment event, uses the
     * current time.
     */
    private Date getAmendDate(FiscalisationDocument document, boolean delayed) {
        if (delayed) {
            final AmendPartySummaryEvent event = findLatestAmendPurchaserEvent(document);
            if (event != null) {
                return event.getTimestamp();
            }
        }
        return new Date();
    }

    /**
     * Scans all order events and keeps the purchaser amendment with the latest timestamp.
     * Amendments of other roles are ignored, and on equal timestamps the first one seen wins
     * because before() is strict. Returns null when there is none.
     */
    private AmendPartySummaryEvent findLatestAmendPurchaserEvent(FiscalisationDocument document) {
        AmendPartySummaryEvent latestEvent = null;
        for (OrderEvent event : document.getOrder().getEvents()) {
            if (event instanceof AmendPartySummaryEvent) {
                AmendPartySummaryEvent amendPartySummaryEvent = (AmendPartySummaryEvent) event;
                if (amendPartySummaryEvent.getRole() == PartySummaryRoleInOrder.PURCHASER &&
                        (latestEvent == null || latestEvent.getTimestamp().before(amendPartySummaryEvent.getTimestamp()))) {
                    latestEvent = amendPartySummaryEvent;
                }
            }
        }
        return latestEvent;
    }

    /**
     * Adds references only when both documents are fiscal documents. A self-reference lists just
     * the document. A reference to another document also lists every fiscal advance payment
     * document of that document's order, so a voiding invoice points at the advance payments it
     * settled. A null reference that cannot be resolved leaves the request without references.
     */
    private void setReferenceInvoices(FiscalisationDocument document,
                                      FiscalisationDocument referencedDcument, Invoice invoiceData) {
        if (document instanceof si.quasara.blagajna.order.data.Invoice && referencedDcument == null) {
            referencedDcument = findInvoiceToVoid((si.quasara.blagajna.order.data.Invoice) document);
        }

        if (referencedDcument != null) {
            if (document.isFiscalDocument() && referencedDcument.isFiscalDocument()) {
                ArrayList<ReferenceInvoice> referenceInvoices = new ArrayList<ReferenceInvoice>();
                referenceInvoices.add(toInvoiceReference(referencedDcument));
                if (!document.equals(referencedDcument)) {
                    // Loads the referenced order into the current document's Hibernate session
                    // before walking its lazy advance payment collection.
                    Order order = HibernateUtils.loadInSession(document.getSession(), referencedDcument.getOrder());
                    for (AdvancePaymentDocument advancePaymentDocument : order.getAdvancePaymentDocuments()) {
                        if (advancePaymentDocument.isFiscalDocument()) {
                            referenceInvoices.add(toInvoiceReference(advancePaymentDocument));
                        }
                    }
                }
                invoiceData.setReferenceInvoices(referenceInvoices);
            }
        }
    }

    @NotNull
    private ReferenceInvoice toInvoiceReference(FiscalisationDocument referencedDcument) {
        final InvoiceIdentifier referenceInvoiceIdentifier = toInvoiceIdentifier(referencedDcument);
        return new ReferenceInvoice(referenceInvoiceIdentifier,
                referencedDcument.getDocumentTimestamp());
    }

    /**
     * Maps the document number onto the three identifier fields: the prefix, the workstation
     * number prefix and the sequential number, the last two as decimal strings.
     */
    @NotNull
    private InvoiceIdentifier toInvoiceIdentifier(FiscalisationDocument referencedDcument) {
        DocumentNumber referenceInvoiceNumber = referencedDcument.getNumber();
        return new InvoiceIdentifier(referenceInvoiceNumber.getPrefix(),
                String.valueOf(referenceInvoiceNumber.getNumberPrefix()), String.valueOf(referenceInvoiceNumber.getNumber()));
    }

    /**
     * The document to void is the valid invoice of the order that this invoice's order replaced.
     * Null when there is no replaced order.
     */
    private si.quasara.blagajna.order.data.Invoice findInvoiceToVoid(si.quasara.blagajna.order.data.Invoice invoice) {
        Order replacedOrder = OrderDAO.getInstance(invoice.getSession()).findReplacedOrder(invoice.getOrder());
        if (replacedOrder != null) {
            return replacedOrder.getValidInvoice();
        }
        return null;
    }

    @Override
    public boolean shouldPrintQrCode() {
        return true;
    }

    /**
     * QR content is derived from the default party's tax number, the invoice's ZOI and its
     * document timestamp, so the ZOI must already be set.
     */
    @Override
    public QrCode getQrCode(si.quasara.blagajna.order.data.Invoice invoice) {
        return helper.generateQrCode(getTaxNumber(), invoice.getProtectedTaxReference(), invoice.getDocumentTimestamp());
    }

    /**
     * Blocks issuing when the default party is fiscal and located in Slovenia, the date is past
     * the cut-off built by DateUtils.createDate, and the organization unit is not registered to
     * FURS. A registered unit additionally requires the current user to be a valid sales agent.
     */
    @Override
    public void performInitialChecks() {
        if (!Party.defaultParty().isNonFiscalParty() && Party.isDefaultPartyInSlovenia() &&
                new Date().after(DateUtils.createDate(2016, Calendar.JANUARY, 2)) &&
                !OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            throw new UserException(si.quasara.blagajna.common.I18n.i18n("IssueInvoice.After01012016Message", "Od vključno 2. 1. 2016 je stopil v veljavo Zakon o davčnem potrjevanju računov,\n" +
                    "po katerem ni več možno izdajati računov, če ti niso davčno potrjeni.\n" +
                    "Ker niste naredili vseh potrebnih opravil (naložili namenskega digitalnega potrdila,\n" +
                    "vpisali podatkov o poslovnem prostoru), izdaja računov ni možna.\n" +
                    "Vse potrebne podatke vpišete v Advantik pisarni."));
        }

        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            validateSalesAgent(User.currentUser().getParty());
        }
    }

    /**
     * Saves the invoice again only when a ZOI was just generated; unregistered units and skippable
     * payments leave it untouched.
     */
    @Override
    public void performAfterOrderSaved(Session session, si.quasara.blagajna.order.data.Invoice invoice) {
        if (!setProtectedTaxReferenceInternal(invoice, invoice.getAcceptedPayments())) {
            return;
        }

        invoice.save(session, true);
    }

    @Override
    public void performAfterOrderSaved(Session session, AdvancePaymentDocument advancePaymentDocument) {
        if (!setProtectedTaxReferenceInternal(advancePaymentDocument, advancePaymentDocument.getAcceptedPayments())) {
            return;
        }

        advancePaymentDocument.save(session);
    }

    /**
     * Returns true only after storing a new ZOI. The checks run in order: the unit must be
     * registered, then the payments are checked for skipping. With DPR disabled on the workstation
     * and a DPR-requiring payment present, issuing is refused. That refusal always names a payment
     * method: canSkipFiscalisation returned false while DPR is off, so such a method exists.
     */
    private boolean setProtectedTaxReferenceInternal(FiscalisationDocument document, Set<AcceptedPayment> acceptedPayments) {
        if (!OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            // organizational unit does not perform Fiscalization
            return false;
        }
        if (canSkipFiscalisation(acceptedPayments)) {
            return false;
        }
        if (!Workstation.currentWorkstation().isDprEnabled()) {
            final PaymentMethod paymentMethodThatRequireDpr = getFirstPaymentMethodThatRequireDpr(acceptedPayments);
            throw new UserException(I18n.i18n("SloFiscalisationManager.CantIssueInvoiceDueToDpr",
                    "Fiscalisation is required for payment method {0} but disabled for this workstation.\n" +
                            "Can not issue invoice.", new Object[]{paymentMethodThatRequireDpr.getName()}));
        }
        document.setProtectedTaxReference(generateProtectedTaxReference(document));
        return true;
    }

    /**
     * Fiscalisation can be skipped only when the workstation has DPR disabled and no accepted
     * payment needs it. An empty payment set on such a workstation therefore skips. With DPR
     * enabled, nothing is ever skipped.
     */
    private boolean canSkipFiscalisation(Set<AcceptedPayment> acceptedPayments) {
        return !Workstation.currentWorkstation().isDprEnabled() && !isPaidWithMethodThatRequiresDpr(acceptedPayments);
    }

    public boolean isPaidWithMethodThatRequiresDpr(Set<AcceptedPayment> acceptedPayments) {
        return getFirstPaymentMethodThatRequireDpr(acceptedPayments) != null;
    }

    /**
     * Returns the first payment, in the set's iteration order, whose method type demands DPR. A
     * null method type counts as not requiring it, and the result is null when none qualifies.
     */
    private PaymentMethod getFirstPaymentMethodThatRequireDpr(Set<AcceptedPayment> acceptedPayments) {
        for (AcceptedPayment acceptedPayment: acceptedPayments) {
            final PaymentMethodType methodType = acceptedPayment.getPaymentMethod().getType();
            if (methodType != null && methodType.isDprRequired()) {
                return acceptedPayment.getPaymentMethod();
            }
        }
        return null;
    }

    /**
     * Checks that sales agent is current user.
     */
    @Override
    public void ensureSalesAgentSameAsCurrentUser(SalesOrder data, JComponent parent) {
        // Compares ids and not objects. A deleted user can never be replaced through the dialog;
        // otherwise the user is asked, and any answer other than YES aborts. Only a YES moves the
        // sales agent to the current user.
        Party salesAgentParty = data.getSalesAgentParty();
        User user = salesAgentParty.getUserEvenIfDeleted();
        if (!user.getId().equals(User.currentUser().getId())) {
            if (user.isDeleted()) {
                throw new ValidationException(si.quasara.blagajna.common.I18n.i18n("OrderForm.SalesAgentUserDeleted",
                        "User {0} (id = {1}) for sales agent on this order deleted. Can not issue invoice.",
                        new Object[]{user.getUsername(), user.getId()}));
            }
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(parent, si.quasara.blagajna.common.I18n.i18n("OrderForm.ChangeSalesAgentToCurrentUser", "You should be set as sales agent if you want to issue invoice. Do you want to change it?"),
                    si.quasara.blagajna.common.I18n.i18n("OrderForm.SalesAgentNotTheSameAsUserTitle", "User and sales agent mismatch"), MgOptionPane.OptionType.YES_NO_OPTION);
            if (!answer.equals(MgOptionPaneAnswer.YES)) {
                throw new ValidationException(si.quasara.blagajna.common.I18n.i18n("OrderForm.SalesAgentUserDoesNotMatchWithCurrent",
                        "User {0} is set as sales agent on this order. Only that user can issue invoice.", new Object[]{user.getUsername()}));
            }
            data.setSalesAgentToCurrentUser();
        }
    }

    /**
     * Reads the premise id first, which rejects a unit without one, and builds property and
     * address, both null for mobile premises. It closes the premise with the service, then clears
     * the stored checksum and premise id. Each failure type is turned into a UserException; on
     * failure the stored data is left as it was.
     */
    @Override
    public void recallOrganizationUnit(Object party) {
        Party orgUnit = (Party) party;
        final OrganizationUnitSettings settings = orgUnit.getOrganizationUnitSettings();
        final String businessPremiseId = getBusinessPremisesId(settings);
        final PropertyId propertyId = getPropertyId(settings);
        final Address address = getAddress(settings);
        try {
            LOG.warn("Closing org unit on fiscal helper");
            close(settings, businessPremiseId, propertyId, address);
            clearChecksumAndPremisId(settings);
        } catch (FiscalServiceException e) {
            LOG.error("An error occurred while registering organisation", e);
            throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotCloseOrgUnit", "Can not close organization unit.") + "\n" + e.getMessage());
        } catch (UserShowingException e) {
            LOG.error("An error occurred while closing organization", e);
            throw new UserException(e.getMessage());
        } catch (FiscalisationException e) {
            LOG.error("An error occurred while closing organization", e);
            throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotCloseOrgUnit", "Can not close organization unit.") + "\n" + e.getMessage());
        }
    }

    private String generateChecksumForCurrentData(OrganizationUnitSettings settings, PropertyId propertyId, Address address) {
        Encoding.defaultEncoding();
        final String fiscalizationBusinessUnitCode = getBusinessPremisesId(settings);
        return settings.isMobileType()
                ? helper.getMd5Sum(getTaxNumber(), fiscalizationBusinessUnitCode, PremiseType.valueOf(settings.getFiscalizationBusinessUnitType()))
                : helper.getMd5Sum(getTaxNumber(), fiscalizationBusinessUnitCode, propertyId, address);
    }

    /**
     * Street premises have their address validated and sent with a property id; mobile premises
     * send only their premise type. The checksum returned by the service is stored so later data
     * can be compared with what was registered.
     */
    @Override
    public void registerOrganisationUnitIfNeeded(Party orgUnit, boolean alreadyRegistered) {
        final OrganizationUnitSettings settings = orgUnit.getOrganizationUnitSettings();

        final String businessPremisesId = getBusinessPremisesId(settings);

        // mobile premises have no real estate address to validate
        if (!settings.isMobileType()) {
            validateGeographicAddress(new GeographicAddressWrapper(settings.getFiscalizationBusinessUnitAddress()));
        }
        final PropertyId propertyId = getPropertyId(settings);
        final Address address = getAddress(settings);
        try {
            LOG.warn("Registering org unit on fiscal helper");
            String businessPremiseMd5Checksum = register(settings, businessPremisesId, propertyId, address, alreadyRegistered);
            saveCheckSumToSettings(businessPremiseMd5Checksum, settings);
        } catch (FiscalServiceException e) {
            LOG.error("An error occurred while registering organisation", e);
            throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit", "Can not register organisation unit.") + "\n" + e.getMessage());
        } catch (UserShowingException e) {
            LOG.error("An error occurred while registering organisation", e);
            throw new UserException(e.getMessage());
        } catch (FiscalisationException e) {
            LOG.error("An error occurred while registering organisation", e);
            throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit", "Can not register organisation unit.") + "\n" + e.getMessage());
        }
    }

    /**
     * Mobile premises are registered by premise type, taken from the unit settings by enum name.
     * Other premises are registered by property id and address. alreadyRegistered is passed
     * through to the helper, and the helper's return value is the checksum stored by the caller.
     */
    private String register(OrganizationUnitSettings settings, String businessPremiseId,
                            PropertyId propertyId, Address address, boolean alreadyRegistered)
            throws FiscalServiceException, FiscalisationException, UserShowingException {
        verifyIfQuasaraServiceServer();
        if (settings.isMobileType()) {
            return helper.registerMobileBusinessPremise(
                    getTaxNumber(),
                    businessPremiseId,
                    PremiseType.valueOf(settings.getFiscalizationBusinessUnitType()),
                    alreadyRegistered);
        } else {
            return helper.registerBusinessPremise(
                    getTaxNumber(),
                    businessPremiseId,
                    propertyId,
                    address,
                    alreadyRegistered
            );
        }
    }

    /**
     * Mirrors register but closes the premise, choosing the mobile or real-estate variant the same
     * way.
     */
    private String close(OrganizationUnitSettings settings, String businessPremiseId,
                         PropertyId propertyId, Address address)
            throws FiscalServiceException, FiscalisationException, UserShowingException {
        verifyIfQuasaraServiceServer();
        if (settings.isMobileType()) {
            return helper.closeMobileBusinessPremise(
                    getTaxNumber(),
                    businessPremiseId,
                    PremiseType.valueOf(settings.getFiscalizationBusinessUnitType()));
        } else {
            return helper.closeBusinessPremise(
                    getTaxNumber(),
                    businessPremiseId,
                    propertyId,
                    address
            );
        }
    }

    /**
     * Null and empty ids are both rejected, so a unit whose code was cleared by a close cannot
     * fiscalise until a new code is entered.
     */
    private void validateBusinessPremiseId(String businessPremiseId) {
        if (businessPremiseId == null || businessPremiseId.isEmpty()) {
            throw new ValidationException(I18n.i18n("SloFiscalManager.NoBusinessPremisesId", "Please enter business premises ID."));
        }
    }

    /**
     * A null vendor fails the same way as a vendor from another organization unit.
     */
    @Override
    public void validateVendorSameAsCurrentOrgUnit(Party vendor) {
        if (vendor == null || !vendor.getId().equals(Party.currentOrganizationUnit().getId())) {
            throw new ValidationException(I18n.i18n("SloFiscalManager.VendorNotTheSameAsCurrentOrgUnit", "Vendor should be the same as current org unit"));
        }
    }

    /**
     * An invoice counts as fiscalised once it holds a non-empty EOR as its tax reference; a ZOI
     * alone is not enough.
     */
    @Override
    public boolean isFiscalised(si.quasara.blagajna.order.data.Invoice invoice) {
        return !StringUtils.isEmptyOrNull(invoice.getTaxReference());
    }

    /**
     * Mobile premises have no real estate, so they get null. Otherwise RealEstateIdentifier splits
     * the stored identifier into cadastral, building and building section numbers.
     */
    private PropertyId getPropertyId(OrganizationUnitSettings orgUnitSettings) {
        if (orgUnitSettings.isMobileType()) {
            return null;
        }
        final RealEstateIdentifier identifier = new RealEstateIdentifier(orgUnitSettings.getFiscalizationRealEstateIdentifier());
        return new PropertyId(identifier.getCadastralNumber(), identifier.getBuildingNumber(), identifier.getBuildingSectionNumber());
    }

    /**
     * Null for mobile premises; otherwise the wrapped business unit address is copied field by
     * field into the request address.
     */
    private Address getAddress(OrganizationUnitSettings orgUnitSettings) {
        if (orgUnitSettings.isMobileType()) {
            return null;
        }
        final GeographicAddressWrapper realEstateAddress = new GeographicAddressWrapper(orgUnitSettings.getFiscalizationBusinessUnitAddress());
        return new Address(realEstateAddress.getStreet(), realEstateAddress.getHouseNumber(),
                realEstateAddress.getAdditionalHouseNumber(), realEstateAddress.getCommunity(),
                realEstateAddress.getCity(), realEstateAddress.getZipCode());
    }

    private void validateGeographicAddress(GeographicAddressWrapper geographicAddress) {
    }

    /**
     * Uses a fresh session and reloads the settings into it, so the commit does not depend on the
     * caller's session. Global organization unit settings are refreshed after the commit, and the
     * session is closed even when saving fails.
     */
    private void saveCheckSumToSettings(String businessPremiseMd5Checksum, OrganizationUnitSettings settings) {
        LOG.warn("Saving org unit data checksum used for fiscalisation");
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            OrganizationUnitSettings settingsInOwnSession = HibernateUtils.loadInSession(session, settings);
            settingsInOwnSession.setFiscalOrganizationDataChecksum(businessPremiseMd5Checksum);
            settingsInOwnSession.save(session);
            tx.commit();
            Globals.getInstance().refreshOrganizationUnitSettings();
        } finally {
            session.close();
        }
    }

    /**
     * Writes through the settings' own session and clears both values to empty strings. A later
     * getBusinessPremisesId on these settings then fails validation.
     */
    private void clearChecksumAndPremisId(OrganizationUnitSettings settings) {
        LOG.warn("Updating org unit data checksum and business premise ID because it is closing");
        Session session = settings.getSession();
        Transaction tx = session.beginTransaction();
        settings.setFiscalOrganizationDataChecksum("");
        settings.setFiscalizationBusinessUnitCode("");
        settings.save(session);
        tx.commit();
        Globals.getInstance().refreshOrganizationUnitSettings();
    }

    /**
     * Splits the fiscalisation total by the order's turnover type. Only taxable turnover of a
     * VAT-liable vendor is broken down per tax line; every other case reports the whole total
     * under one category. A turnover type not listed leaves the breakdown empty.
     */
    private TaxesPerSeller getTaxes(FiscalisationDocument document) {
        TaxesPerSeller taxesPerSeller = new TaxesPerSeller();
        final SalesOrderTurnoverType turnoverType = document.getOrder().getTurnoverType();
        final BigDecimal documentTotalAmount = document.getGrossTotalForFiscalisation().getAmount();
        switch (turnoverType) {
            case TAXABLE:
                if (!document.getOrder().getVendor().isVatLiable()) {
                    taxesPerSeller.setExemptVATTaxableAmount(documentTotalAmount);
                } else {
                    final Collection<TaxLine> taxLines = document.getTaxLines();
                    BigDecimal taxedTotal = BigDecimal.ZERO;
                    BigDecimal otherTaxesAmount = null;
                    // Example: total 130.00 with a 22% line of 100.00 net and 22.00 tax, plus a 0%
                    // non-tourist line of 8.00. The first line adds a VAT entry and 122.00 to
                    // taxedTotal; the second is skipped, leaving 8.00 reported as non-taxable
                    // below.
                    for (TaxLine taxLine : taxLines) {
                        final TaxType type = taxLine.getType();
                        // Tax types without a group are treated as OTHER, so they never match the
                        // tourist-tax case.
                        TaxTypeGroup taxTypeGroup = ObjectUtils.coalesce(type.getGroup(), TaxTypeGroup.OTHER);
                        final BigDecimal netAmount = taxLine.getNetTotal().getAmount();
                        final BigDecimal taxAmount = taxLine.getTaxTotal().getAmount();
                        final BigDecimal percentage = taxLine.getPercentage();
                        // a zero percentage is accepted only for tourist tax
                        if (percentage != null && (taxTypeGroup == TaxTypeGroup.TOURIST_TAX || percentage.compareTo(BigDecimal.ZERO) != 0)) {
                            // High and low VAT become VAT entries and flat-rate compensation its
                            // own list. Tourist tax is summed by net amount into other taxes. Any
                            // counted line, whichever case matched, adds net plus tax to
                            // taxedTotal.
                            if (type.isSloHiVat() || type.isSloLowVat()) {
                                taxesPerSeller.addVatTax(new VatTax(percentage, netAmount, taxAmount));
                            } else if (type.isSloFlatRateCompensation()) {
                                taxesPerSeller.addFlatRateCompensations(new FlatRateCompensation(percentage, netAmount, taxAmount));
                            } else if (taxTypeGroup == TaxTypeGroup.TOURIST_TAX) {
                                otherTaxesAmount = otherTaxesAmount == null ? netAmount : otherTaxesAmount.add(netAmount);
                            }
                            taxedTotal = taxedTotal.add(netAmount).add(taxAmount);
                        }
                    }
                    if (otherTaxesAmount != null) {
                        taxesPerSeller.setOtherTaxesAmount(otherTaxesAmount);
                    }

                    // Example: a total of -122.00 with lines summing to -122.00 gives zero and
                    // nothing is set. A rounding gap of -0.01 on a positive total is dropped
                    // because its sign differs.
                    final BigDecimal nonTaxable = documentTotalAmount.subtract(taxedTotal);
                    if (nonTaxable.signum() != 0 && nonTaxable.signum() == documentTotalAmount.signum()) { // add as non taxable amount only if it has the total's sign
                        taxesPerSeller.setNonTaxableAmount(nonTaxable);
                    }
                }
                break;
            case REVERSE_CHARGE_VAT:
                taxesPerSeller.setReverseVATTaxableAmount(documentTotalAmount);
                break;
            case REVERSE_CHARGE_VAT_LOW_TAX_RATE: // this is the same as REVERSE_CHARGE_VAT, taxes are the same
                taxesPerSeller.setReverseVATTaxableAmount(documentTotalAmount);
                break;
            case TAX_FREE:
                taxesPerSeller.setExemptVATTaxableAmount(documentTotalAmount);
                break;
            case NONTAXABLE:
                taxesPerSeller.setNonTaxableAmount(documentTotalAmount);
                break;
            default:
        }

        return taxesPerSeller;
    }

    /**
     * Sales book invoices get no ZOI; every other document gets one from generateZoiInternal.
     */
    @Override
    public String generateProtectedTaxReference(FiscalisationDocument document) {
        if (document.isSalesBookInvoice()) {
            return null;
        }
        return generateZoiInternal(document);
    }

    /**
     * ZOI input is the default party's tax number, the current unit's premise id, this
     * workstation's number prefix, the document timestamp, its sequential number and the gross
     * total rounded by Money.round. verifyInvoiceData first confirms that the document was created
     * on this workstation and unit. Otherwise the ZOI would be computed from values that differ
     * from those of the document's origin.
     */
    private String generateZoiInternal(FiscalisationDocument document) {
        verifyIfQuasaraServiceServer();

        Money grossTotal = document.getGrossTotalForFiscalisation();
        final long taxNumber = getTaxNumber();
        final String businessPremisesId = getBusinessPremisesId();
        final String workstationId = getWorkstationId();
        verifyInvoiceData(taxNumber, businessPremisesId, document.getWorkstation(), document.getOrder());
        return helper.generateZoi(taxNumber,
                businessPremisesId,
                workstationId,
                document.getDocumentTimestamp(),
                document.getNumber().getNumber(),
                grossTotal.round().getAmount());
    }

    /**
     * Other parties must pass three checks, in order. The document's workstation prefix must equal
     * this manager's workstation prefix. The vendor VAT number must be set and its digits must
     * equal the tax number, so SI12345678 compares as 12345678. The vendor unit's premise id must
     * equal the current one; missing vendor unit settings also fail.
     */
    private void verifyInvoiceData(long taxNumber, String businessPremisesId, Workstation documentWorkstation, Order order) {
        // MNZ and DZ parties skip these checks
        if (Party.defaultParty().isMNZ() || Party.defaultParty().isDZ()) {
            return;
        }
        final Integer numberPrefixFromInvoice = documentWorkstation.getNumberPrefix();
        if (!numberPrefixFromInvoice.equals(workstation.getNumberPrefix())) {
            throw new ValidationException("Blagajna, na kateri je nastalo naročilo in vaša trenutna blagajna se ne ujemata. Izračun ZOI kode ni mogoč.");
        }
        final PartySummary vendor = order.getVendor();
        final String vendorVatNumber = vendor.getVatNumber();
        if (StringUtils.isEmptyOrNull(vendorVatNumber)) {
            throw new ValidationException("Davčna številka organizacijske enote (" + (StringUtils.isEmptyOrNull(vendor.getName()) ? vendor.getId() : vendor.getName()) + ")\n" +
                    "ni nastavljena.\n" +
                    "Izdaja računa za naročilo " + order.getNumber().getFullNumber() + " ni možna.\n");
        } else {
            if (taxNumber != Long.parseLong(StringUtils.extractDigits(vendorVatNumber))) {
                throw new ValidationException("Davčna številka organizacijske enote (" + vendor.getName() + ")\n" +
                        "se ne ujema z davčno številko privzete stranke na vaši trenutni bazi.\n" +
                        "Izdaja računa ni možna.\n" +
                        "Pojdite v Advantik pisarno->Partnerj kupci in dobavitelji in popravite\n" +
                        "davčno številko organizacijske enote.");
            }
        }
        final OrganizationUnitSettings vendorOrgUnitSettings = order.getVendorParty().getOrganizationUnitSettings();
        if (vendorOrgUnitSettings != null) {
            if (getBusinessPremisesId(vendorOrgUnitSettings).equals(businessPremisesId)) {
                return;
            }
        }
        throw new ValidationException("Organizacijska enota na kateri je nastalo naročilo in vaša trenutna organizacijska enota se ne ujemata. Izračun ZOI kode ni mogoč.");
    }

    /**
     * Refuses fiscalisation when the database sits on the service server, unless the default party
     * carries the test tax number. Without this guard, documents there would be fiscalised under a
     * real company's tax number.
     */
    private void verifyIfQuasaraServiceServer() {
        if (Application.isDatabaseOnMgServiceServer() && !Party.defaultParty().getTaxNumber().equals(MG_TEST_TAX_NUMBER)) {
            throw new ValidationException("Na servisnem strežniku je preprečena izdaja računov,\n" +
                    "ker bi se davčno potrdili na podjetje z davčno številko " + Party.defaultParty().getVatNumber());
        }
    }

    /**
     * Sends the echo text test and reports AVAILABLE only when the same text comes back. A missing
     * TLS algorithm is reported as TLS_ERROR; IO, key management and service errors all fall
     * through to NOT_AVAILABLE.
     */
    @Override
    public FiscalisationServerAvailabilityStatus isFiscalisationServerAvailable() {
        boolean isAvailable = false;
        try {
            final String testEcho = "test";
            final EchoResponse response = helper.echo(new EchoRequest(testEcho));
            isAvailable = testEcho.equals(response.getEcho());
        } catch (IOException e) {
            e.printStackTrace();
            // ignore exception, if service is not available it will return false anyway
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return FiscalisationServerAvailabilityStatus.TLS_ERROR;
        } catch (FiscalServiceException e) {
            e.printStackTrace();
        }
        return isAvailable
                ? FiscalisationServerAvailabilityStatus.AVAILABLE
                : FiscalisationServerAvailabilityStatus.NOT_AVAILABLE;
    }

    /**
     * Skips unregistered units and skippable payments the same way as ZOI generation. A REGULAR
     * send on an invoice that already has events is resent as a purchaser change. Failures mark
     * invoices as pending and are logged. Only delayed sends and technical stornos report failures
     * to errorHandler; an immediate regular send leaves the invoice without an EOR and does not
     * report it.
     */
    @Override
    public void decorateInvoice(si.quasara.blagajna.order.data.Invoice invoice,
                                si.quasara.blagajna.order.data.Invoice invoiceThatWasVoided, FiscalisationErrorHandler errorHandler,
                                boolean delayed, FiscalisationEventType eventType) {
        if (!OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            // We do not register invoice to FURS if organisation unit is not registered.
            return;
        }
        if (canSkipFiscalisation(invoice.getAcceptedPayments())) {
            return;
        }
        try {
            if (!invoice.getFiscalisationEvents().isEmpty() && eventType == FiscalisationEventType.REGULAR) {
                eventType = FiscalisationEventType.PURCHASER_CHANGE;
            }
            String zoi = invoice.getProtectedTaxReference();
            // Reuses the ZOI stored when the order was saved, so performAfterOrderSaved must have
            // run before this point.
            final AbstractInvoice data = getInvoiceData(invoice, zoi, delayed, invoiceThatWasVoided, eventType);
            tryToObtainEor(invoice, data, delayed, eventType);
        } catch (FiscalServiceException e) {
            FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
            String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir", "An error occurred while retrieving JIR.") + "\n" + e.getMessage();
            LOG.info(message, e);
            if (delayed || eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
                errorHandler.handleError(message, e);
            }
        } catch (FiscalisationException e) {
            FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
            String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir", "An error occurred while retrieving JIR.") + "\n" + e.getMessage();
            LOG.info(message, e);
            if (delayed || eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
                errorHandler.handleError(message, e);
            }
        }
    }

    /**
     * Same flow as decorateInvoice for advance payment documents, using their embeddable events
     * and their stored ZOI.
     */
    @Override
    public void decorateAdvancedPayment(AdvancePaymentDocument document, FiscalisationErrorHandler errorHandler,
                                        boolean delayed, FiscalisationEventType eventType) {
        if (!OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            // We do not register invoice to FURS if organisation unit is not registered.
            return;
        }
        if (canSkipFiscalisation(document.getAcceptedPayments())) {
            return;
        }
        try {
            if (!document.getFiscalisationEvents().isEmpty()  && eventType == FiscalisationEventType.REGULAR) {
                eventType = FiscalisationEventType.PURCHASER_CHANGE;
            }
            final AbstractInvoice data = getInvoiceData(document, delayed, eventType);
            tryToObtainEor(document, data, delayed, eventType);
        } catch (FiscalServiceException e) {
            FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
            String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir", "An error occurred while retrieving JIR.") + "\n" + e.getMessage();
            LOG.info(message, e);
            if (delayed || eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
                errorHandler.handleError(message, e);
            }
        } catch (FiscalisationException e) {
            FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
            String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir", "An error occurred while retrieving JIR.") + "\n" + e.getMessage();
            LOG.info(message, e);
            if (delayed || eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
                errorHandler.handleError(message, e);
            }
        }
    }

    /**
     * Workstation id sent in the ZOI is this manager's workstation number prefix as a decimal
     * string, the same value verifyInvoiceData requires on the document.
     */
    private String getWorkstationId() {
        return String.valueOf(workstation.getNumberPrefix());
    }

    /**
     * Premise id of the current organization unit, validated to be non-empty.
     */
    private String getBusinessPremisesId() {
        final OrganizationUnitSettings organizationUnitSettings = Party.currentOrganizationUnit().getOrganizationUnitSettings();
        return getBusinessPremisesId(organizationUnitSettings);
    }

    @NotNull
    private String getBusinessPremisesId(OrganizationUnitSettings organizationUnitSettings) {
        final String businessPremiseId = organizationUnitSettings.getFiscalizationBusinessUnitCode();
        validateBusinessPremiseId(businessPremiseId);
        return businessPremiseId;
    }

    private long getTaxNumber() {
        return Party.defaultParty().getTaxNumber();
    }

    /**
     * Obtains the EOR first, then stores it as the tax reference and appends an event. Each
     * success therefore adds exactly one event, which raises the count used in later CHSEQ notes
     * and storno notes. A failed request changes nothing on the invoice.
     */
    private void tryToObtainEor(si.quasara.blagajna.order.data.Invoice invoice, AbstractInvoice data, boolean delayed,
                                FiscalisationEventType eventType)
            throws FiscalServiceException, FiscalisationException {
        LOG.info(" --------- Trying to obtain EOR for Invoice " + invoice.getNumber().getFullNumber() + " --------- ");
        String eor = getEor(data);
        invoice.setTaxReference(eor);
        FiscalisationEvent event = new FiscalisationEvent(invoice, eor, delayed, eventType);
        invoice.getFiscalisationEvents().add(event);
        LOG.info(" --------- EOR for Invoice obtained --------- ");
    }

    /**
     * Advance payment variant: the event is an embeddable value without a back-reference to the
     * document.
     */
    private void tryToObtainEor(AdvancePaymentDocument document, AbstractInvoice data, boolean delayed,
                                FiscalisationEventType eventType)
            throws FiscalServiceException, FiscalisationException {
        LOG.info(" --------- Trying to obtain EOR for Advanced Payment document " + document.getNumber().getFullNumber() + " --------- ");
        String eor = getEor(data);
        document.setTaxReference(eor);
        EmbeddableFiscalisationEvent event = new EmbeddableFiscalisationEvent(eor, delayed, eventType);
        document.getFiscalisationEvents().add(event);
        LOG.info(" --------- EOR for Advanced Payment document obtained --------- ");
    }

    /**
     * Acts only on invoices that already hold an EOR. Any existing TECHNICAL_STORNATION event ends
     * the call, so an invoice is stornoed technically at most once through this method.
     */
    public void technicalStornation(si.quasara.blagajna.order.data.Invoice invoice, FiscalisationErrorHandler errorHandler) {
        if (!StringUtils.isEmptyOrNull(invoice.getTaxReference())) {
            final SortedSet<FiscalisationEvent> fiscalisationEvents = invoice.getFiscalisationEvents();
            for (FiscalisationEvent event : fiscalisationEvents) {
                if (event.getType() == FiscalisationEventType.TECHNICAL_STORNATION) {
                    // nothing to do here as TECHNICAL_STORNATION has already been issued on that invoice
                    return;
                }
            }
            LOG.info("Technical stornation of invoice " + invoice.getNumber() + " by user " + User.currentUser().getUsername());
            decorateInvoice(invoice, errorHandler, FiscalisationEventType.TECHNICAL_STORNATION);
        }
    }

}
