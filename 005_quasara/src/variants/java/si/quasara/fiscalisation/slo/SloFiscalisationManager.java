/*
 * Fiscalises Slovenian invoices. It turns an order invoice into a JSON-model invoice and sends it
 * through FiscalisationHelper to obtain an EOR, which is stored on the invoice together with a
 * FiscalisationEvent. The constructor builds a SigningHelper from the certificate in global
 * settings and a FiscalisationHelper set up with timeouts and an access location, then asks for
 * premise registration. The ZOI comes first: performAfterOrderSaved stores it, and decorateInvoice
 * later reads it back when building the request. Registering and closing a business premise share
 * a checksum and premise code kept in OrganizationUnitSettings. Many helpers read the current
 * organisation unit and the default party rather than the invoice.
 */
package si.quasara.fiscalisation.slo;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationStatus;
import si.quasara.fiscalisation.FiscalisationStatusChecker;
import si.quasara.fiscalisation.slo.data.json.AbstractInvoice;
import si.quasara.fiscalisation.slo.data.json.Address;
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

public class SloFiscalisationManager extends FiscalisationManager {

    public static final String REPORT_TO_QUASARA_URL = "http://updates.vendor.example/pos/markslofiscal.cgi";
    /**
     * Connection and socket timeouts in milliseconds. They are used only when the
     * FursConnectionTimeoutMs or FursSocketTimeoutMs configuration keys are absent.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 5000;

    /**
     * The only default-party tax number the service-server check still lets through when the
     * database runs on a service server.
     */
    public static final long MG_TEST_TAX_NUMBER = 10090282;

    /**
     * Built once in the constructor. The helper field wraps it and carries every remote call, ZOI,
     * QR code and checksum computation in this class.
     */
    private SigningHelper signingHelper;
    private FiscalisationHelper helper;

    /**
     * Local-time timestamp to the second with no zone. It is shared statically and used only to
     * format the date inside purchaser-change special notes.
     */
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * The helper must exist before registerOrganisationUnitIfNeeded runs, because registration and
     * checksum computation go through it. A certificate read failure becomes a ValidationException
     * that appends the IO message to a localised text. A UserShowingException message is passed on
     * unchanged as a ValidationException.
     */
    public SloFiscalisationManager(Workstation workstation) {
        super(workstation);

        try {
            this.signingHelper = getSigningHelper();
            helper = new FiscalisationHelper(signingHelper, getClientAccessLocation(),
                    Configuration.getIntProperty("FursConnectionTimeoutMs", DEFAULT_CONNECTION_TIMEOUT),
                    Configuration.getIntProperty("FursSocketTimeoutMs", DEFAULT_SOCKET_TIMEOUT));

            registerOrganisationUnitIfNeeded();

        } catch (IOException e) {
            throw new ValidationException(I18n.i18n("CroFiscalManager.CanNotReadCertificate",
                    "Can not read certificate.") + "\n" + e.getMessage());
        } catch (UserShowingException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    /**
     * The checks run in order and the first match wins. An MNZ default party gets MNZ even when
     * UseQuasaraProxyForDPR is true. Otherwise the flag selects FOREIGN, and with the flag absent
     * or false the result is DOMESTIC.
     */
    private ClientAccessLocation getClientAccessLocation() {
        if (Party.defaultParty().isMNZ()) {
            return ClientAccessLocation.MNZ;
        }
        if (Configuration.getBooleanProperty("UseQuasaraProxyForDPR", false)) {
            return ClientAccessLocation.FOREIGN;
        }
        return ClientAccessLocation.DOMESTIC;
    }

    /**
     * validateCertificateSet runs first, so an unset certificate reports the settings message
     * before any parsing is tried. A wrong password is turned into a UserException with a
     * localised message. Read errors propagate as IOException, which the constructor converts.
     */
    private SigningHelper getSigningHelper() throws IOException {
        validateCertificateSet();
        try {
            CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
            return new SigningHelper(certData.getCert(), certData.getPassword(), getTaxNumber());
        } catch (BadPasswordException e) {
            throw new UserException(I18n.i18n("CroFiscalManager.CertFilePasswordNotValid",
                "Incorrect password for certificate."));
        }
    }

    /**
     * Reads the same global CertData that getSigningHelper later uses, so both see one certificate
     * source.
     */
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
     * The service-server check runs before dispatch, so nothing is sent from a blocked database.
     * The request type decides which helper call is made: Invoice goes to verifyInvoice and
     * SalesBookInvoice to verifySalesBookInvoice. Any other AbstractInvoice subtype is a
     * programming error.
     */
    private String getEor(AbstractInvoice invoice) throws FiscalServiceException, FiscalisationException {
        verifyIfQuasaraServiceServer();

        if (invoice instanceof Invoice) {
            return (helper.verifyInvoice((Invoice) invoice));
        } else if (invoice instanceof SalesBookInvoice) {
            return (helper.verifySalesBookInvoice((SalesBookInvoice) invoice));
        } else {
            throw new IllegalStateException("Unknown invoice implementation");
        }
    }

    /**
     * Validates the sales agent before converting, so an invalid agent stops the request before
     * any JSON model is built. Sales-book invoices skip ZOI, references and event handling;
     * ordinary invoices get all of them. Both kinds then receive the same per-seller tax
     * breakdown.
     */
    private AbstractInvoice getInvoiceData(si.quasara.blagajna.order.data.Invoice invoice,
            String zoi, boolean delayed, si.quasara.blagajna.order.data.Invoice orderToVoid,
            FiscalisationEventType eventType)
            throws FiscalisationException {

        PartySummary salesAgent = invoice.getSalesAgent();
        validateSalesAgent(salesAgent, invoice.getSalesAgentPublicName());

        AbstractInvoice converted = (invoice.isSalesBookInvoice()) ?
                convertSalesBookInvoice(invoice) :
                convertInvoice(invoice, zoi, delayed, orderToVoid, salesAgent, eventType);

        converted.addTaxesPerSeller(getTaxes(invoice));

        // The customer VAT number is attached only for VAT invoices whose purchaser has a
        // non-null, non-empty VAT number. Otherwise the field is left unset.
        if (invoice.isVatInvoice()) {
            String customerVatNumber = invoice.getPurchaser().getVatNumber();
            if (customerVatNumber != null && !customerVatNumber.isEmpty()) {
                converted.setCustomerVatNumber(customerVatNumber);
            }
        }
        return converted;
    }

    /**
     * The identifier is built from the document prefix, the number prefix and the sequential
     * number. For a foreign operator the operator tax number is null and a flag is set. Otherwise
     * the sales agent's VAT number must parse as a plain long. A non-numeric value throws
     * NumberFormatException, which the catch blocks in decorateInvoice do not handle.
     */
    @NotNull
    private Invoice convertInvoice(si.quasara.blagajna.order.data.Invoice invoice, String zoi, boolean delayed,
            si.quasara.blagajna.order.data.Invoice orderToVoid, PartySummary
            salesAgent, FiscalisationEventType eventType) throws FiscalisationException {

        DocumentNumber number = invoice.getNumber();
        InvoiceIdentifier invoiceIdentifier = new InvoiceIdentifier(number.getPrefix(),
                String.valueOf(number.getNumberPrefix()),
                String.valueOf(number.getNumber()));

        boolean foreignOperator = salesAgent.getParty().isForeignOperator();
        Invoice invoiceData = new Invoice(
                getTaxNumber(),
                invoice.getDocumentTimestamp(),
                invoice.getGrossTotal().getAmount(),
                NumberingStructure.B, invoiceIdentifier,
                (foreignOperator) ? null : Long.valueOf(Long.parseLong(salesAgent.getVatNumber())),
                zoi,
                delayed);
        if (foreignOperator) {
            invoiceData.setForeignOperator(true);
        }

        // A credit invoice with a negative total but no orderToVoid still gets a reference:
        // setReferenceInvoice then looks up the invoice of the order this one replaced.
        if (orderToVoid != null || invoice.getGrossTotal().isNegative()) {
            setReferenceInvoice(invoice, orderToVoid, invoiceData);
        }

        // Purchaser changes and technical stornos reference the invoice itself, by calling
        // setReferenceInvoices again after any earlier reference from the void path.
        if (eventType == FiscalisationEventType.PURCHASER_CHANGE) {
            setReferenceInvoice(invoice, invoice, invoiceData);

            invoiceData.setSpecialNotes(getAmendPurchaserSpecialNotes(invoice, delayed));

        } else if (eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
            setReferenceInvoice(invoice, invoice, invoiceData);

            // The storno sequence number is the count of events recorded before this attempt,
            // because tryToObtainEor adds the new event only after the EOR arrives. An invoice
            // with one REGULAR event produces sequence 1.
            invoiceData.setSpecialNotes(new TechnicalStornoSpecialNotes(
                    invoice.getFiscalisationEvents().size(), new Date()).getNote());

        } else if (!invoice.getFiscalisationEvents().isEmpty()) {
            throw new FiscalisationException(new IllegalStateException("Event type is " + eventType
                    + " but there are fiscalisation events on this invoice."));
        }
        return invoiceData;
    }

    /**
     * Identifies the invoice by its sales-book invoice, set and serial numbers, and passes the
     * document prefix separately. No ZOI, operator, reference or special note is set for this
     * kind.
     */
    private SalesBookInvoice convertSalesBookInvoice(si.quasara.blagajna.order.data.Invoice invoice) {
        SalesBookIdentifier invoiceIdentifier = new SalesBookIdentifier(
                invoice.getSalesBookInvoiceNumber(),
                invoice.getSalesBookSetNumber(),
                invoice.getSalesBookSerialNumber());
        return new SalesBookInvoice(
                getTaxNumber(),
                invoice.getDocumentTimestamp(),
                invoice.getGrossTotal().getAmount(),
                invoiceIdentifier, invoice.getNumber().getPrefix());
    }

    private String getAmendPurchaserSpecialNotes(si.quasara.blagajna.order.data.Invoice invoice, boolean delayed) {
        // Produces "CHSEQ#" plus the number of existing fiscalisation events, then "DT" plus a
        // DATE_FORMAT timestamp. With two earlier events the note starts "CHSEQ#2DT".
        return "CHSEQ#" + invoice.getFiscalisationEvents().size() +
                "DT" + DATE_FORMAT.format(getAmendDate(invoice, delayed));
    }

    /**
     * For a delayed send the note carries the time of the latest purchaser amendment rather than
     * the retry time. When the send is not delayed, or no such amendment exists, the current time
     * is used.
     */
    private Date getAmendDate(si.quasara.blagajna.order.data.Invoice invoice, boolean delayed) {
        if (delayed) {
            AmendPartySummaryEvent event = findLatestAmendPurchaserEvent(invoice);
            if (event != null) {
                return event.getTimestamp();
            }
        }
        return new Date();
    }


    /**
     * Scans every order event and keeps only purchaser-role AmendPartySummaryEvents. A later event
     * replaces the kept one only when its timestamp is strictly later, so on equal timestamps the
     * first seen is kept. Returns null when the order has no such event.
     */
    private AmendPartySummaryEvent findLatestAmendPurchaserEvent(si.quasara.blagajna.order.data.Invoice invoice) {
        AmendPartySummaryEvent latestEvent = null;
        for (OrderEvent event : invoice.getOrder().getEvents()) {

            if (event instanceof AmendPartySummaryEvent) {
                AmendPartySummaryEvent amendPartySummaryEvent = (AmendPartySummaryEvent) event;

                if (amendPartySummaryEvent.getRole() == PartySummaryRoleInOrder.PURCHASER) {

                    if (latestEvent == null ||
                            latestEvent.getTimestamp().before(amendPartySummaryEvent.getTimestamp())) {
                        latestEvent = amendPartySummaryEvent;
                    }
                }
            }
        }
        return latestEvent;
    }

    /**
     * A null reference is resolved through the replaced order. A reference is written only when
     * the target was found and both invoices are fiscal invoices. Otherwise nothing is set and no
     * error is raised. The written list always holds exactly one entry.
     */
    private void setReferenceInvoice(si.quasara.blagajna.order.data.Invoice invoice,
            si.quasara.blagajna.order.data.Invoice referencedInvoice, Invoice invoiceData) {
        if (referencedInvoice == null) {
            referencedInvoice = findInvoiceToVoid(invoice);
        }
        if (referencedInvoice != null && invoice.isFiscalInvoice() && referencedInvoice.isFiscalInvoice()) {

            DocumentNumber referenceInvoiceNumber = referencedInvoice.getNumber();
            InvoiceIdentifier referenceInvoiceIdentifier = new InvoiceIdentifier(
                    referenceInvoiceNumber.getPrefix(),
                    String.valueOf(referenceInvoiceNumber.getNumberPrefix()),
                    String.valueOf(referenceInvoiceNumber.getNumber()));

            ReferenceInvoice reference = new ReferenceInvoice(referenceInvoiceIdentifier,
                    referencedInvoice.getDocumentTimestamp());

            ArrayList<ReferenceInvoice> referenceInvoices = new ArrayList<>();
            referenceInvoices.add(reference);

            invoiceData.setReferenceInvoices(referenceInvoices);
        }
    }

    private si.quasara.blagajna.order.data.Invoice findInvoiceToVoid(si.quasara.blagajna.order.data.Invoice invoice) {
        // Uses the invoice's own Hibernate session for the lookup. Returns null when the order
        // replaced nothing or the DAO finds no such order.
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

    @Override
    public QrCode getQrCode(si.quasara.blagajna.order.data.Invoice invoice) {
        // The QR payload combines the default party tax number, the stored ZOI and the document
        // timestamp. It therefore depends on performAfterOrderSaved having stored a ZOI.
        return helper.generateQrCode(
                getTaxNumber(),
                invoice.getProtectedTaxReference(),
                invoice.getDocumentTimestamp());
    }

    @Override
    public void performInitialChecks() {
        // Issuing is blocked only when all four conditions hold: a fiscal default party, located
        // in Slovenia, the current time past the fixed cutoff, and an organisation unit not yet
        // registered. The localised message is shown to the user as a UserException.
        if (!Party.defaultParty().isNonFiscalParty() && Party.isDefaultPartyInSlovenia()
                && (new Date().after(DateUtils.createDate(2016, Calendar.JANUARY, 2)))
                && !OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {

            throw new UserException(si.quasara.blagajna.common.I18n.i18n("IssueInvoice.After01012016Message", "Od vključno 2. 1. 2016 je stopil v veljavo Zakon o davčnem potrjevanju računov,\n" +
                    "po katerem ni več možno izdajati računov, če ti niso davčno potrjeni.\n" +
                    "Ker niste naredili vseh potrebnih opravil (naložili namenskega digitalnega potrdila,\n" +
                    "vpisali podatkov o poslovnem prostoru), izdaja računov ni možna.\n" +
                    "Vse potrebne podatke vpišete v manager meniju."));
        }

        // Once registered, the current user's party must also pass sales-agent validation before
        // any invoice is issued.
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            validateSalesAgent(si.quasara.blagajna.user.data.User.currentUser().getParty());
        }
    }

    @Override
    public void performAfterOrderSaved(JComponent parent, Session session,
            si.quasara.blagajna.order.data.Invoice invoice) {
        // The ZOI is computed and saved in the caller's session only for a registered organisation
        // unit. Unregistered units keep an invoice with no protected tax reference.
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            invoice.setProtectedTaxReference(generateProtectedTaxReference(invoice));
            invoice.save(session, true);
        }
    }

    /**
     * Compares user ids, so the same person with a different Party object still passes. A deleted
     * sales-agent user is rejected without prompting. Otherwise the user is asked, and any answer
     * other than YES raises a ValidationException. YES replaces the sales agent on the order with
     * the current user.
     */
    @Override
    public void ensureSalesAgentSameAsCurrentUser(SalesOrder data, JComponent parent) {
        Party salesAgentParty = data.getSalesAgentParty();
        User user = salesAgentParty.getUserEvenIfDeleted();
        if (!user.getId().equals(User.currentUser().getId())) {
            if (user.isDeleted()) {
                throw new ValidationException(si.quasara.blagajna.common.I18n.i18n("OrderForm.SalesAgentUserDeleted", "User {0} (id = {1}) for sales agent on this order deleted. Can not issue invoice.",
                        new Object[]{user.getUsername(), user.getId()}));
            }
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(parent, si.quasara.blagajna.common.I18n.i18n("OrderForm.ChangeSalesAgentToCurrentUser", "You should be set as sales agent if you want to issue invoice. Do you want to change it?"),
                    si.quasara.blagajna.common.I18n.i18n("OrderForm.SalesAgentNotTheSameAsUserTitle", "User and sales agent mismatch"), MgOptionPane.OptionType.YES_NO_OPTION);

            if (!answer.equals(MgOptionPaneAnswer.YES)) {
                throw new ValidationException(si.quasara.blagajna.common.I18n.i18n("OrderForm.SalesAgentUserDoesNotMatchWithCurrent", "User {0} is set as sales agent on this order. Only that user can issue invoice.",
                        new Object[]{user.getUsername()}));
            } else {
                data.setSalesAgentToCurrentUser();
            }
        }
    }

    @Override
    public void recallOrganizationUnit(Object party) {
        // The argument must be a Party, or the cast throws. Premise id, property id and address
        // are read before any remote call, so an empty premise code fails here first. Whether the
        // mobile or fixed form is used is decided by the current organisation unit's settings, not
        // by the party passed in.
        Party orgUnit = (Party) party;
        OrganizationUnitSettings settings = orgUnit.getOrganizationUnitSettings();
        String businessPremiseId = getBusinessPremisesId(settings);
        PropertyId propertyId = getPropertyId(settings);
        Address address = getAddress(settings);

        try {
            LOG.warn("Closing org unit on fiscal helper");

            // The checksum returned by close is ignored. Only success matters, after which the
            // stored data is cleared.
            close(settings, businessPremiseId, propertyId, address);

            // Runs only after a successful close, so a failed remote close leaves the checksum and
            // premise code in place.
            clearChecksumAndPremisId(settings);

        } catch (FiscalServiceException e) {
            LOG.error("An error occurred while registering organisation", e);
            throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotCloseOrgUnit",
                    "Can not close organization unit.") + "\n" + e.getMessage());
        } catch (UserShowingException e) {
            LOG.error("An error occurred while closing organization", e);
            throw new UserException(e.getMessage());
        } catch (FiscalisationException e) {
            LOG.error("An error occurred while closing organization", e);
            throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotCloseOrgUnit",
                    "Can not close organization unit.") + "\n" + e.getMessage());
        }
    }

    /**
     * Builds an MD5 over the tax number, the premise code and, for mobile premises, the premise
     * type taken from the stored unit type string. For fixed premises the property id and address
     * are used instead. An unknown type string makes PremiseType.valueOf throw
     * IllegalArgumentException.
     */
    private String generateChecksumForCurrentData(OrganizationUnitSettings settings, PropertyId propertyId,
            Address address) {
        Encoding.defaultEncoding();
        String fiscalizationBusinessUnitCode = getBusinessPremisesId(settings);
        if (isMobileType()) {
            return (helper.getMd5Sum(getTaxNumber(),
                    fiscalizationBusinessUnitCode,
                    PremiseType.valueOf(settings.getFiscalizationBusinessUnitType())));
        } else {
            return helper.getMd5Sum(getTaxNumber(),
                    fiscalizationBusinessUnitCode,
                    propertyId,
                    address);
        }
    }

    @Override
    public void registerOrganisationUnitIfNeeded(Party orgUnit) {

        OrganizationUnitSettings settings = orgUnit.getOrganizationUnitSettings();
        String businessPremisesId = getBusinessPremisesId(settings);

        if (!isMobileType()) {
            // Only fixed premises have a geographic address, so mobile premises skip this step.
            validateGeographicAddress(new GeographicAddressWrapper(settings.getFiscalizationBusinessUnitAddress()));
        }

        PropertyId propertyId = getPropertyId(settings);

        Address address = getAddress(settings);

        if (isOrgUnitRegistrationNeeded(generateChecksumForCurrentData(settings, propertyId, address))) {
            try {
                LOG.warn("Registering org unit on fiscal helper");

                String checksum = register(settings, businessPremisesId, propertyId, address);

                saveCheckSumToSettings(checksum, settings);

            } catch (FiscalServiceException e) {
                LOG.error("An error occurred while registering organisation", e);
                throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit",
                        "Can not register organisation unit.") + "\n" + e.getMessage());
            } catch (UserShowingException e) {
                LOG.error("An error occurred while registering organisation", e);
                throw new UserException(e.getMessage());
            } catch (FiscalisationException e) {
                LOG.error("An error occurred while registering organisation", e);
                throw new UserException(e, I18n.i18n("CroFiscalManager.CanNotRegisterOrgUnit",
                        "Can not register organisation unit.") + "\n" + e.getMessage());
            }
        }
    }

    /**
     * The service-server check runs before any remote call. Mobile premises register with their
     * premise type only; fixed premises send the property id and address. The returned string is
     * the checksum the caller stores.
     */
    private String register(OrganizationUnitSettings settings, String businessPremiseId,
            PropertyId propertyId, Address address)
            throws FiscalServiceException, FiscalisationException, UserShowingException {

        verifyIfQuasaraServiceServer();

        String businessPremiseMd5Checksum;

        if (isMobileType()) {
            businessPremiseMd5Checksum = (helper.registerMobileBusinessPremise(getTaxNumber(),
                    businessPremiseId, PremiseType.valueOf(settings.getFiscalizationBusinessUnitType())));
        } else {
            businessPremiseMd5Checksum = (helper.registerBusinessPremise(getTaxNumber(),
                    businessPremiseId, propertyId, address));
        }

        return businessPremiseMd5Checksum;
    }

    /**
     * Mirrors register with the close calls, and the same service-server check runs first.
     */
    private String close(OrganizationUnitSettings settings, String businessPremiseId, PropertyId propertyId,
            Address address)
            throws FiscalServiceException, FiscalisationException, UserShowingException {

        verifyIfQuasaraServiceServer();

        String businessPremiseMd5Checksum;

        if (isMobileType()) {
            businessPremiseMd5Checksum = (helper.closeMobileBusinessPremise(getTaxNumber(),
                    businessPremiseId, PremiseType.valueOf(settings.getFiscalizationBusinessUnitType())));
        } else {
            businessPremiseMd5Checksum = (helper.closeBusinessPremise(getTaxNumber(),
                    businessPremiseId, propertyId, address));
        }

        return businessPremiseMd5Checksum;
    }

    private void validateBusinessPremiseId(String businessPremiseId) {
        // Null and empty codes are rejected, but a code of only spaces passes. This check guards
        // every path that reads the premise code through getBusinessPremisesId.
        if (businessPremiseId == null || businessPremiseId.isEmpty()) {
            throw new ValidationException(I18n.i18n("SloFiscalManager.NoBusinessPremisesId",
                "Please enter business premises ID."));
        }
    }

    @Override
    public void validateVendorSameAsCurrentOrgUnit(Party vendor) {
        // Compares by id with the current organisation unit. A null vendor is rejected the same
        // way as a different one.
        if (vendor == null || !vendor.getId().equals(Party.currentOrganizationUnit().getId())) {
            throw new ValidationException(I18n.i18n("SloFiscalManager.VendorNotTheSameAsCurrentOrgUnit",
                    "Vendor should be the same as current org unit"));
        }
    }

    @Override
    public boolean isFiscalised(si.quasara.blagajna.order.data.Invoice invoice) {
        // An invoice counts as fiscalised exactly when it holds a non-empty EOR, which
        // tryToObtainEor sets.
        return !StringUtils.isEmptyOrNull(invoice.getTaxReference());
    }

    /**
     * For fixed premises the stored real-estate identifier string is parsed by
     * RealEstateIdentifier into cadastral, building and building-section numbers. Mobile premises
     * have no property id, so null is returned and the helper's mobile overloads are used instead.
     */
    private PropertyId getPropertyId(OrganizationUnitSettings orgUnitSettings) {
        if (isMobileType()) {
            return null;
        } else {
            RealEstateIdentifier identifier = new RealEstateIdentifier(orgUnitSettings.getFiscalizationRealEstateIdentifier());
            return new PropertyId(identifier.getCadastralNumber(),
                    identifier.getBuildingNumber(),
                    identifier.getBuildingSectionNumber());
        }
    }

    /**
     * Mobile premises return null. For fixed ones, GeographicAddressWrapper splits the stored
     * address into street, house number, additional house number, community, city and zip code.
     */
    private Address getAddress(OrganizationUnitSettings orgUnitSettings) {
        if (isMobileType()) {
            return null;
        } else {
            GeographicAddressWrapper realEstateAddress = new GeographicAddressWrapper(
                    orgUnitSettings.getFiscalizationBusinessUnitAddress());

            Address address = new Address(realEstateAddress.getStreet(), realEstateAddress.getHouseNumber(),
                    realEstateAddress.getAdditionalHouseNumber(), realEstateAddress.getCommunity(),
                    realEstateAddress.getCity(), realEstateAddress.getZipCode());
            return address;
        }
    }

    private void validateGeographicAddress(GeographicAddressWrapper geographicAddress) {
    }

    /**
     * Works in a new session so this commit does not mix with whatever the caller's session holds.
     * The settings are reloaded into that session before being changed, committed, and then
     * refreshed in Globals. The session is closed in finally even when the save or commit throws.
     */
    private void saveCheckSumToSettings(String businessPremiseMd5Checksum,
            OrganizationUnitSettings settings) {
        LOG.warn("Saving org unit data checksum used for fiscalisation");
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            OrganizationUnitSettings settingsInOwnSession = (OrganizationUnitSettings) HibernateUtils
                    .loadInSession(session, settings);
            settingsInOwnSession.setFiscalOrganizationDataChecksum(businessPremiseMd5Checksum);
            settingsInOwnSession.save();
            tx.commit();
            Globals.getInstance().refreshOrganizationUnitSettings();
        } finally {
            session.close();
        }
    }

    /**
     * Unlike saveCheckSumToSettings, this commits through the settings' own session. Blanking the
     * premise code makes later getBusinessPremisesId calls fail validation until a new code is
     * entered.
     */
    private void clearChecksumAndPremisId(OrganizationUnitSettings settings) {
        LOG.warn("Updating org unit data checksum and business premise ID because it is closing");
        Transaction tx = settings.getSession().beginTransaction();
        settings.setFiscalOrganizationDataChecksum("");
        settings.setFiscalizationBusinessUnitCode("");
        settings.save();
        tx.commit();
        Globals.getInstance().refreshOrganizationUnitSettings();
    }

    private Collection<TaxLine> getTaxLines(si.quasara.blagajna.order.data.Invoice invoice) {
        return invoice.getOrder().getTaxLines();
    }

    /**
     * The turnover type decides which single bucket gets the gross total. The exception is a
     * VAT-liable vendor with TAXABLE turnover, where each tax line is reported. A type not handled
     * by the switch returns an empty TaxesPerSeller.
     */
    private TaxesPerSeller getTaxes(si.quasara.blagajna.order.data.Invoice invoice) {
        TaxesPerSeller taxesPerSeller = new TaxesPerSeller();

        SalesOrderTurnoverType turnoverType = invoice.getOrder().getTurnoverType();
        BigDecimal invoiceTotalAmount = invoice.getGrossTotal().getAmount();

        switch (turnoverType) {
            case TAXABLE:

                if (!invoice.getOrder().getVendor().isVatLiable()) {
                    taxesPerSeller.setExemptVATTaxableAmount(invoiceTotalAmount);
                } else {

                    Collection<TaxLine> taxLines = getTaxLines(invoice);
                    BigDecimal taxedTotal = BigDecimal.ZERO;

                    // Only high and low VAT lines and flat-rate compensation lines are reported.
                    // Every line's net and tax, reported or not, still adds to taxedTotal. Gross
                    // 130 with one VAT line of net 100 and tax 22 gives taxedTotal 122.
                    for (TaxLine taxLine : taxLines) {
                        TaxType type = taxLine.getType();
                        BigDecimal netAmount = taxLine.getNetTotal().getAmount();
                        BigDecimal taxAmount = taxLine.getTaxTotal().getAmount();
                        BigDecimal percentage = taxLine.getPercentage();
                        if (type.isSloHiVat() || type.isSloLowVat()) {
                            taxesPerSeller.addVatTax(new VatTax(percentage, netAmount, taxAmount));

                        } else if (type.isSloFlatRateCompensation()) {
                            taxesPerSeller.addFlatRateCompensations(new FlatRateCompensation(
                                    percentage, netAmount, taxAmount));
                        }
                        taxedTotal = taxedTotal.add(netAmount).add(taxAmount);
                    }

                    // whatever the tax lines do not cover is reported as non-taxable
                    BigDecimal nonTaxable = invoiceTotalAmount.subtract(taxedTotal);
                    // Only a positive remainder is reported. In the example above the remainder is
                    // 8. A negative invoice whose lines match exactly gives 0, and any negative
                    // remainder is dropped.
                    if (nonTaxable.compareTo(BigDecimal.ZERO) > 0) {
                        taxesPerSeller.setNonTaxableAmount(nonTaxable);
                    }
                }
                break;

            case REVERSE_CHARGE_VAT:
                taxesPerSeller.setReverseVATTaxableAmount(invoiceTotalAmount);
                break;

            case TAX_FREE:
                taxesPerSeller.setExemptVATTaxableAmount(invoiceTotalAmount);
                break;

            case NONTAXABLE:
                taxesPerSeller.setNonTaxableAmount(invoiceTotalAmount);
                break;
            default:
                break;
        }
        return taxesPerSeller;
    }


    @Override
    public String generateProtectedTaxReference(si.quasara.blagajna.order.data.Invoice invoice) {

        // Sales-book invoices carry no ZOI, so null is returned and performAfterOrderSaved stores
        // null.
        if (invoice.isSalesBookInvoice()) {
            return null;
        }

        verifyIfQuasaraServiceServer();

        // Uses the order's gross total rounded, not the invoice's total. The premise id and device
        // id come from the current organisation unit and workstation, and verifyInvoiceData checks
        // that they match the invoice.
        Money grossTotal = invoice.getOrder().getGrossTotal();

        long taxNumber = getTaxNumber();

        String businessPremisesId = getBusinessPremisesId();
        String workstationId = getWorkstationId();

        verifyInvoiceData(invoice, taxNumber, businessPremisesId);

        return (helper.generateZoi(taxNumber, businessPremisesId, workstationId,
                invoice.getDocumentTimestamp(), invoice.getNumber().getNumber(),
                grossTotal.round().getAmount()));
    }

    private void verifyInvoiceData(si.quasara.blagajna.order.data.Invoice invoice, long taxNumber,
            String businessPremisesId) {
        // Skipped when the default party is MNZ or DZ. Otherwise three checks apply: the invoice's
        // workstation number prefix must equal this manager's; the digits of the vendor VAT number
        // must equal the tax number ("SI12345678" gives 12345678); and the vendor's organisation
        // unit must exist and have the same premise code. Any mismatch stops ZOI calculation with
        // a ValidationException.
        if (!Party.defaultParty().isMNZ() && !Party.defaultParty().isDZ()) {
            Integer numberPrefixFromInvoice = invoice.getWorkstation().getNumberPrefix();
            if (!numberPrefixFromInvoice.equals(workstation.getNumberPrefix())) {
                throw new ValidationException("Delovna postaja na kateri je nastalo naročilo in vaša trenutna delovna postaja se ne ujemata. Izračun ZOI kode ni mogoč.");
            }

            String vendorVatNumber = invoice.getOrder().getVendor().getVatNumber();
            if (taxNumber != Long.parseLong(StringUtils.extractDigits(vendorVatNumber))) {
                throw new ValidationException("Davčna številka dobavitelja se ne ujema z davčno številko privzete stranke na vaši trenutni bazi. Izračun ZOI kode ni mogoč.");
            }
            OrganizationUnitSettings vendorOrgUnitSettings = invoice.getOrder().getVendorParty().getOrganizationUnitSettings();
            if (vendorOrgUnitSettings == null || !getBusinessPremisesId(vendorOrgUnitSettings).equals(businessPremisesId)) {
                throw new ValidationException("Organizacijska enota na kateri je nastalo naročilo in vaša trentna organizacijska enota se ne ujemata. Izračun ZOI kode ni mogoč.");
            }
        }
    }

    private void verifyIfQuasaraServiceServer() {
        // On a service-server database every fiscal call is refused unless the default party's tax
        // number equals MG_TEST_TAX_NUMBER. Elsewhere the check passes.
        if (Application.isDatabaseOnMgServiceServer() && !Party.defaultParty().getTaxNumber().equals(MG_TEST_TAX_NUMBER)) {
            throw new ValidationException("Na servisnem strežniku ni možno fiskalizirati računov za davčno številko " + Party.defaultParty().getVatNumber());
        }
    }

    @Override
    public void decorateInvoice(si.quasara.blagajna.order.data.Invoice invoice,
                                si.quasara.blagajna.order.data.Invoice orderToVoid,
                                FiscalisationErrorHandler errorHandler,
                                boolean delayed, FiscalisationEventType eventType) {

        // Unregistered organisation units return before anything is built or sent, and the invoice
        // keeps no EOR.
        if (!OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            return;
        }

        try {
            // An invoice that already has fiscalisation events is being sent again after a
            // purchaser amendment. So a REGULAR request becomes PURCHASER_CHANGE, which lets
            // convertInvoice accept the existing events.
            if (!invoice.getFiscalisationEvents().isEmpty() &&
                    eventType == FiscalisationEventType.REGULAR) {
                eventType = FiscalisationEventType.PURCHASER_CHANGE;
            }
            String zoi = invoice.getProtectedTaxReference();
            AbstractInvoice data = getInvoiceData(invoice, zoi, delayed, orderToVoid, eventType);
            tryToObtainEor(invoice, data, delayed, eventType);

        } catch (FiscalServiceException e) {
            // A failed attempt marks invoices as pending. The error reaches errorHandler only for
            // delayed sends and technical stornos. Otherwise it is only logged, and the invoice
            // stays without an EOR, so isFiscalised reports false.
            FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
            String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir", "An error occurred while retrieving JIR.") + "\n" + e.getMessage();
            LOG.info(message, e);

            if (delayed || eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
                errorHandler.handleError(message, e);
            }
        } catch (FiscalisationException e) {
            // Same handling as the service failure above, for errors raised while building or
            // validating the request.
            FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
            String message = I18n.i18n("CroFiscalManager.ErrorRetrievingJir", "An error occurred while retrieving JIR.") + "\n" + e.getMessage();
            LOG.info(message, e);

            if (delayed || eventType == FiscalisationEventType.TECHNICAL_STORNATION) {
                errorHandler.handleError(message, e);
            }
        }
    }

    private String getWorkstationId() {
        // The device id sent with the ZOI is this workstation's number prefix as text.
        // verifyInvoiceData compares the invoice's workstation against the same value.
        return String.valueOf(workstation.getNumberPrefix());
    }

    private String getBusinessPremisesId() {
        // Reads the premise code of the current organisation unit, not of the invoice's vendor.
        OrganizationUnitSettings organizationUnitSettings = Party.currentOrganizationUnit().getOrganizationUnitSettings();
        return getBusinessPremisesId(organizationUnitSettings);
    }

    @NotNull
    private String getBusinessPremisesId(OrganizationUnitSettings organizationUnitSettings) {
        String businessPremiseId = organizationUnitSettings
                .getFiscalizationBusinessUnitCode();
        validateBusinessPremiseId(businessPremiseId);
        return businessPremiseId;
    }

    private boolean isMobileType() {
        // The mobile flag always comes from the current organisation unit, including when another
        // unit's settings are being registered or closed.
        return Party.currentOrganizationUnit().getOrganizationUnitSettings().isMobileType();
    }

    private long getTaxNumber() {
        // The default party's tax number is used for signing, ZOI, QR, checksums and requests
        // alike.
        return Party.defaultParty().getTaxNumber();
    }

    private void tryToObtainEor(si.quasara.blagajna.order.data.Invoice invoice, AbstractInvoice data,
                                boolean delayed, FiscalisationEventType eventType)
            throws FiscalServiceException, FiscalisationException {

        LOG.info(" --------- Trying to obtain EOR --------- ");
        // getEor throws before any change is made, so a failed attempt leaves the tax reference
        // and the event set untouched.
        String eor = getEor(data);
        // The EOR is set before the event is added. The new event raises the count used as the
        // sequence number in later special notes. Nothing is saved here.
        invoice.setTaxReference(eor);
        FiscalisationEvent event = new FiscalisationEvent(invoice, eor, delayed, eventType);

        invoice.getFiscalisationEvents().add(event);
        LOG.info(" --------- EOR obtained --------- ");

    }

    /**
     * Fiscalises a technical storno of an already fiscalised invoice, unless one has been made already.
     */
    public void technicalStornation(si.quasara.blagajna.order.data.Invoice invoice,
            FiscalisationErrorHandler errorHandler) {
        // Only invoices that already hold an EOR can be technically stornoed. Invoices without one
        // are silently ignored.
        if (!StringUtils.isEmptyOrNull(invoice.getTaxReference())) {
            SortedSet<FiscalisationEvent> fiscalisationEvents = invoice.getFiscalisationEvents();
            // At most one technical storno per invoice: any existing TECHNICAL_STORNATION event
            // ends the call without sending.
            for (FiscalisationEvent event : fiscalisationEvents) {
                if (event.getType() == FiscalisationEventType.TECHNICAL_STORNATION) {
                    return; //already technically stornated
                }
            }

            LOG.info("Technical stornation of invoice " + invoice.getNumber() + " by user " +
                    User.currentUser().getUsername());
            // Sends through the decorateInvoice overload that takes only the invoice, the error
            // handler and the event type.
            decorateInvoice(invoice, errorHandler, FiscalisationEventType.TECHNICAL_STORNATION);
        }
    }
}
