/*
 * Builds an ICL e-invoice envelope as XML on the inherited DOM document. Subclasses supply invoice
 * and party data through the abstract getters. process() then appends, in order, sender, receiver,
 * document data, payment data and the attachment list under the envelope element. Export options
 * decide three things: whether the envelope is wrapped in a namespaced package element, whether a
 * random document id is written, and whether one BIC prefix is replaced. A missing country or bank
 * detail stops the build with a UserException naming the party.
 */
package si.quasara.blagajna.eslog.icl;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.eslog.EslogExportOptions;
import si.quasara.blagajna.eslog.EslogPartySummary;
import si.quasara.blagajna.eslog.MgXmlDocument;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.common.UserException;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;

public abstract class AbstractIclEnvelope extends MgXmlDocument {

    /**
     * Written as the attachments hash for every envelope; it is not computed from the attached
     * files.
     */
    public static final String DUMMY_HASH = "86f7e437faa5a7fce15d1ddcb9eaeaea377667b8";

    /**
     * Only names, lengths and extensions of these files are read, never their contents.
     */
    private final File[] attachments;
    private final EslogExportOptions options;
    /**
     * Upper-case random UUID, fixed for the instance. Its 36-character text is cut to the first 35
     * characters when used as doc_id.
     */
    private String dummyDocId = UUID.randomUUID().toString().toUpperCase();

    public AbstractIclEnvelope(EslogExportOptions options, File... attachments) {
        this.options = options;
        this.attachments = attachments;
    }

    /**
     * All abstract getters must be able to answer when this runs. A second call would try to
     * append a second root to the document, which DOM rejects.
     */
    protected void process() {
        final Node envelope = createRootElementAndEnvelope();
        envelope.appendChild(getPartyData(getSender(), "sender"));
        envelope.appendChild(getPartyData(getReceiver(), "receiver"));
        envelope.appendChild(getDocData());
        envelope.appendChild(getPaymentData());
        envelope.appendChild(getAttachmentsData());
    }

    /**
     * In extended mode the root is a package element that declares hal:icl:01 as default namespace
     * and carries a timestamp, with the envelope inside it. Otherwise the envelope itself is the
     * root. Either way the envelope node is returned as parent of all later sections.
     */
    private Node createRootElementAndEnvelope() {
        final Element envelope = document.createElement("envelope");
        if(options.isExtendedIcl()) {
            final Element packageElement = document.createElement("package");
            packageElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns",
                    "hal:icl:01");
            packageElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
            packageElement.setAttribute("pkg_type", "einvoice");
            addTextNode(packageElement, "timestamp", DATE_TIME_FORMAT.format(new Date()));

            document.appendChild(packageElement);
            return packageElement.appendChild(envelope);
        } else {
            envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
            return document.appendChild(envelope);
        }
    }

    /**
     * The size element holds the total bytes of all files and count holds their number. One
     * attachment element per file follows, whose type is the extension upper-cased, so report.pdf
     * gives PDF.
     */
    private Element getAttachmentsData() {
        Element attachmentsNode = document.createElement("attachments");
        addTextNode(attachmentsNode, "hash", DUMMY_HASH);
        addTextNode(attachmentsNode, "size", String.valueOf(getAttachmentsSizeInBytes()));
        addTextNode(attachmentsNode, "count", String.valueOf(attachments.length));
        for(File attachment : attachments) {
            Node attachmentNode = attachmentsNode.appendChild(document.createElement("attachment"));
            addTextNode(attachmentNode, "filename", attachment.getName());
            addTextNode(attachmentNode, "size", String.valueOf(attachment.length()));
            addTextNode(attachmentNode, "type", FileUtils.getExtension(attachment).toUpperCase());
        }
        return attachmentsNode;
    }

    /**
     * File.length gives 0 for a file that does not exist, so such a file adds nothing to the
     * total.
     */
    private long getAttachmentsSizeInBytes() {
        Long size = 0L;
        for(File attachment : attachments) {
            size += attachment.length();
        }
        return size;
    }

    /**
     * The payment method comes from isPaid, the amount is getUnpaidAmount formatted by toXmlValue,
     * and purpose is always OTHR.
     */
    private Element getPaymentData() {
        Element paymentData = document.createElement("payment_data");
        addTextNode(paymentData, "payment_method",
                (isPaid() ? IclPaymentType.ALREADY_PAYED : IclPaymentType.MUST_BE_PAYED).getXmlValue());
        paymentData.appendChild(getPaymentPartyData(getCreditor(), "creditor"));
        paymentData.appendChild(getPaymentPartyData(getDebtor(), "debtor"));
        addTextNode(paymentData, "requested_execution_date", DATE_FORMAT.format(getPaymentDueDate()));
        addTextNode(paymentData, "amount", toXmlValue(getUnpaidAmount()));
        addTextNode(paymentData, "currency", getCurrencyCode());
        Node remittanceInformation = paymentData.appendChild(document.createElement("remittance_information"));
        PaymentReference paymentReference = getPaymentReference();
        if(paymentReference != null) {
            // Keeps digits, plus and minus signs, prefixes SI and caps the result at 35
            // characters. If toString gave "SI00 123-45", the letters and space are stripped to
            // "00123-45", giving "SI00123-45".
            addTextNode(remittanceInformation, "creditor_structured_reference",
                    StringUtils.trunc("SI" + paymentReference.toString().replaceAll("[^\\d+-]", ""), 35));
        }
        // Added even when there is no payment reference, so the remittance block is never empty.
        addTextNode(remittanceInformation, "additional_remittance_information", getFullNumber());
        addTextNode(paymentData, "purpose", "OTHR");
        return paymentData;
    }

    /**
     * Unlike getPartyData, the address lines are not truncated, and the bank's SWIFT is taken
     * directly, so the BIC translation option does not apply to creditor and debtor.
     */
    private Node getPaymentPartyData(EslogPartySummary summary, String elementName) {
        Node partyElement = document.createElement(elementName);
        addTextNode(partyElement, "name", StringUtils.trunc(summary.getName(), 70));
        GeographicAddress mainGeographicAddress = summary.getGeographicAddress();
        if(mainGeographicAddress.getCountry() == null) {
            throw new UserException(I18n.i18n(
                    "IclEnvelope.CountryNotSet", "Country must be set in address for {0}.",
                    new Object[]{summary.getName()}));
        }
        addTextNode(partyElement, "country", mainGeographicAddress.getCountry().getCode());
        addTextNode(partyElement, "address", mainGeographicAddress.getAddressLine());
        // A second address element carries the post line after the street line.
        addTextNode(partyElement, "address", mainGeographicAddress.getPost().getFullPost());
        BankAccount account = summary.getBankAccount();
        addTextNode(partyElement, elementName + "_agent", formatSwift(account.getBank().getSwift()));
        addTextNode(partyElement, elementName + "_account", formatIban(account.getNumber()));
        return partyElement;
    }

    private Element getDocData() {
        Element docData = document.createElement("doc_data");
        addTextNode(docData, "doc_type", IclDocType.E_RACUN.getXmlValue());
        addTextNode(docData, "doc_type_ver", "01");
        // Empty unless the dummy-id option is set.
        addTextNode(docData, "doc_id", options.isUseDummyDocId() ? dummyDocId.substring(0, 35) : "");
        addTextNode(docData, "external_doc_id", getFullNumber());
        addTextNode(docData, "timestamp", DATE_TIME_FORMAT.format(new Date()));
        return docData;
    }

    /**
     * Name and both address lines are capped at 70 characters, and element names take the given
     * prefix, such as receiver_identifier. The eddress block pairs the padded, possibly translated
     * BIC as agent with the normalised account number as mailbox.
     */
    private Element getPartyData(EslogPartySummary summary, String elementName) {
        Element sender = document.createElement(elementName);
        addTextNode(sender, "name", StringUtils.trunc(summary.getName(), 70));
        GeographicAddress geographicAddress = summary.getGeographicAddress();
        if(geographicAddress.getCountry() == null) {
            throw new UserException(I18n.i18n(
                    "IclEnvelope.CountryNotSet", "Country must be set in address for {0}.",
                    new Object[]{summary.getName()}));
        }
        addTextNode(sender, "country", geographicAddress.getCountry().getCode());
        addTextNode(sender, "address", StringUtils.trunc(geographicAddress.getAddressLine(), 70));
        addTextNode(sender, "address", StringUtils.trunc(geographicAddress.getPost().getFullPost(), 70));
        addTextNode(sender, elementName + "_identifier", summary.getVatNumber());

        Node senderEddress = sender.appendChild(document.createElement(elementName + "_eddress"));
        // Resolved before the mailbox line, so a party without a bank account fails here with a
        // UserException.
        String swift = getSwift(summary);
        addTextNode(senderEddress, elementName + "_agent", formatSwift(swift));
        addTextNode(senderEddress, elementName + "_mailbox", formatIban(summary.getBankAccount().getNumber()));
        return sender;
    }

    /**
     * Throws a UserException when there is no bank account, no bank or no SWIFT. Translation applies only
     * when the option is on and the code starts with "BSLJSI2X".
     */
    private String getSwift(EslogPartySummary summary) {
        BankAccount bankAccount = summary.getBankAccount();
        if(bankAccount != null && bankAccount.getBank() != null && bankAccount.getBank().getSwift() != null) {
            String swift = bankAccount.getBank().getSwift();
            // Because this is a prefix match, a branch code after the eight characters is replaced
            // too, so BSLJSI2XXXX becomes UJPLSI2DICL.
            if(options.isTranslateBsBicToUjpBic() && swift.startsWith("BSLJSI2X")) {
                swift = "UJPLSI2DICL";
            }
            return swift;
        }
        throw new UserException(I18n.i18n(
                "AbstractIclEnvelope.NoBankOrSwift", "No bank or swift is set for {0}",
                new Object[]{summary.getName()}
        ));
    }

    /**
     * Formatted with DATE_FORMAT as requested_execution_date.
     */
    protected abstract Date getPaymentDueDate();

    protected abstract BigDecimal getUnpaidAmount();

    /**
     * Chooses between the already-paid and must-be-paid payment method codes.
     */
    protected abstract boolean isPaid();

    /**
     * Used both as external_doc_id and as additional remittance information.
     */
    protected abstract String getFullNumber();

    protected abstract EslogPartySummary getReceiver();

    protected abstract EslogPartySummary getSender();

    protected abstract EslogPartySummary getCreditor();

    protected abstract EslogPartySummary getDebtor();

    /**
     * May return null, in which case no structured creditor reference is written.
     */
    protected abstract PaymentReference getPaymentReference();

    protected abstract String getCurrencyCode();

    /**
     * Right-pads with X to 11 characters and upper-cases, turning an 8-character code such as
     * ABCDSI2x into ABCDSI2XXXX.
     */
    protected String formatSwift(String swift) {
        return StringUtils.rpad(swift, 11, 'X').toUpperCase();
    }

}
