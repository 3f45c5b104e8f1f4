/*
 * Builds an XML envelope around an e-invoice inside the document held by MgXmlDocument. Subclasses
 * supply parties, amounts, dates and references through the abstract getters, and their own state
 * must be ready before they call process(). process() queries those getters and appends child
 * elements in a fixed order: sender, receiver, doc_data, payment_data, attachments. Options decide
 * whether the envelope sits inside a package root, whether a generated document id is written, and
 * whether certain BICs are replaced. Missing country or bank data aborts the build with a
 * UserException.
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

public abstract class AbstractIclEnvelope extends MgXmlDocument
{
  /**
   * Written unchanged as the attachments hash, whatever files are attached.
   */
  public static final String DUMMY_HASH = "86f7e437faa5a7fce15d1ddcb9eaeaea377667b8";

  private final File[] attachments;
  private final EslogExportOptions options;

  /**
   * Generated once per envelope as a 36-character uppercase UUID; doc_data uses its first 35
   * characters.
   */
  private String dummyDocId = UUID.randomUUID().toString().toUpperCase();

  public AbstractIclEnvelope(EslogExportOptions options, File... attachments)
  {
    this.options = options;
    this.attachments = attachments;
  }

  protected void process()
  {
    // The order of these calls is the element order in the output XML. Any getter may throw, which
    // leaves the document partly built.
    Node envelope = createRootElementAndEnvelope();
    envelope.appendChild(getPartyData(getSender(), "sender"));
    envelope.appendChild(getPartyData(getReceiver(), "receiver"));
    envelope.appendChild(getDocData());
    envelope.appendChild(getPaymentData());
    envelope.appendChild(getAttachmentsData());
  }

  private Node createRootElementAndEnvelope()
  {
    Element envelope = document.createElement("envelope");

    // In extended mode, a package root wraps the envelope; it carries the default namespace, the
    // xsi prefix, a pkg_type attribute and a creation timestamp. Otherwise the envelope itself is
    // the root and declares only the xsi prefix.
    if (options.isExtendedIcl())
    {
      Element packageElement = document.createElement("package");
      packageElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "hal:icl:01");
      packageElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      packageElement.setAttribute("pkg_type", "einvoice");
      addTextNode(packageElement, "timestamp", DATE_TIME_FORMAT.format(new Date()));
      document.appendChild(packageElement);

      return packageElement.appendChild(envelope);
    }
    else
    {
      envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      return document.appendChild(envelope);
    }
  }

  private Element getAttachmentsData()
  {
    Element attachmentsNode = document.createElement("attachments");
    // The overall size is the byte sum of all files and count is the array length. With no
    // attachments both are 0 and no attachment elements follow.
    addTextNode(attachmentsNode, "hash", DUMMY_HASH);
    addTextNode(attachmentsNode, "size", String.valueOf(getAttachmentsSizeInBytes()));
    addTextNode(attachmentsNode, "count", String.valueOf(attachments.length));

    for (File attachment : attachments)
    {
      Node attachmentNode = attachmentsNode.appendChild(document.createElement("attachment"));
      addTextNode(attachmentNode, "filename", attachment.getName());
      addTextNode(attachmentNode, "size", String.valueOf(attachment.length()));
      // The type is the file extension in upper case; report.pdf gives PDF.
      addTextNode(attachmentNode, "type", FileUtils.getExtension(attachment).toUpperCase());
    }

    return attachmentsNode;
  }

  private long getAttachmentsSizeInBytes()
  {
    // Sums the File.length() values. A file that does not exist adds 0, because File.length()
    // returns 0 in that case.
    Long size = 0L;
    for (File attachment : attachments)
    {
      size += attachment.length();
    }

    return size;
  }

  private Element getPaymentData()
  {
    Element paymentData = document.createElement("payment_data");
    // Paid invoices are written with code 2 and all others with code 0, both taken from
    // IclPaymentType.
    addTextNode(paymentData, "payment_method", (isPaid() ? IclPaymentType.ALREADY_PAYED : IclPaymentType.MUST_BE_PAYED).getXmlValue());
    paymentData.appendChild(getPaymentPartyData(getCreditor(), "creditor"));
    paymentData.appendChild(getPaymentPartyData(getDebtor(), "debtor"));
    // The date goes through DATE_FORMAT and the amount through toXmlValue, both inherited from
    // MgXmlDocument.
    addTextNode(paymentData, "requested_execution_date", DATE_FORMAT.format(getPaymentDueDate()));
    addTextNode(paymentData, "amount", toXmlValue(getUnpaidAmount()));
    addTextNode(paymentData, "currency", getCurrencyCode());
    Node remittanceInformation = paymentData.appendChild(document.createElement("remittance_information"));
    PaymentReference paymentReference = getPaymentReference();
    if (paymentReference != null)
    {
      // Everything except digits, '+' and '-' is stripped, then SI is prefixed and the result is
      // cut to 35 characters; reference text SI12 3456-78 becomes SI123456-78.
      addTextNode(remittanceInformation, "creditor_structured_reference", StringUtils.trunc("SI" + paymentReference.toString().replaceAll("[^\\d+-]", ""), 35));
    }
    // Without a payment reference, only the invoice full number identifies the payment.
    addTextNode(remittanceInformation, "additional_remittance_information", getFullNumber());
    addTextNode(paymentData, "purpose", "OTHR");
    return paymentData;
  }

  private Node getPaymentPartyData(EslogPartySummary summary, String elementName)
  {
    Node partyElement = document.createElement(elementName);
    // Only the name is truncated to 70 characters here; the address lines below are written at
    // full length.
    addTextNode(partyElement, "name", StringUtils.trunc(summary.getName(), 70));

    GeographicAddress mainGeographicAddress = summary.getGeographicAddress();
    if (mainGeographicAddress.getCountry() == null)
    {
      throw new UserException(I18n.i18n("IclEnvelope.CountryNotSet", "Country must be set in address for {0}.", new Object[]{summary.getName()}));
    }
    addTextNode(partyElement, "country", mainGeographicAddress.getCountry().getCode());

    addTextNode(partyElement, "address", mainGeographicAddress.getAddressLine());
    addTextNode(partyElement, "address", mainGeographicAddress.getPost().getFullPost());

    BankAccount account = summary.getBankAccount();
    // The agent uses the account's SWIFT as stored, without the checks and replacement that
    // getSwift applies.
    addTextNode(partyElement, elementName + "_agent", formatSwift(account.getBank().getSwift()));
    addTextNode(partyElement, elementName + "_account", formatIban(account.getNumber()));

    return partyElement;
  }

  private Element getDocData()
  {
    Element docData = document.createElement("doc_data");
    addTextNode(docData, "doc_type", IclDocType.E_RACUN.getXmlValue());
    addTextNode(docData, "doc_type_ver", "01");
    // When the option is on, doc_id is the first 35 characters of the random id; otherwise it is
    // an empty element.
    addTextNode(docData, "doc_id", options.isUseDummyDocId() ? dummyDocId.substring(0, 35) : "");
    addTextNode(docData, "external_doc_id", getFullNumber());
    // The timestamp is the time the envelope is built, not the invoice date.
    addTextNode(docData, "timestamp", DATE_TIME_FORMAT.format(new Date()));
    return docData;
  }

  private Element getPartyData(EslogPartySummary summary, String elementName)
  {
    Element sender = document.createElement(elementName);
    addTextNode(sender, "name", StringUtils.trunc(summary.getName(), 70));

    GeographicAddress geographicAddress = summary.getGeographicAddress();
    if (geographicAddress.getCountry() == null)
    {
      throw new UserException(I18n.i18n("IclEnvelope.CountryNotSet", "Country must be set in address for {0}.", new Object[]{summary.getName()}));
    }
    addTextNode(sender, "country", geographicAddress.getCountry().getCode());
    addTextNode(sender, "address", StringUtils.trunc(geographicAddress.getAddressLine(), 70));
    addTextNode(sender, "address", StringUtils.trunc(geographicAddress.getPost().getFullPost(), 70));

    // The VAT number serves as the party identifier.
    addTextNode(sender, elementName + "_identifier", summary.getVatNumber());

    Node senderEddress = sender.appendChild(document.createElement(elementName + "_eddress"));
    // The electronic address pairs the checked and possibly replaced SWIFT as agent with the IBAN
    // as mailbox.
    String swift = getSwift(summary);
    addTextNode(senderEddress, elementName + "_agent", formatSwift(swift));
    addTextNode(senderEddress, elementName + "_mailbox", formatIban(summary.getBankAccount().getNumber()));
    return sender;
  }

  private String getSwift(EslogPartySummary summary)
  {
    BankAccount bankAccount = summary.getBankAccount();

    // A missing account, bank or SWIFT fails here with a user message before any SWIFT is formatted.
    if (bankAccount == null || bankAccount.getBank() == null || bankAccount.getBank().getSwift() == null)
    {
      throw new UserException(I18n.i18n("AbstractIclEnvelope.NoBankOrSwift", "No bank or swift is set for {0}", new Object[]{summary.getName()}));
    }

    String swift = bankAccount.getBank().getSwift();

    // Optionally route BSLJSI2X BICs to the UJP ICL address
    if (options.isTranslateBsBicToUjpBic() && swift.startsWith("BSLJSI2X"))
    {
      swift = "UJPLSI2DICL";
    }

    return swift;
  }

  protected abstract Date getPaymentDueDate();
  protected abstract BigDecimal getUnpaidAmount();
  protected abstract boolean isPaid();
  protected abstract String getFullNumber();
  protected abstract EslogPartySummary getReceiver();
  protected abstract EslogPartySummary getSender();
  protected abstract EslogPartySummary getCreditor();
  protected abstract EslogPartySummary getDebtor();
  protected abstract PaymentReference getPaymentReference();
  protected abstract String getCurrencyCode();

  protected String formatSwift(String swift)
  {
    // Pads short codes with X up to 11 characters and upper-cases them; abcdsi2x becomes
    // ABCDSI2XXXX.
    return StringUtils.rpad(swift, 11, 'X').toUpperCase();
  }
}
