package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Unload responder message.
 */
public class Response_Unload extends SixmlMessage
{
  /**
   * Standard constructor.
   */
  public Response_Unload()
  {
    // Set fixed XML values
    setFunctionGroup("FinTransaction");
    // The XML constructor does not call these setters, so a parsed response keeps whatever
    // FunctionGroup and Function its attributes carry. If the attributes are absent, both stay
    // null.
    setFunction("Unload");
  }

  /**
   * Copy constructor.
   * 
   * @param other Source object
   */
  public Response_Unload(Response_Unload other)
  {
    // Lets the base class copy its own state before the fields of this class are filled.
    super(other);

    // Strings, Longs and the TimeDate are copied by reference. The String and Long values are
    // immutable, but the TimeDate instance ends up shared by both objects.
    m_FunctionGroup = other.m_FunctionGroup;
    m_Function = other.m_Function;
    m_SequenceNumber = other.m_SequenceNumber;
    m_ResultCode = other.m_ResultCode;
    m_TimeStamp = other.m_TimeStamp;
    // Nested containers are deep-copied through their own copy constructors, so changing the copy
    // leaves the source untouched. A null field stays null.
    m_TransactionInformation = other.m_TransactionInformation != null ? new TransactionInformation(other.m_TransactionInformation) : null;
    m_Amount = other.m_Amount != null ? new Amount(other.m_Amount) : null;
    m_AmountDue = other.m_AmountDue != null ? new AmountDue(other.m_AmountDue) : null;
    m_AmountDcc = other.m_AmountDcc != null ? new AmountDcc(other.m_AmountDcc) : null;
    m_AmountSaldo = other.m_AmountSaldo != null ? new AmountSaldo(other.m_AmountSaldo) : null;
    // Disclaimers are immutable strings, so copying the reference is enough.
    m_DccDisclaimer = other.m_DccDisclaimer;
    m_Disclaimer = other.m_Disclaimer;
    m_CardData = other.m_CardData != null ? new CardData(other.m_CardData) : null;
    m_PrintData = other.m_PrintData != null ? new PrintData(other.m_PrintData) : null;
    m_CustomerData = other.m_CustomerData != null ? new CustomerData(other.m_CustomerData) : null;
  }

  /**
   * XML constructor.
   * 
   * @param xmlNode XML structure
   */
  @SuppressWarnings("squid:S3776")
  public Response_Unload(XmlNode xmlNode)
  {
    // Parse XML
    if (xmlHasAttribute(xmlNode, "FunctionGroup"))
      m_FunctionGroup = xmlGetAttribute(xmlNode, "FunctionGroup");

    if (xmlHasAttribute(xmlNode, "Function"))
      m_Function = xmlGetAttribute(xmlNode, "Function");

    // An attribute that is present but empty becomes 0 rather than null. Any other non-numeric
    // text makes Long.parseLong throw NumberFormatException, which aborts the whole parse.
    if (xmlHasAttribute(xmlNode, "SequenceNumber"))
      m_SequenceNumber = !xmlGetAttribute(xmlNode, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "SequenceNumber")) : 0;

    // Same rule as SequenceNumber: an empty attribute gives 0, and a present value must fit in a
    // long.
    if (xmlHasAttribute(xmlNode, "ResultCode"))
      m_ResultCode = !xmlGetAttribute(xmlNode, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "ResultCode")) : 0;

    // This pattern must match the one used in toXmlNode, or a written response will not parse back
    // to the same time.
    if (xmlHasAttribute(xmlNode, "TimeStamp"))
      m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xmlNode, "TimeStamp"));

    // Child elements are looked up by their sixml-prefixed names. A missing child leaves the field
    // null, and toXmlNode then omits it.
    if (xmlHasChild(xmlNode, "sixml:TransactionInformation"))
      m_TransactionInformation = new TransactionInformation(xmlGetChild(xmlNode, "sixml:TransactionInformation"));

    if (xmlHasChild(xmlNode, "sixml:Amount"))
      m_Amount = new Amount(xmlGetChild(xmlNode, "sixml:Amount"));

    if (xmlHasChild(xmlNode, "sixml:AmountDue"))
      m_AmountDue = new AmountDue(xmlGetChild(xmlNode, "sixml:AmountDue"));

    if (xmlHasChild(xmlNode, "sixml:AmountDcc"))
      m_AmountDcc = new AmountDcc(xmlGetChild(xmlNode, "sixml:AmountDcc"));

    if (xmlHasChild(xmlNode, "sixml:AmountSaldo"))
      m_AmountSaldo = new AmountSaldo(xmlGetChild(xmlNode, "sixml:AmountSaldo"));

    // Disclaimers are kept as bare text content, not as container objects.
    if (xmlHasChild(xmlNode, "sixml:DccDisclaimer"))
      m_DccDisclaimer = xmlGetChild(xmlNode, "sixml:DccDisclaimer").getTextContent();

    if (xmlHasChild(xmlNode, "sixml:Disclaimer"))
      m_Disclaimer = xmlGetChild(xmlNode, "sixml:Disclaimer").getTextContent();

    if (xmlHasChild(xmlNode, "sixml:CardData"))
      m_CardData = new CardData(xmlGetChild(xmlNode, "sixml:CardData"));

    if (xmlHasChild(xmlNode, "sixml:PrintData"))
      m_PrintData = new PrintData(xmlGetChild(xmlNode, "sixml:PrintData"));

    if (xmlHasChild(xmlNode, "sixml:CustomerData"))
      m_CustomerData = new CustomerData(xmlGetChild(xmlNode, "sixml:CustomerData"));
  }

  /**
   * Get FunctionGroup.
   * 
   * @return FunctionGroup - Function group name
   */
  @Override
  public String getFunctionGroup()
  {
    // May be null for a response parsed without the FunctionGroup attribute.
    return m_FunctionGroup;
  }

  /**
   * Set FunctionGroup.
   * 
   * @param functionGroup FunctionGroup - Function group name
   */
  public void setFunctionGroup(String functionGroup)
  {
    // Changing this after construction changes the FunctionGroup attribute that toXmlNode writes.
    m_FunctionGroup = functionGroup;
  }

  private String m_FunctionGroup = null;

  /**
   * Get Function.
   * 
   * @return Function - Function name
   */
  @Override
  public String getFunction()
  {
    return m_Function;
  }

  /**
   * Set Function.
   * 
   * @param function Function - Function name
   */
  public void setFunction(String function)
  {
    m_Function = function;
  }

  private String m_Function = null;

  /**
   * Get SequenceNumber.
   * 
   * @return SequenceNumber - Sequence number
   */
  @Override
  public Long getSequenceNumber()
  {
    return m_SequenceNumber;
  }

  /**
   * Set SequenceNumber.
   * 
   * @param sequenceNumber SequenceNumber - Sequence number
   */
  public void setSequenceNumber(Long sequenceNumber)
  {
    // Setting null drops the attribute from the output, while 0 is still written.
    m_SequenceNumber = sequenceNumber;
  }

  private Long m_SequenceNumber = null;

  /**
   * Get ResultCode.
   * 
   * @return ResultCode - Result code
   */
  @Override
  public Long getResultCode()
  {
    return m_ResultCode;
  }

  /**
   * Set ResultCode.
   * 
   * @param resultCode ResultCode - Result code
   */
  public void setResultCode(Long resultCode)
  {
    m_ResultCode = resultCode;
  }

  private Long m_ResultCode = null;

  /**
   * Get TimeStamp.
   * 
   * @return TimeStamp - Time stamp
   */
  public TimeDate getTimeStamp()
  {
    return m_TimeStamp;
  }

  /**
   * Set TimeStamp.
   * 
   * @param timeStamp TimeStamp - Time stamp
   */
  public void setTimeStamp(TimeDate timeStamp)
  {
    m_TimeStamp = timeStamp;
  }

  private TimeDate m_TimeStamp = null;

  /**
   * Get TransactionInformation.
   * 
   * @return TransactionInformation - Transaction information
   */
  public TransactionInformation getTransactionInformation()
  {
    return m_TransactionInformation;
  }

  /**
   * Set TransactionInformation.
   * 
   * @param transactionInformation TransactionInformation - Transaction information
   */
  public void setTransactionInformation(TransactionInformation transactionInformation)
  {
    // The object is stored by reference, not copied, so later changes to it show up in this
    // response.
    m_TransactionInformation = transactionInformation;
  }

  private TransactionInformation m_TransactionInformation = null;

  /**
   * Get Amount.
   * 
   * @return Amount - The payment amount
   */
  public Amount getAmount()
  {
    return m_Amount;
  }

  /**
   * Set Amount.
   * 
   * @param amount Amount - The payment amount
   */
  public void setAmount(Amount amount)
  {
    m_Amount = amount;
  }

  private Amount m_Amount = null;

  /**
   * Get AmountDue.
   * 
   * @return AmountDue - The amount due
   */
  public AmountDue getAmountDue()
  {
    return m_AmountDue;
  }

  /**
   * Set AmountDue.
   * 
   * @param amountDue AmountDue - The amount due
   */
  public void setAmountDue(AmountDue amountDue)
  {
    m_AmountDue = amountDue;
  }

  private AmountDue m_AmountDue = null;

  /**
   * Get AmountDcc.
   * 
   * @return AmountDcc - The DCC amount
   */
  public AmountDcc getAmountDcc()
  {
    return m_AmountDcc;
  }

  /**
   * Set AmountDcc.
   * 
   * @param amountDcc AmountDcc - The DCC amount
   */
  public void setAmountDcc(AmountDcc amountDcc)
  {
    m_AmountDcc = amountDcc;
  }

  private AmountDcc m_AmountDcc = null;

  /**
   * Get AmountSaldo.
   * 
   * @return AmountSaldo - The saldo amount
   */
  public AmountSaldo getAmountSaldo()
  {
    return m_AmountSaldo;
  }

  /**
   * Set AmountSaldo.
   * 
   * @param amountSaldo AmountSaldo - The saldo amount
   */
  public void setAmountSaldo(AmountSaldo amountSaldo)
  {
    m_AmountSaldo = amountSaldo;
  }

  private AmountSaldo m_AmountSaldo = null;

  /**
   * Get DccDisclaimer.
   * 
   * @return DccDisclaimer - The disclaimer message for the customer concerning DCC.
   */
  public String getDccDisclaimer()
  {
    return m_DccDisclaimer;
  }

  /**
   * Set DccDisclaimer.
   * 
   * @param dccDisclaimer DccDisclaimer - The disclaimer message for the customer concerning DCC.
   */
  public void setDccDisclaimer(String dccDisclaimer)
  {
    m_DccDisclaimer = dccDisclaimer;
  }

  private String m_DccDisclaimer = null;

  /**
   * Get Disclaimer.
   * 
   * @return Disclaimer - The disclaimer message
   */
  public String getDisclaimer()
  {
    return m_Disclaimer;
  }

  /**
   * Set Disclaimer.
   * 
   * @param disclaimer Disclaimer - The disclaimer message
   */
  public void setDisclaimer(String disclaimer)
  {
    m_Disclaimer = disclaimer;
  }

  private String m_Disclaimer = null;

  /**
   * Get CardData.
   * 
   * @return CardData - The card data
   */
  public CardData getCardData()
  {
    return m_CardData;
  }

  /**
   * Set CardData.
   * 
   * @param cardData CardData - The card data
   */
  public void setCardData(CardData cardData)
  {
    m_CardData = cardData;
  }

  private CardData m_CardData = null;

  /**
   * Get PrintData.
   * 
   * @return PrintData - The print data
   */
  public PrintData getPrintData()
  {
    return m_PrintData;
  }

  /**
   * Set PrintData.
   * 
   * @param printData PrintData - The print data
   */
  public void setPrintData(PrintData printData)
  {
    m_PrintData = printData;
  }

  private PrintData m_PrintData = null;

  /**
   * Get CustomerData.
   * 
   * @return CustomerData - Input customer data
   */
  public CustomerData getCustomerData()
  {
    return m_CustomerData;
  }

  /**
   * Set CustomerData.
   * 
   * @param customerData CustomerData - Input customer data
   */
  public void setCustomerData(CustomerData customerData)
  {
    m_CustomerData = customerData;
  }

  private CustomerData m_CustomerData = null;

  /**
   * Write XML structure.
   * 
   * @return XML structure
   */
  @Override
  public XmlNode toXmlNode()
  {
    // The root is always sixml:Response, whatever the function. Every field below is optional in
    // the output.
    XmlNode xmlNode = new XmlNode("sixml:Response");
    // Declares the sixml prefix used by the element and child names written below.
    xmlSetAttribute(xmlNode, "xmlns:sixml", "http://www.six-payment-services.com/");

    // Null fields are left out entirely. An empty string is still written as an empty attribute.
    if (m_FunctionGroup != null)
      xmlSetAttribute(xmlNode, "FunctionGroup", m_FunctionGroup);

    if (m_Function != null)
      xmlSetAttribute(xmlNode, "Function", m_Function);

    if (m_SequenceNumber != null)
      xmlSetAttribute(xmlNode, "SequenceNumber", m_SequenceNumber.toString());

    if (m_ResultCode != null)
      xmlSetAttribute(xmlNode, "ResultCode", m_ResultCode.toString());

    // Uses the same pattern as the XML constructor so the value round-trips.
    if (m_TimeStamp != null)
      xmlSetAttribute(xmlNode, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));

    // Children are emitted in this fixed order, regardless of the order in which they were parsed
    // or set.
    if (m_TransactionInformation != null)
      xmlAddChild(xmlNode, "sixml:TransactionInformation", m_TransactionInformation);

    if (m_Amount != null)
      xmlAddChild(xmlNode, "sixml:Amount", m_Amount);

    if (m_AmountDue != null)
      xmlAddChild(xmlNode, "sixml:AmountDue", m_AmountDue);

    if (m_AmountDcc != null)
      xmlAddChild(xmlNode, "sixml:AmountDcc", m_AmountDcc);

    if (m_AmountSaldo != null)
      xmlAddChild(xmlNode, "sixml:AmountSaldo", m_AmountSaldo);

    if (m_DccDisclaimer != null)
      xmlAddChild(xmlNode, "sixml:DccDisclaimer", m_DccDisclaimer);

    if (m_Disclaimer != null)
      xmlAddChild(xmlNode, "sixml:Disclaimer", m_Disclaimer);

    if (m_CardData != null)
      xmlAddChild(xmlNode, "sixml:CardData", m_CardData);

    if (m_PrintData != null)
      xmlAddChild(xmlNode, "sixml:PrintData", m_PrintData);

    if (m_CustomerData != null)
      xmlAddChild(xmlNode, "sixml:CustomerData", m_CustomerData);

    return xmlNode;
  }
}
