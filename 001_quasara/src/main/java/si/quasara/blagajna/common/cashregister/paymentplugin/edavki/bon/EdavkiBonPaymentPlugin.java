/*
 * Runs bon redemption at the till as a transitional payment plugin. After an invoice is printed or
 * its payment changes, it finds the bon transition payment and opens EdavkiBonWizard to pick
 * refunds, which it checks through EdavkiBonApi. It then deposits the document and switches the
 * payment to the plugin method, or hands it to changeToDefaultPaymentMethod on cancel, zero total
 * or failure. Voiding deposits a void document that points at the stored electronic payment id.
 * Receipt issuer data come from the default party, or in development or demo mode from the party
 * holding DEV_TAX_NUMBER.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.gui.EdavkiBonWizard;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.gui.Refund;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.exception.AdvantikExceptionReportSubmitter;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.party.DefaultPasswordCalculator;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.edavki.bon.data.BillNumber;
import si.quasara.edavki.bon.data.Document;
import si.quasara.edavki.bon.data.EdpDocument;
import si.quasara.edavki.bon.data.ExternalDocumentNumber;
import si.quasara.edavki.bon.data.ReceiptIssuerData;
import si.quasara.edavki.bon.data.Severity;
import si.quasara.edavki.bon.data.ValidationError;
import si.quasara.edavki.bon.data.ValidationResult;
import si.quasara.edavki.bon.data.VoidDocument;
import si.quasara.edavki.bon.service.DocumentValidationError;
import si.quasara.edavki.bon.service.ServiceApiException;
import si.quasara.edavki.bon.service.converters.DocumentConverter;
import si.quasara.edavki.bon.utils.XmlMarshaller;

public class EdavkiBonPaymentPlugin extends TransitionalPaymentPlugin {

    public static final Logger LOG = Logger.getLogger(EdavkiBonPaymentPlugin.class);

    /**
     * Shared by all instances and guarded by the class lock, so the setup steps run once per JVM;
     * if a step throws, the flag stays false and the next call retries everything.
     */
    private static boolean initializeDatabaseCalled = false;

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return null;
    }

    @Override
    public void initializeDatabase() {
        synchronized (EdavkiBonPaymentPlugin.class) {
            if (initializeDatabaseCalled) {
                return;
            }
            // The flag is set only after all three steps succeed, in this order: create the
            // method, then fill credentials, then hide the manual method.
            createPaymentMethodIfNeeded();
            setCredentialsIfNeeded();
            disableManualPaymentMethodIfNeeded();
            initializeDatabaseCalled = true;
        }
    }

    /**
     * Does nothing while the plugin is disabled. When it is enabled, it hides the method with code
     * "edavkibonmanual" from the POS in its own session and transaction. A missing or already
     * hidden method is left alone, and the transaction is committed either way.
     */
    private void disableManualPaymentMethodIfNeeded() {
        if (!isPluginEnabled()) {
            return;
        }
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            PaymentMethodDAO methodDAO = PaymentMethodDAO.getInstance(session);
            PaymentMethod manualPaymentMethod = methodDAO.findByCode("edavkibonmanual");
            if (manualPaymentMethod != null && manualPaymentMethod.isAvailableInPOS()) {
                manualPaymentMethod.setAvailableInPOS(false);
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Uses the same wizard flow as afterInvoicePrinted; an invoice without a bon transition
     * payment is left untouched.
     */
    @Override
    public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
        startVoucherSelectionProcess(parent, invoice, session);
    }

    @NotNull
    @Override
    public PaymentPluginMethod getPaymentPluginMethod() {
        return PaymentPluginMethod.BON_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    @Override
    public String getName() {
        return "Turistični bon";
    }

    /**
     * Returns true for any timestamp, so voidTransitionalElectronicPayment always goes on to
     * deposit the void document.
     */
    @Override
    public boolean isVoidPossible(Date invoiceTimestamp) {
        return true;
    }

    @Override
    public void showElectronicPaymentVoidConfirmation(JComponent owner) {
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                owner,
                "Plačilo s turističnim bonom bo stornirano.\nŽelite nadaljevati s stornacijo?",
                null,
                MgOptionPane.OptionType.YES_NO_OPTION);
        // Only an explicit NO aborts the void with a UserException; any other answer lets it
        // continue.
        if (answer == MgOptionPaneAnswer.NO) {
            throw new UserException("Stornacija je bila prekinjena.");
        }
    }

    @Override
    public void showIssueConfirmation(JComponent owner) {
        // The prompt appears only for a default party passing this check; for other parties the
        // issue proceeds without asking.
        if (Party.defaultParty().isJurman()) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    owner,
                    "Izbrano je plačilo s turističnim bonom (BON21).\nŽelite nadaljevati?",
                    null,
                    MgOptionPane.OptionType.YES_NO_OPTION
            );


            if (answer == MgOptionPaneAnswer.NO) {
                throw new UserException("Plačilo je bilo prekinjeno.");
            }
        }
    }

    @Override
    public void voidTransitionalElectronicPayment(JComponent owner, Invoice invoice,
                                                  Set<AcceptedPayment> paymentsToVoid, Session session,
                                                  VoidCallback callback) {
        if (!isVoidPossible(new Date())) {
            throw new BusinessException("Stornacija koriščenega turističnega bona ni mogoča.");
        }
        // Picks the plugin payment out of the payments being voided; it must carry the electronic
        // payment id from the earlier deposit, since getEdpDocument sends it.
        Payment pluginTransitionPayment = findPluginPayment(paymentsToVoid);
        depositVoidDocument(pluginTransitionPayment, session);        
    }

    /**
     * Read from the organization-unit settings on every call, so toggling the setting takes effect
     * without a restart.
     */
    @Override
    protected boolean isPluginEnabled() {
        return OrganizationUnitSettings.getInstance().isEdavkiBonInUse();
    }

    @Override
    public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
        startVoucherSelectionProcess(parent, invoice, session);
    }

    @Override
    public boolean isNegativePaymentAllowed() {
        return false;
    }

    @Override
    public int getTransactionTimeoutSeconds() {
        return 120;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void onApplicationStartup() {

    }

    @Override
    public void validateStatusUnknownPaymentAlterationPossible(Payment statusUnknownPayment) throws UserException {

    }

    /**
     * The transition method marks a bon payment still awaiting the wizard;
     * getCheckBalanceOnlyPaymentMethod reuses its code and name.
     */
    @Override
    public PaymentPluginMethod getTransitionPaymentMethod() {
        return PaymentPluginMethod.BON_TRANSITION_PAYMENT_METHOD_CODE;
    }

    @Override
    public PaymentPluginMethod getStatusUnknownPaymentMethod() {
        return PaymentPluginMethod.BON_STATUS_UNKNOWN_PAYMENT_CODE;
    }

    @Override
    public InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment transitionalPayment, boolean isAlterPayment) {
        // The id is the invoice id and the payment amount's string form joined by a semicolon.
        return new InternalTransactionId(invoice.getId() + ";" + transitionalPayment.getMoneyPaidInOrderCurrency().getAmount() );
    }

    /**
     * The tax number is checked first, so a bad tax number is reported before incomplete
     * credentials.
     */
    @Override
    public void validateSettings() {
        validateUserTaxNumber();
        validateCredentialsSet();
    }

    /**
     * Rejects a null or empty user name or password. setCredentialsIfNeeded fills both at startup,
     * so this mainly catches values cleared later.
     */
    private void validateCredentialsSet() {
        OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
        String username = organizationUnitSettings.getEdavkiBonUsername();
        String password = organizationUnitSettings.getEdavkiBonPassword();
        if (StringUtils.isEmptyOrNull(username) || StringUtils.isEmptyOrNull(password)) {
            throw new UserException("Nastavitve za plačevanje s turističnimi boni so nepopolne (uporabniško ime, geslo).");
        }
    }

    /**
     * Returns early only when both values are present. Otherwise it overwrites both with "bonuser"
     * and the calculated password, even if one of them was already set.
     */
    private void setCredentialsIfNeeded() {
        OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
        String username = organizationUnitSettings.getEdavkiBonUsername();
        String password = organizationUnitSettings.getEdavkiBonPassword();

        if (!(StringUtils.isEmptyOrNull(username) || StringUtils.isEmptyOrNull(password))) {
            return;
        }

        Session session = HibernateUtils.createSession();
        try {
            // Loads the settings into this session before changing them, so the save runs inside
            // the transaction below.
            OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, organizationUnitSettings);
            Transaction tx = session.beginTransaction();
            settings.setEdavkiBonUsername("bonuser");
            settings.setEdavkiBonPassword(DefaultPasswordCalculator.getInstance().getCalculatedPassword());
            settings.save(session);
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * A null method or a null code gives false, because emptyIfNull turns the code into an empty
     * string before the comparison.
     */
    public static boolean isTrialMethod(PaymentMethod paymentMethod) {
        return paymentMethod != null && StringUtils.emptyIfNull(paymentMethod.getCode()).equals("edavkibontrial");
    }

    @Override
    public PaymentPluginType getAndroidPluginType() {
        return PaymentPluginType.EDAVKIBON;
    }

    /**
     * Builds an in-memory method from the transition method's code and name; nothing is saved
     * here.
     */
    public static PaymentMethod getCheckBalanceOnlyPaymentMethod() {
        return new PaymentMethod(
                PaymentPluginMethod.BON_TRANSITION_PAYMENT_METHOD_CODE.getCode(),
                PaymentPluginMethod.BON_TRANSITION_PAYMENT_METHOD_CODE.getName(),
                "",
                false,
                null,
                false,
                false
        );
    }

    private void startVoucherSelectionProcess(JComponent parent, Invoice invoice, Session session) {

        Payment pluginTransitionPayment;
        try {
            // A missing bon transition payment surfaces as NoSuchElementException and ends the
            // flow silently.
            pluginTransitionPayment = findPluginTransitionPayment(invoice.getAcceptedPayments());
        } catch (NoSuchElementException e) {
            return;
        }

        try {
            new EdavkiBonWizard(pluginTransitionPayment, new EdavkiBonWizard.Callback() {
                @Override
                @NotNull
                public List<DocumentValidationError> validate(List<Refund> selectedRefunds) {
                    return validateRefunds(selectedRefunds, invoice);
                }

                @Override
                public void onFinished(List<Refund> selectedRefunds) {
                    // An empty selection still goes through depositDocumentAndHandlePayments; the
                    // success notice below is shown only when at least one refund was chosen.
                    depositDocumentAndHandlePayments(selectedRefunds, pluginTransitionPayment, session, invoice);
                    if (!selectedRefunds.isEmpty()) {
                        MgOptionPane.showMessageDialog(parent,
                                "Turistični bon je bil uspešno unovčen.\n" +
                                        "Gost vam mora v skladu z zakonom izpolniti in podpisati obrazec in dati fotokopijo osebnega dokumenta,\n" +
                                        "ki ju shranite in je v skladu z našim razumevanjem namenjeno za primer naknadne pritožbe gosta,\n" +
                                        "da bona ni koristil pri vas."
                        );
                    }
                }

                @Override
                public void onCancel() {
                    changeToDefaultPaymentMethod(pluginTransitionPayment, session);
                }
            }).begin(parent);
        } catch (Exception e) {
            LOG.error(e);
            changeToDefaultPaymentMethod(pluginTransitionPayment, session);
        }
    }

    /**
     * A zero refund total goes straight to changeToDefaultPaymentMethod without contacting the
     * service. A refund total above the payment throws before anything is deposited, and equal
     * totals deposit the document directly.
     */
    public void depositDocumentAndHandlePayments(List<Refund> selectedRefunds, Payment pluginTransitionPayment, Session session, Invoice invoice) {
        Money refundTotal = EdavkiBonWizard.calculateTotal(selectedRefunds);
        if (refundTotal.isZero()) {
            changeToDefaultPaymentMethod(pluginTransitionPayment, session);
        } else {
            Money paymentTotal = pluginTransitionPayment.getMoneyPaidInOrderCurrency();

            // Example: a 100 payment with 80 in refunds adds a 20 payment on the default method
            // and lowers the bon payment to 80.
            if (paymentTotal.greaterThan(refundTotal)) {
                Money refundDeficit = paymentTotal.subtract(refundTotal);
                AcceptedPayment cashPaymentForDeficit = new AcceptedPayment(invoice.getOrder(),
                        getPaymentUser(session, pluginTransitionPayment),
                        invoice,
                        GlobalSettings.getInstance(session).getDefaultPaymentMethod(),
                        refundDeficit,
                        null,
                        refundDeficit,
                        Workstation.currentWorkstation());
                invoice.getOrder().addPayment(cashPaymentForDeficit, session, true);
                pluginTransitionPayment.setMoneyReceivedOrPaid(refundTotal);
                pluginTransitionPayment.setMoneyPaidInOrderCurrency(refundTotal);
            } else if (paymentTotal.lessThan(refundTotal)) {
                throw new UserException("Vsota bonov je višja kot znesek računa!");
            }
            try {
                // The document is rebuilt from the final selection rather than reused from
                // validation. Its external number is stored through updateToPluginPaymentMethod.
                Document document = createDocument(selectedRefunds, invoice);
                ExternalDocumentNumber externalDocumentNumber = EdavkiBonApi.getInstance()
                        .depositDocument(document);
                updateToPluginPaymentMethod(session, pluginTransitionPayment, externalDocumentNumber.getValue(), null);
            } catch (ServiceApiException | InvalidReceiptIssuerDataException exception) {
                LOG.error(exception);
                changeToDefaultPaymentMethod(pluginTransitionPayment, session);
                throw new UserException(exception.getMessage(), exception.getLocalizedMessage());
            }
        }
    }

    /**
     * Unlike the deposit path, a failure here leaves the payment method unchanged and only
     * rethrows as a UserException.
     */
    public void depositVoidDocument(Payment pluginTransitionPayment, Session session) {
        try {
            VoidDocument document = new VoidDocument(
                    getReceiptIssuerData(),
                    getEdpDocument(pluginTransitionPayment)
            );
            ExternalDocumentNumber externalDocumentNumber = EdavkiBonApi.getInstance()
                    .depositVoidDocument(document);
            updateToPluginPaymentMethod(session, pluginTransitionPayment, externalDocumentNumber.getValue(), null);
        } catch (ServiceApiException | InvalidReceiptIssuerDataException exception) {
            LOG.error(exception);
            throw new UserException(exception.getMessage(), exception.getLocalizedMessage());
        }
    }

    /**
     * Refers to the original deposit through the payment's electronic payment id and timestamp,
     * with a fixed reason text.
     */
    @NotNull
    private EdpDocument getEdpDocument(@NotNull Payment pluginTransitionPayment) {
        return new EdpDocument(
                pluginTransitionPayment.getElectronicPaymentId(),
                pluginTransitionPayment.getTimestamp(),
                "Storno računa."
        );
    }

    @NotNull
    private User getPaymentUser(Session session, @NotNull Payment payment) {
        return payment.getUser() != null ? payment.getUser() : User.getMgSystemUser(session);
    }

    /**
     * An empty selection returns no errors without calling the service. Only CRITICAL errors are
     * returned to the wizard. When any are present, the document XML is logged and a background
     * report is sent with the XML and the error messages.
     */
    @NotNull
    public ArrayList<DocumentValidationError> validateRefunds(List<Refund> selectedRefunds, Invoice invoice) {
        try {
            ArrayList<DocumentValidationError> errors = new ArrayList<>();
            if (selectedRefunds.isEmpty()) {
                return errors;
            }
            Document document = createDocument(selectedRefunds, invoice);
            ValidationResult validationResult = EdavkiBonApi.getInstance().validateDocument(document);
            if (validationResult.hasCriticalErrors()) {
                XmlMarshaller<si.quasara.edavki.bon.service.dto.document.Document>
                        marshaller = new XmlMarshaller<>();
                LOG.info(marshaller
                        .marshal(new DocumentConverter().toDto(document)));
                for (ValidationError error : validationResult.getErrors()) {
                    if (error.getSeverity() == Severity.CRITICAL) {
                        errors.add(new DocumentValidationError(error.getDescription()));
                    }
                }
                new AdvantikExceptionReportSubmitter().submitInBackground(
                        new BusinessException("BON21 vsebinska napaka"),
                        marshaller.marshal(new DocumentConverter().toDto(document)) + "\n" + StringUtils.build(errors, "\n", "\n", "message"),
                        null);
            }
            return errors;
        } catch (ServiceApiException se) {
            LOG.error("Service error occurred during balance check. Status code: " + se.getStatusCode() +
                    ", Error code: " + se.getErrorCode());
            throw new UserException("Pri komunikaciji s FURS spletnim servisom je prišlo do napake.");
        } catch (Throwable ex) {
            throw new UserException(ex.getMessage(), ex.getLocalizedMessage());
        }
    }

    @NotNull
    private Document createDocument(List<Refund> selectedRefunds, Invoice invoice) throws InvalidReceiptIssuerDataException {
        return new Document(getReceiptIssuerData(),
                convert(selectedRefunds),
                getBillNumber(invoice));
    }

    /**
     * Converts each selected refund with its donors into the library form, all dated today. Donors
     * become leaf refunds with empty donor lists, so only one level of donors is carried.
     */
    private List<si.quasara.edavki.bon.data.Refund> convert(List<Refund> selectedRefunds) {
        Date today = DateUtils.today();
        ArrayList<si.quasara.edavki.bon.data.Refund> list = new ArrayList<>();
        for (Refund selectedRefund : selectedRefunds) {
            ArrayList<si.quasara.edavki.bon.data.Refund> donors = new ArrayList<>();
            for (Refund donor : selectedRefund.getDonors()) {
                donors.add(convert(today, donor));
            }
            list.add(convert(today, selectedRefund, donors));
        }
        return list;
    }

    @NotNull
    private si.quasara.edavki.bon.data.Refund convert(Date today, Refund selectedRefund) {
        return convert(today, selectedRefund, new ArrayList<>());
    }

    @NotNull
    private si.quasara.edavki.bon.data.Refund convert(Date today, Refund selectedRefund, List<si.quasara.edavki.bon.data.Refund> donors) {
        return new si.quasara.edavki.bon.data.Refund(
                selectedRefund.getName(),
                selectedRefund.getSurname(),
                selectedRefund.getEmso(),
                selectedRefund.getAmount().getAmount(),
                donors,
                today
        );
    }

    /**
     * In development or demo mode it looks up the party with DEV_TAX_NUMBER in a separate session;
     * if no such party exists, it falls back to the default party. Any exception raised while
     * building the data is logged and wrapped.
     */
    @NotNull
    private ReceiptIssuerData getReceiptIssuerData() throws InvalidReceiptIssuerDataException {
        try {
            if (Application.isDevelopmentMode() || Party.defaultParty().isDemoFiscalisationParty()) {
                LOG.info("Development receipt issuer");
                Session session = HibernateUtils.createSession();
                try {
                    Party party = PartyDAO.getInstance(session)
                            .findByTaxNumber(String.valueOf(EdavkiBonApiCredentialsProvider.DEV_TAX_NUMBER));
                    if (party != null) {
                        return getReceiptIssuer(party, party.getMainGeographicAddress());
                    }
                } finally {
                    session.close();
                }
            }
            return getReceiptIssuer(Party.defaultParty(), Party.defaultParty().getMainGeographicAddress());
        } catch (Exception e) {
            LOG.error(e);
            throw new InvalidReceiptIssuerDataException(e);
        }
    }

    /**
     * Being checked, it forces createDocument callers to handle incomplete issuer data; its
     * message reports that the default party's data are incomplete.
     */
    private class InvalidReceiptIssuerDataException extends Exception {

        public InvalidReceiptIssuerDataException(Exception e) {
            super("Podatki default partya niso popolni.", e);
        }
    }

    /**
     * The zip code is parsed as an int, so a non-numeric zip throws NumberFormatException, which
     * getReceiptIssuerData wraps as InvalidReceiptIssuerDataException.
     */
    private ReceiptIssuerData getReceiptIssuer(Party party, GeographicAddress geographicAddress) {
        return new ReceiptIssuerData(
                party.getTaxNumber(),
                party.getName(),
                geographicAddress.getAddressLine(),
                geographicAddress.getPost().getCity(),
                Integer.parseInt(geographicAddress.getPost().getZipCode())
        );
    }

    /**
     * A null invoice gives BillNumber.EMPTY instead of dereferencing its number.
     */
    @NotNull
    private BillNumber getBillNumber(Invoice invoice) {
        return invoice == null ? BillNumber.EMPTY : convert(invoice.getNumber());
    }

    /**
     * The prefix is passed as is, while the number prefix and the number are turned into strings
     * with String.valueOf.
     */
    @NotNull
    private BillNumber convert(DocumentNumber invoiceNumber) {
        return new BillNumber(invoiceNumber.getPrefix(),
                String.valueOf(invoiceNumber.getNumberPrefix()),
                String.valueOf(invoiceNumber.getNumber()));
    }
}
