/*
 * Connects the point of sale to Slovenian fiscal verification. It turns order invoices into JSON
 * invoice payloads and sends them through FiscalisationHelper to get an EOR, which is stored as
 * the invoice's tax reference. It also computes the ZOI protected tax reference and the QR code,
 * and it registers or closes business premises with the service. The constructor builds one
 * SigningHelper and one FiscalisationHelper, and every service call goes through them. Callers
 * must run performAfterOrderSaved, which stores the ZOI, before decorateInvoice, which reads that
 * ZOI back to build the payload. Tax number, premises code and workstation prefix come from the
 * default party, the current organization unit and the bound workstation.
 */
package si.quasara.fiscalisation.slo;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.SortedSet;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;
import org.postgresql.core.Encoding;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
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
 * Each instance is bound to the workstation given to the constructor. The inherited workstation
 * field supplies the number prefix used as the workstation ID and in cross-checks.
 */
public class SloFiscalisationManager extends FiscalisationManager {

    public static final String REPORT_TO_QUASARA_URL = "http://updates.example/app/markslofiscal.cgi";

    /**
     * Timeouts in milliseconds. They are used only when the configuration properties
     * FursConnectionTimeoutMs and FursSocketTimeoutMs are absent.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 5000;
    /**
     * Default-party tax number exempted from the block in verifyIfQuasaraServiceServer. With any
     * other number, a database on the service server stops all service calls.
     */
    public static final long MG_TEST_TAX_NUMBER = 10090282L;

    /**
     * Both helpers are set once in the constructor. helper wraps signingHelper, and every
     * verification, premises call, echo, ZOI and QR code goes through helper.
     */
    private SigningHelper signingHelper;
    private FiscalisationHelper helper;

    /**
     * Formats the timestamp in amend-purchaser special notes. SimpleDateFormat renders it in the
     * JVM default time zone, with no zone suffix.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * The order of steps matters. getSigningHelper checks that certificate data is set before it
     * reads the certificate. FiscalisationHelper needs the finished signing helper. The TLS
     * version is chosen last. An IOException becomes a ValidationException carrying the read
     * error. A BadPasswordException has already become a UserException inside getSigningHelper and
     * is not caught here.
     */
    public SloFiscalisationManager(Workstation workstation) {
        super(workstation);
        try {
            this.signingHelper = getSigningHelper();
            helper = new FiscalisationHelper(signingHelper, getClientAccessLocation(),
                    Configuration.getIntProperty("FursConnectionTimeoutMs", DEFAULT_CONNECTION_TIMEOUT),
                    Configuration.getIntProperty("FursSocketTimeoutMs", DEFAULT_SOCKET_TIMEOUT));
            setTlsVersion();
        } catch (IOException e) {
            throw new ValidationException(I18n.i18n("CroFiscalManager.CanNotReadCertificate",
                                                    "Can not read certificate.") + "\n" + e.getMessage());
        } catch (UserShowingException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    private void setTlsVersion() {
        // The newer TLS version is used when the global setting asks for it or the application
        // runs in development mode. Otherwise the older version is set, so the choice depends on
        // these two flags alone.
        if (GlobalSettings.getInstance().isUseTls12ForFiscalisation() || Application.isDevelopmentMode()) {
            TlsVersionProvider.getInstance().setToNewVersion();
        } else {
            TlsVersionProvider.getInstance().setToOldVersion();
        }
    }

    private ClientAccessLocation getClientAccessLocation() {
        // An MNZ default party takes precedence over the proxy property. With neither condition
        // the location is DOMESTIC.
        if (Party.defaultParty().isMNZ()) {
            return ClientAccessLocation.MNZ;
        } else if (Configuration.getBooleanProperty("UseQuasaraProxyForDPR", false)) {
            return ClientAccessLocation.FOREIGN;
        }
        return ClientAccessLocation.DOMESTIC;
    }

    /**
     * Fails early with a readable message when no certificate is configured. Only then does it
     * open the certificate with the stored password, binding it to the default party's tax number.
     */
    private SigningHelper getSigningHelper() throws IOException {
        validateCertificateSet();
        try {
            CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
            return new SigningHelper(certData.getCert(), certData.getPassword(), getTaxNumber());
        } catch (BadPasswordException e) {
            throw new UserException(
                    I18n.i18n("CroFiscalManager.CertFilePasswordNotValid", "Incorrect password for certificate."));
        }
    }

    @Override
    protected void validateCertificateSet() {
        CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
        if (certData.isEmpty()) {
            throw new ValidationException(I18n.i18n("CroFiscalManager.CertFileNotSet",
                                                    "Please set certificate file in workstation settings."));
        }
    }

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
     * The service-server guard runs before any network call. The payload's runtime type picks the
     * verification endpoint, and any other AbstractInvoice subclass raises IllegalStateException.
     */
    private String getEor(AbstractInvoice invoice) throws FiscalServiceException, FiscalisationException {
        verifyIfQuasaraServiceServer();
        if (invoice instanceof Invoice) {
            return helper.verifyInvoice((Invoice) invoice);
        } else if (invoice instanceof SalesBookInvoice) {
            return helper.verifySalesBookInvoice((SalesBookInvoice) invoice);
        }

        throw new IllegalStateException("Unknown invoice implementation");
    }

    /**
     * The sales agent is validated before conversion, so an invalid agent stops the payload from
     * being built. Taxes are added to both payload kinds. The customer VAT number is sent only for
     * VAT invoices whose purchaser has a non-empty number.
     */
    private AbstractInvoice getInvoiceData(si.quasara.blagajna.order.data.Invoice invoice, String zoi,
                                           boolean delayed, si.quasara.blagajna.order.data.Invoice orderToVoid,
                                           FiscalisationEventType eventType) throws FiscalisationException {
        PartySummary salesAgent = invoice.getSalesAgent();
        validateSalesAgent(salesAgent, invoice.getSalesAgentPublicName());

        AbstractInvoice abstractInvoice;
        if (invoice.isSalesBookInvoice()) {
            abstractInvoice = convertSalesBookInvoice(invoice);
        } else {
            abstractInvoice = convertInvoice(invoice, zoi, delayed, orderToVoid, salesAgent, eventType);
        }

        abstractInvoice.addTaxesPerSeller(getTaxes(invoice));
        if (invoice.isVatInvoice()) {
            String customerVatNumber = invoice.getPurchaser().getVatNumber();
            if (customerVatNumber != null && !customerVatNumber.isEmpty()) {
                abstractInvoice.setCustomerVatNumber(customerVatNumber);
            }
        }
        return abstractInvoice;
    }

    @NotNull
    private Invoice convertInvoice(si.quasara.blagajna.order.data.Invoice invoice, String zoi, boolean delayed,
                                   si.quasara.blagajna.order.data.Invoice orderToVoid,
                                   PartySummary salesAgent, FiscalisationEventType eventType)
            throws FiscalisationException {
        // The identifier carries the document prefix, the number prefix and the sequential number
        // as strings. For example, prefix "P1", number prefix 2 and number 15 give ("P1", "2",
        // "15").
        DocumentNumber number = invoice.getNumber();
        InvoiceIdentifier invoiceIdentifier =
                new InvoiceIdentifier(number.getPrefix(), String.valueOf(number.getNumberPrefix()),
                                      String.valueOf(number.getNumber()));

        // A foreign operator gets a null operator tax number plus the foreign-operator flag.
        // Otherwise the agent's VAT number must parse as a plain long, or NumberFormatException
        // escapes this method.
        boolean foreignOperator = salesAgent.getParty().isForeignOperator();
        Invoice invoiceData = new Invoice(getTaxNumber(), invoice.getDocumentTimestamp(), invoice.getGrossTotal().getAmount(),
                NumberingStructure.B, invoiceIdentifier, foreignOperator ? null : Long.valueOf(Long.parseLong(salesAgent.getVatNumber())),
                zoi, delayed);

        if (foreignOperator) {
            invoiceData.setForeignOperator(true);
        }
        // A voided invoice or a negative total needs a reference. When orderToVoid is null,
        // setReferenceInvoice looks the voided invoice up through the replaced order.
        if (orderToVoid != null || invoice.getGrossTotal().isNegative()) {
            setReferenceInvoice(invoice, orderToVoid, invoiceData);
        }
        // A purchaser change and a technical stornation both call setReferenceInvoices again, this
        // time with the invoice itself, after any void reference set above. Any other event type
        // is allowed only on an invoice with no fiscalisation events. decorateInvoice already
        // turns REGULAR into PURCHASER_CHANGE when events exist, so this exception is reached by
        // other event types.
        if (eventType == FiscalisationEventType.PURCHASER_CHANGE) {
            setReferenceInvoice(invoice, invoice, invoiceData);
            invoiceData.setSpecialNotes(getAmendPurchaserSpecialNotes(invoice, delayed));
        } else if (eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
            setReferenceInvoice(invoice, invoice, invoiceData);
            // The note records how many fiscalisation events already exist and the current time,
            // so each resend of the same invoice carries a different sequence number.
            invoiceData
                    .setSpecialNotes(new TechnicalStornoSpecialNotes(invoice.getFiscalisationEvents().size(), new Date())
                            .getNote());
        } else if (!invoice.getFiscalisationEvents().isEmpty()) {
            throw new FiscalisationException(
                    new IllegalStateException("Event type is " + eventType + " but there are fiscalisation events on this invoice."));
        }

        return invoiceData;
    }

    /**
     * Sales-book payloads carry no ZOI, operator, references or special notes. They are identified
     * by the three sales-book fields plus the document prefix.
     */
    private SalesBookInvoice convertSalesBookInvoice(si.quasara.blagajna.order.data.Invoice invoice) {
        SalesBookIdentifier invoiceIdentifier =
                new SalesBookIdentifier(invoice.getSalesBookInvoiceNumber(), invoice.getSalesBookSetNumber(),
                                        invoice.getSalesBookSerialNumber());
        return new SalesBookInvoice(getTaxNumber(), invoice.getDocumentTimestamp(), invoice.getGrossTotal().getAmount(),
                invoiceIdentifier, invoice.getNumber().getPrefix());
    }

    private String getAmendPurchaserSpecialNotes(si.quasara.blagajna.order.data.Invoice invoice, boolean delayed) {
        // With one earlier fiscalisation event the note is "CHSEQ#1DT", followed by the amend date
        // in yyyy-MM-dd'T'HH:mm:ss form.
        return "CHSEQ#" + invoice.getFiscalisationEvents().size() + "DT" +
                DATE_FORMAT.format(getAmendDate(invoice, delayed));
    }

    private Date getAmendDate(si.quasara.blagajna.order.data.Invoice invoice, boolean delayed) {
        // For a delayed submission the note uses the time the purchaser was actually changed, not
        // the sending time. Without a delayed flag, or without a matching event, the current time
        // is used.
        if (delayed) {
            AmendPartySummaryEvent event = findLatestAmendPurchaserEvent(invoice);
            if (event != null) {
                return event.getTimestamp();
            }
        }
        return new Date();
    }

    private AmendPartySummaryEvent findLatestAmendPurchaserEvent(si.quasara.blagajna.order.data.Invoice invoice) {
        // Scans every order event and keeps only purchaser amendments. Because the comparison uses
        // strict before, the first of several events with equal timestamps wins. Returns null when
        // there is none.
        AmendPartySummaryEvent latestEvent = null;
        for (OrderEvent event : invoice.getOrder().getEvents()) {
            if (event instanceof AmendPartySummaryEvent) {
                AmendPartySummaryEvent amendPartySummaryEvent = (AmendPartySummaryEvent) event;
                if (amendPartySummaryEvent.getRole() == PartySummaryRoleInOrder.PURCHASER) {
                    if (latestEvent == null || latestEvent.getTimestamp().before(amendPartySummaryEvent.getTimestamp())) {
                        latestEvent = amendPartySummaryEvent;
                    }
                }
            }
        }
        return latestEvent;
    }

    private void setReferenceInvoice(si.quasara.blagajna.order.data.Invoice invoice,
                                     si.quasara.blagajna.order.data.Invoice referencedInvoice, Invoice invoiceData) {
        // When no referenced invoice is given, it is looked up through the replaced order. A
        // reference is written only when both invoices are fiscal; otherwise invoiceData is left
        // unchanged.
        if (referencedInvoice == null) {
            referencedInvoice = findInvoiceToVoid(invoice);
        }
        if (referencedInvoice != null) {
            if (invoice.isFiscalInvoice() && referencedInvoice.isFiscalInvoice()) {
                DocumentNumber referenceInvoiceNumber = referencedInvoice.getNumber();
                InvoiceIdentifier referenceInvoiceIdentifier =
                        new InvoiceIdentifier(referenceInvoiceNumber.getPrefix(),
                                              String.valueOf(referenceInvoiceNumber.getNumberPrefix()),
                                              String.valueOf(referenceInvoiceNumber.getNumber()));
                ReferenceInvoice reference =
                        new ReferenceInvoice(referenceInvoiceIdentifier, referencedInvoice.getDocumentTimestamp());
                // The reference list always holds exactly one entry here.
                ArrayList<ReferenceInvoice> referenceInvoices = new ArrayList<>();
                referenceInvoices.add(reference);
                invoiceData.setReferenceInvoices(referenceInvoices);
            }
        }
    }

    private si.quasara.blagajna.order.data.Invoice findInvoiceToVoid(si.quasara.blagajna.order.data.Invoice invoice) {
        // Uses the invoice's own Hibernate session. It returns null both when no order was
        // replaced and when the replaced order has no valid invoice.
        Order replacedOrder = OrderDAO.getInstance(invoice.getSession()).findReplacedOrder(invoice.getOrder());
        if (replacedOrder != null) {
            return replacedOrder.getValidInvoice();
        }
        return null;
    }

    @Override
    public boolean shouldPrintQrCode() {
        // This implementation returns true unconditionally.
        return true;
    }

    @Override
    public QrCode getQrCode(si.quasara.blagajna.order.data.Invoice invoice) {
        // The QR code is built from the default party's tax number, the stored ZOI and the
        // document timestamp. The ZOI must already be set by performAfterOrderSaved.
        return helper.generateQrCode(getTaxNumber(), invoice.getProtectedTaxReference(), invoice.getDocumentTimestamp());
    }

    @Override
    public void performInitialChecks() {
        // Blocks invoicing for a fiscal default party in Slovenia once the fixed cutoff date has
        // passed, unless the organization unit is registered. The message says invoices may no
        // longer be issued without fiscal verification.
        if (!Party.defaultParty().isNonFiscalParty() && Party.isDefaultPartyInSlovenia()
                && new Date().after(DateUtils.createDate(2016, 0, 2))
                && !OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            throw new UserException(si.quasara.blagajna.common.I18n.i18n("IssueInvoice.After01012016Message",
                                              "Od vključno 2. 1. 2016 je stopil v veljavo Zakon o davčnem potrjevanju računov,\n" +
                                                      "po katerem ni več možno izdajati računov, če ti niso davčno potrjeni.\n" +
                                                      "Ker niste naredili vseh potrebnih opravil (naložili namenskega digitalnega potrdila,\n" +
                                                      "vpisali podatkov o poslovnem prostoru), izdaja računov ni možna.\n" +
                                                      "Vse potrebne podatke vpišete v Advantik pisarni."));
        }
        // For a registered unit, the current user's party must pass sales-agent validation before
        // any invoice is started.
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            validateSalesAgent(User.currentUser().getParty());
        }
    }

    @Override
    public void performAfterOrderSaved(JComponent parent, Session session,
                                       si.quasara.blagajna.order.data.Invoice invoice) {
        // Inside this branch fiscalisation cannot be skipped. So if DPR is disabled on the
        // workstation, some payment must require it, and getFirstPaymentMethodThatRequireDpr is
        // non-null. That method is therefore safe to dereference for the message.
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs() && !canSkipFiscalisation(invoice)) {
            if (!Workstation.currentWorkstation().isDprEnabled()) {
                PaymentMethod paymentMethodThatRequireDpr = getFirstPaymentMethodThatRequireDpr(invoice);
                throw new UserException(I18n.i18n("SloFiscalisationManager.CantIssueInvoiceDueToDpr",
                                                  "Fiscalisation is required for payment method {0} but disabled for this workstation.\nCan not issue invoice.",
                                                  new Object[]{paymentMethodThatRequireDpr.getName()}));
            }
            // Stores the ZOI on the saved invoice so that decorateInvoice and getQrCode can read
            // it later.
            invoice.setProtectedTaxReference(generateProtectedTaxReference(invoice));
            invoice.save(session, true);
        }
    }

    private boolean canSkipFiscalisation(si.quasara.blagajna.order.data.Invoice invoice) {
        // Fiscalisation is skipped only when both conditions hold. For example, DPR disabled with
        // a cash payment that does not require DPR is skipped. DPR enabled, or any payment whose
        // method requires DPR, is not skipped.
        return !Workstation.currentWorkstation().isDprEnabled() && !isPaidWithMethodThatRequiresDpr(invoice);
    }

    public boolean isPaidWithMethodThatRequiresDpr(si.quasara.blagajna.order.data.Invoice invoice) {
        return getFirstPaymentMethodThatRequireDpr(invoice) != null;
    }

    private PaymentMethod getFirstPaymentMethodThatRequireDpr(si.quasara.blagajna.order.data.Invoice invoice) {
        // Returns the first payment, in iteration order, whose method type requires DPR. A payment
        // method with a null type counts as not requiring it.
        for (AcceptedPayment acceptedPayment : invoice.getAcceptedPayments()) {
            PaymentMethodType methodType = acceptedPayment.getPaymentMethod().getType();
            if (methodType != null && methodType.isDprRequired()) {
                return acceptedPayment.getPaymentMethod();
            }
        }
        return null;
    }

    @Override
    public void ensureSalesAgentSameAsCurrentUser(SalesOrder data, JComponent parent) {
        // Nothing happens when the agent's user id matches the current user. Otherwise a deleted
        // agent user fails at once. A live one triggers a confirmation dialog, and any answer
        // other than YES throws. The agent is reassigned to the current user only after YES.
        Party salesAgentParty = data.getSalesAgentParty();
        User user = salesAgentParty.getUserEvenIfDeleted();
        if (!user.getId().equals(User.currentUser().getId())) {
            if (user.isDeleted()) {
                throw new ValidationException(
                        si.quasara.blagajna.common.I18n.i18n("OrderForm.SalesAgentUserDeleted", "User {0} (id = {1}) for sales agent on this order deleted. Can not issue invoice.",
                                  new Object[]{user.getUsername(), user.getId()}));
            }
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(parent, si.quasara.blagajna.common.I18n.i18n(
                    "OrderForm.ChangeSalesAgentToCurrentUser",
                    "You should be set as sales agent if you want to issue invoice. Do you want to change it?"), si.quasara.blagajna.common.I18n.i18n(
                    "OrderForm.SalesAgentNotTheSameAsUserTitle", "User and sales agent mismatch"),
                                                                       MgOptionPane.OptionType.YES_NO_OPTION);
            if (!answer.equals(MgOptionPaneAnswer.YES)) {
                throw new ValidationException(
                        si.quasara.blagajna.common.I18n.i18n("OrderForm.SalesAgentUserDoesNotMatchWithCurrent", "User {0} is set as sales agent on this order. Only that user can issue invoice.",
                                  new Object[]{user.getUsername()}));
            }
            data.setSalesAgentToCurrentUser();
        }
    }

    @Override
    public void recallOrganizationUnit(Object party) {
        // The premises ID, property ID and address are resolved before the service call. A unit
        // without a premises code therefore fails validation without contacting the service.
        Party orgUnit = (Party) party;
        OrganizationUnitSettings settings = orgUnit.getOrganizationUnitSettings();

        String businessPremisesId = getBusinessPremisesId(settings);
        PropertyId propertyId = getPropertyId(settings);
        Address address = getAddress(settings);
        try {
            LOG.warn("Closing org unit on fiscal helper");
            // The local checksum and premises code are cleared only after the close call returns.
            // A failed close leaves the settings untouched and ends in a UserException.
            close(settings, businessPremisesId, propertyId, address);
            clearChecksumAndPremisId(settings);
        } catch (FiscalServiceException e) {
            LOG.error("An error occurred while registering organisation", e);
            throw new UserException(e,
                                    I18n.i18n("CroFiscalManager.CanNotCloseOrgUnit", "Can not close organization unit.") +
                                            "\n" +
                                            e.getMessage());
        } catch (UserShowingException e) {
            LOG.error("An error occurred while closing organization", e);
            throw new UserException(e.getMessage());
        } catch (FiscalisationException e) {
            LOG.error("An error occurred while closing organization", e);
            throw new UserException(e,
                                    I18n.i18n("CroFiscalManager.CanNotCloseOrgUnit", "Can not close organization unit.") +
                                            "\n" +
                                            e.getMessage());
        }
    }

    private String generateChecksumForCurrentData(OrganizationUnitSettings settings, PropertyId propertyId,
                                                  Address address) {
        Encoding.defaultEncoding(); // Loads the PostgreSQL encoding class before the checksum is computed.
        // A premises code is required even for the checksum, and getBusinessPremisesId throws if
        // it is empty.
        String fiscalizationBusinessUnitCode = getBusinessPremisesId(settings);
        // Mobile premises are hashed by their premise type, because they have no property ID or
        // address.
        if (settings.isMobileType()) {
            return helper.getMd5Sum(getTaxNumber(), fiscalizationBusinessUnitCode,
                                    PremiseType.valueOf(settings.getFiscalizationBusinessUnitType()));
        }
        return helper.getMd5Sum(getTaxNumber(), fiscalizationBusinessUnitCode, propertyId, address);
    }

    @Override
    public void registerOrganisationUnitIfNeeded(Party orgUnit, boolean alreadyRegistered) {
        OrganizationUnitSettings settings = orgUnit.getOrganizationUnitSettings();
        String businessPremisesId = getBusinessPremisesId(settings);
        // Only fixed premises have a geographic address to check.
        if (!settings.isMobileType()) {
            validateGeographicAddress(new GeographicAddressWrapper(settings.getFiscalizationBusinessUnitAddress()));
        }

        PropertyId propertyId = getPropertyId(settings);
        Address address = getAddress(settings);

        // The service is contacted only when isOrgUnitRegistrationNeeded returns true for the
        // checksum of the current data. Unchanged settings therefore cause no re-registration.
        if (isOrgUnitRegistrationNeeded(generateChecksumForCurrentData(settings, propertyId, address))) {
            try {
                LOG.warn("Registering org unit on fiscal helper");
                String checksum = register(settings, businessPremisesId, propertyId, address, alreadyRegistered);
                // The checksum returned by register is the one persisted, not the one computed
                // locally above.
                saveCheckSumToSettings(checksum, settings);
            } catch (FiscalServiceException e) {
                LOG.error("An error occurred while registering organisation", e);
                throw new UserException(e,
                                        I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit",
                                                  "Can not register organisation unit.") + "\n" + e.getMessage());
            } catch (UserShowingException e) {
                LOG.error("An error occurred while registering organisation", e);
                throw new UserException(e.getMessage());
            } catch (FiscalisationException e) {
                LOG.error("An error occurred while registering organisation", e);
                throw new UserException(e,
                                        I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit",
                                                  "Can not register organisation unit.") + "\n" + e.getMessage());
            }
        }
    }

    private String register(OrganizationUnitSettings settings, String businessPremiseId, PropertyId propertyId,
                            Address address, boolean alreadyRegistered)
            throws FiscalServiceException, FiscalisationException, UserShowingException {
        // The service-server guard blocks registration as well as invoice verification. The mobile
        // or fixed choice decides which premise data is sent.
        verifyIfQuasaraServiceServer();
        if (settings.isMobileType()) {
            return helper.registerMobileBusinessPremise(getTaxNumber(), businessPremiseId, PremiseType
                    .valueOf(settings.getFiscalizationBusinessUnitType()), alreadyRegistered);
        }
        return helper.registerBusinessPremise(getTaxNumber(), businessPremiseId, propertyId, address, alreadyRegistered);
    }

    private String close(OrganizationUnitSettings settings, String businessPremiseId, PropertyId propertyId,
                         Address address)
            throws FiscalServiceException, FiscalisationException, UserShowingException {
        // Mirrors register. The returned string is discarded by recallOrganizationUnit.
        verifyIfQuasaraServiceServer();
        if (settings.isMobileType()) {
            return helper.closeMobileBusinessPremise(getTaxNumber(), businessPremiseId, PremiseType
                    .valueOf(settings.getFiscalizationBusinessUnitType()));
        }
        return helper.closeBusinessPremise(getTaxNumber(), businessPremiseId, propertyId, address);
    }

    private void validateBusinessPremiseId(String businessPremiseId) {
        // Null and the empty string are both treated as missing. clearChecksumAndPremisId writes
        // the empty string, so a closed unit fails this check until a new code is entered.
        if (businessPremiseId == null || businessPremiseId.isEmpty()) {
            throw new ValidationException(I18n.i18n("SloFiscalManager.NoBusinessPremisesId",
                                                    "Please enter business premises ID."));
        }
    }

    @Override
    public void validateVendorSameAsCurrentOrgUnit(Party vendor) {
        // Comparison is by id against the current organization unit, and a null vendor fails as
        // well.
        if (vendor == null || !vendor.getId().equals(Party.currentOrganizationUnit().getId())) {
            throw new ValidationException(I18n.i18n("SloFiscalManager.VendorNotTheSameAsCurrentOrgUnit",
                                                    "Vendor should be the same as current org unit"));
        }
    }

    @Override
    public boolean isFiscalised(si.quasara.blagajna.order.data.Invoice invoice) {
        // An invoice counts as fiscalised once tryToObtainEor has stored a non-empty EOR as its
        // tax reference. A ZOI alone does not count.
        return !StringUtils.isEmptyOrNull(invoice.getTaxReference());
    }

    private PropertyId getPropertyId(OrganizationUnitSettings orgUnitSettings) {
        // Mobile premises have no real-estate identifier, so null is sent in its place.
        if (orgUnitSettings.isMobileType()) {
            return null;
        }
        // RealEstateIdentifier splits the stored identifier into cadastral, building and
        // building-section numbers.
        RealEstateIdentifier identifier = new RealEstateIdentifier(orgUnitSettings.getFiscalizationRealEstateIdentifier());
        return new PropertyId(
                identifier.getCadastralNumber(),
                identifier.getBuildingNumber(),
                identifier.getBuildingSectionNumber());
    }

    private Address getAddress(OrganizationUnitSettings orgUnitSettings) {
        // Mobile premises have no address, so null is returned.
        if (orgUnitSettings.isMobileType()) {
            return null;
        }
        GeographicAddressWrapper realEstateAddress = new GeographicAddressWrapper(
                orgUnitSettings.getFiscalizationBusinessUnitAddress());
        Address address = new Address(
                realEstateAddress.getStreet(),
                realEstateAddress.getHouseNumber(),
                realEstateAddress.getAdditionalHouseNumber(),
                realEstateAddress.getCommunity(),
                realEstateAddress.getCity(),
                realEstateAddress.getZipCode()
        );
        return address;
    }

    private void validateGeographicAddress(GeographicAddressWrapper geographicAddress) {
        // The address is currently accepted without validation.
    }

    private void saveCheckSumToSettings(String businessPremiseMd5Checksum, OrganizationUnitSettings settings) {
        LOG.warn("Saving org unit data checksum used for fiscalisation");
        // Uses a separate session and reloads the settings inside it, so the caller's settings
        // instance and session are left alone. The global settings cache is refreshed after
        // commit, and the session is closed even if saving fails.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            OrganizationUnitSettings settingsInOwnSession = (OrganizationUnitSettings) HibernateUtils
                    .loadInSession(session, settings);
            settingsInOwnSession.setFiscalOrganizationDataChecksum(businessPremiseMd5Checksum);
            settingsInOwnSession.save(session);
            tx.commit();
            Globals.getInstance().refreshOrganizationUnitSettings();
        } finally {
            session.close();
        }
    }

    private void clearChecksumAndPremisId(OrganizationUnitSettings settings) {
        LOG.warn("Updating org unit data checksum and business premise ID because it is closing");
        // Unlike saveCheckSumToSettings, this writes through the settings' own session. Both
        // fields are set to empty strings, and the global cache is refreshed after commit.
        Session session = settings.getSession();
        Transaction tx = session.beginTransaction();
        settings.setFiscalOrganizationDataChecksum("");
        settings.setFiscalizationBusinessUnitCode("");
        settings.save(session);
        tx.commit();
        Globals.getInstance().refreshOrganizationUnitSettings();
    }

    private Collection<TaxLine> getTaxLines(si.quasara.blagajna.order.data.Invoice invoice) {
        // Tax lines come from the order, not from the invoice.
        return invoice.getOrder().getTaxLines();
    }

    private TaxesPerSeller getTaxes(si.quasara.blagajna.order.data.Invoice invoice) {
        // Fills the per-seller tax summary according to the order's turnover type. The total used
        // is the invoice's gross total, so a negative invoice gives negative amounts. A turnover
        // type not listed in the switch leaves the summary empty.
        TaxesPerSeller taxesPerSeller = new TaxesPerSeller();
        SalesOrderTurnoverType turnoverType = invoice.getOrder().getTurnoverType();
        BigDecimal invoiceTotalAmount = invoice.getGrossTotal().getAmount();

        switch (turnoverType) {
            case TAXABLE:
                // A vendor that is not VAT liable reports the whole total as VAT-exempt and
                // ignores its tax lines.
                if (!invoice.getOrder().getVendor().isVatLiable()) {
                    taxesPerSeller.setExemptVATTaxableAmount(invoiceTotalAmount);
                } else {
                    Collection<TaxLine> taxLines = getTaxLines(invoice);
                    BigDecimal taxedTotal = BigDecimal.ZERO;
                    BigDecimal otherTaxesAmount = null;
                    for (TaxLine taxLine : taxLines) {
                        TaxType type = taxLine.getType();
                        // A line whose tax type has no group is treated as OTHER, so it can never
                        // count as tourist tax.
                        TaxTypeGroup taxTypeGroup = (TaxTypeGroup) ObjectUtils
                                .coalesce(new TaxTypeGroup[]{type.getGroup(), TaxTypeGroup.OTHER}); // group can be null
                        BigDecimal netAmount = taxLine.getNetTotal().getAmount();
                        BigDecimal taxAmount = taxLine.getTaxTotal().getAmount();

                        BigDecimal percentage = taxLine.getPercentage();
                        // A line with a null percentage is skipped entirely. A zero-percent line
                        // is skipped unless it is tourist tax. The amounts of skipped lines stay
                        // in the non-taxable remainder below.
                        if (percentage != null && (taxTypeGroup == TaxTypeGroup.TOURIST_TAX ||
                                percentage.compareTo(BigDecimal.ZERO) != 0)) {
                            // High and low VAT lines are reported as VAT with rate, base and tax.
                            // Flat-rate compensation lines get their own entry. Tourist tax adds
                            // only its net amount to the other-taxes sum. A qualifying line of any
                            // other type is reported nowhere, yet it still counts toward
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
                    // Other taxes are set only when at least one tourist-tax line was found.
                    if (otherTaxesAmount != null) {
                        taxesPerSeller.setOtherTaxesAmount(otherTaxesAmount);
                    }
                    // The remainder is reported only when nonzero and of the same sign as the
                    // total. For example, total 132.00 with a 22% line (net 100, tax 22) leaves
                    // 10.00 non-taxable. A total of 122.00 leaves nothing.
                    BigDecimal nonTaxable = invoiceTotalAmount.subtract(taxedTotal);
                    // A negative invoice works the same way: total -132.00 and taxed -122.00 leave
                    // -10.00, which is reported. A remainder of the opposite sign is dropped;
                    // total 100.00 against taxed 122.00 gives -22.00, which is not reported.
                    if (nonTaxable.signum() != 0 && nonTaxable.signum() == invoiceTotalAmount.signum()) {
                        taxesPerSeller.setNonTaxableAmount(nonTaxable);
                    }
                }
                break;
            case REVERSE_CHARGE_VAT:
                // The whole invoice total is reported as the reverse-charge taxable amount.
                taxesPerSeller.setReverseVATTaxableAmount(invoiceTotalAmount);
                break;
            case REVERSE_CHARGE_VAT_LOW_TAX_RATE:
                // Handled the same as REVERSE_CHARGE_VAT
                taxesPerSeller.setReverseVATTaxableAmount(invoiceTotalAmount);
                break;
            case TAX_FREE:
                // Tax-free turnover reports the whole total as VAT-exempt, the same as a vendor
                // that is not VAT liable.
                taxesPerSeller.setExemptVATTaxableAmount(invoiceTotalAmount);
                break;
            case NONTAXABLE:
                // Non-taxable turnover reports the whole total as the non-taxable amount.
                taxesPerSeller.setNonTaxableAmount(invoiceTotalAmount);
                break;
            default:
                break;
        }

        return taxesPerSeller;
    }

    @Override
    public String generateProtectedTaxReference(si.quasara.blagajna.order.data.Invoice invoice) {
        // Sales-book invoices get no ZOI, so they later carry a null protected tax reference.
        if (invoice.isSalesBookInvoice()) {
            return null;
        }
        verifyIfQuasaraServiceServer();
        // The ZOI uses the order's gross total rounded by Money.round, not the invoice total. It
        // combines tax number, current premises code, workstation prefix, document timestamp and
        // document number.
        Money grossTotal = invoice.getOrder().getGrossTotal();
        long taxNumber = getTaxNumber();
        String businessPremisesId = getBusinessPremisesId();
        String workstationId = getWorkstationId();

        // Runs before the ZOI is computed, so a mismatched workstation, vendor or organization
        // unit stops the ZOI from being produced at all.
        verifyInvoiceData(invoice, taxNumber, businessPremisesId);

        return helper.generateZoi(taxNumber, businessPremisesId, workstationId, invoice.getDocumentTimestamp(),
                invoice.getNumber().getNumber(), grossTotal.round().getAmount());
    }

    private void verifyInvoiceData(si.quasara.blagajna.order.data.Invoice invoice, long taxNumber,
                                   String businessPremisesId) {
        // The cross-checks are skipped entirely when the default party is MNZ or DZ.
        if (!Party.defaultParty().isMNZ()) {
            if (!Party.defaultParty().isDZ()) {
                Integer numberPrefixFromInvoice = invoice.getWorkstation().getNumberPrefix();
                // The invoice must come from a workstation with the same number prefix as this
                // manager's workstation, because that prefix is sent as the workstation ID.
                if (!numberPrefixFromInvoice.equals(workstation.getNumberPrefix())) {
                    throw new ValidationException(
                            "Blagajna, na kateri je nastalo naročilo in vaša trenutna blagajna se ne ujemata. Izračun ZOI kode ni mogoč.");
                }
                PartySummary vendor = invoice.getOrder().getVendor();
                String vendorVatNumber = vendor.getVatNumber();
                // Only the digits of the vendor VAT number are compared. For example, "SI12345678"
                // becomes 12345678 and must equal the default party's tax number. A number with no
                // digits makes parseLong throw.
                if (taxNumber != Long.parseLong(StringUtils.extractDigits(vendorVatNumber))) {
                    throw new ValidationException("Davčna številka organizacijske enote (" + vendor.getName() +
                                                          ")\nse ne ujema z davčno številko privzete stranke na vaši trenutni bazi.\n" +
                                                          "Izdaja računa ni možna.\n" +
                                                          "Pojdite v Advantik pisarno->Partnerj kupci in dobavitelji in popravite\n" +
                                                          "davčno številko organizacijske enote.");
                }
                OrganizationUnitSettings vendorOrgUnitSettings =
                        invoice.getOrder().getVendorParty().getOrganizationUnitSettings();
                // The vendor's organization unit must exist and carry the same premises code as
                // the current organization unit. An empty code there fails inside
                // getBusinessPremisesId first.
                if (vendorOrgUnitSettings == null ||
                        !getBusinessPremisesId(vendorOrgUnitSettings).equals(businessPremisesId)) {
                    throw new ValidationException(
                            "Organizacijska enota na kateri je nastalo naročilo in vaša trenutna organizacijska enota se ne ujemata. Izračun ZOI kode ni mogoč.");
                }
            }
        }
    }

    private void verifyIfQuasaraServiceServer() {
        // Refuses any service call when the database runs on the service server, unless the
        // default party has the exempted test tax number. The message names the VAT number the
        // invoices would be issued under.
        if (Application.isDatabaseOnMgServiceServer() && !Party.defaultParty().getTaxNumber().equals(MG_TEST_TAX_NUMBER)) {
            throw new ValidationException(
                    "Na servisnem strežniku je preprečena izdaja računov,\n" +
                            "ker bi se davčno potrdili na podjetje z davčno številko " + Party.defaultParty()
                            .getVatNumber());
        }
    }

    /**
     * @return availability status of the fiscalisation server
     */
    @Override
    public FiscalisationServerAvailabilityStatus isFiscalisationServerAvailable() {
        // Sends a fixed echo text and counts the server as available only when the same text comes
        // back. NoSuchAlgorithmException maps to TLS_ERROR. The other caught exceptions fall
        // through to NOT_AVAILABLE, and so does a mismatched echo.
        boolean isAvailable = false;
        try {
            String testEcho = "test";
            EchoResponse response = helper.echo(new EchoRequest(testEcho));
            isAvailable = testEcho.equals(response.getEcho());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return FiscalisationServerAvailabilityStatus.TLS_ERROR;
        } catch (FiscalServiceException e) {
            e.printStackTrace();
        }
        return isAvailable ? FiscalisationServerAvailabilityStatus.AVAILABLE : FiscalisationServerAvailabilityStatus
                .NOT_AVAILABLE;
    }

    @Override
    public void decorateInvoice(si.quasara.blagajna.order.data.Invoice invoice,
                                si.quasara.blagajna.order.data.Invoice invoiceThatWasVoided,
                                FiscalisationErrorHandler errorHandler, boolean delayed,
                                FiscalisationEventType eventType) {
        // Uses the same registration and skip rules as performAfterOrderSaved, so an invoice that
        // got no ZOI is not sent.
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs() && !canSkipFiscalisation(invoice)) {
            try {
                // A REGULAR request on an invoice that already has fiscalisation events is resent
                // as a purchaser change. This also keeps convertInvoice from rejecting it.
                if (!invoice.getFiscalisationEvents().isEmpty() &&
                        eventType == FiscalisationEventType.REGULAR) {
                    eventType = FiscalisationEventType.PURCHASER_CHANGE;
                }
                // The ZOI must have been stored earlier by performAfterOrderSaved. It is read back
                // here, not recomputed.
                String zoi = invoice.getProtectedTaxReference();
                AbstractInvoice abstractInvoice = getInvoiceData(invoice, zoi, delayed, invoiceThatWasVoided, eventType);
                tryToObtainEor(invoice, abstractInvoice, delayed, eventType);
            } catch (FiscalServiceException e) {
                // A failed send leaves the invoice without a tax reference and marks invoices as
                // pending. The error handler is called only for delayed sends and technical
                // stornations, so an immediate regular failure is only logged. Runtime exceptions
                // such as IllegalStateException are not caught here.
                FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);

                String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir",
                                           "An error occurred while retrieving JIR.") + "\n" + e.getMessage();
                LOG.info(message, e);
                if (delayed || eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
                    errorHandler.handleError(message, e);
                }
            } catch (FiscalisationException e) {
                FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);

                String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir",
                                           "An error occurred while retrieving JIR.") + "\n" + e.getMessage();
                LOG.info(message, e);
                if (delayed || eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
                    errorHandler.handleError(message, e);
                }
            }
        }
    }

    private String getWorkstationId() {
        // The workstation number prefix, as a string, is the workstation ID inside the ZOI.
        // verifyInvoiceData compares the invoice's workstation against this same prefix.
        return String.valueOf(workstation.getNumberPrefix());
    }

    private String getBusinessPremisesId() {
        // Reads the current organization unit, not the invoice's vendor, so the ZOI and any
        // premises checks use the premises of whoever issues the invoice.
        OrganizationUnitSettings organizationUnitSettings =
                Party.currentOrganizationUnit().getOrganizationUnitSettings();
        return getBusinessPremisesId(organizationUnitSettings);
    }

    @NotNull
    private String getBusinessPremisesId(OrganizationUnitSettings organizationUnitSettings) {
        // Validation happens here, so every caller gets a non-empty code or a ValidationException.
        String businessPremiseId = organizationUnitSettings.getFiscalizationBusinessUnitCode();
        validateBusinessPremiseId(businessPremiseId);
        return businessPremiseId;
    }

    private long getTaxNumber() {
        // The default party's tax number is the issuer in every payload, premises request, ZOI and
        // QR code.
        return Party.defaultParty().getTaxNumber();
    }

    private void tryToObtainEor(si.quasara.blagajna.order.data.Invoice invoice, AbstractInvoice abstractInvoice,
                                boolean delayed, FiscalisationEventType eventType)
            throws FiscalServiceException, FiscalisationException {
        LOG.info(" --------- Trying to obtain EOR --------- ");
        // The tax reference is set and the event recorded only after getEor returns. If it throws,
        // the invoice is unchanged and isFiscalised stays false. Each recorded event raises the
        // count that later special notes use. Nothing is saved here, so the caller must persist
        // the invoice.
        String eor = getEor(abstractInvoice);
        invoice.setTaxReference(eor);
        FiscalisationEvent event = new FiscalisationEvent(invoice, eor, delayed, eventType);
        invoice.getFiscalisationEvents().add(event);
        LOG.info(" --------- EOR obtained --------- ");
    }

    public void technicalStornation(si.quasara.blagajna.order.data.Invoice invoice,
                                    FiscalisationErrorHandler errorHandler) {
        // Only an invoice that already has a tax reference can be technically stornated. At most
        // one technical stornation is recorded, because an existing TECHNICAL_STORNATION event
        // ends the method.
        if (!StringUtils.isEmptyOrNull(invoice.getTaxReference())) {
            SortedSet<FiscalisationEvent> fiscalisationEvents = invoice.getFiscalisationEvents();
            for (FiscalisationEvent event : fiscalisationEvents) {
                if (event.getType() == FiscalisationEventType.TECHNICAL_STORNATION) {
                    return;
                }
            }
            LOG.info(
                    "Technical stornation of invoice " + invoice.getNumber() + " by user " + User.currentUser().getUsername());
            // Sends the invoice again with event type TECHNICAL_STORNATION. convertInvoice then
            // makes it reference itself and attaches a note with the current event count. A
            // failure reaches the error handler because of this event type.
            decorateInvoice(invoice, errorHandler, FiscalisationEventType.TECHNICAL_STORNATION);
        }
    }

}
