/*
 * Holds the reply to an insert-alias request: a response header, an alias and the payment means.
 * All three are required. The JSON constructor reads each one from the child of the same name with
 * no presence check, and toJsonNode adds each one to a node named Response with no null check. The
 * copy constructor builds new nested objects from the source's objects and keeps null fields null.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Response_InsertAlias extends SaferpayMessage
{

  /** Default constructor */
  public Response_InsertAlias()
  {
  }

  /** Copy constructor */
  public Response_InsertAlias(Response_InsertAlias source)
  {
    super(source);

    // Each field is copied through its own type's copy constructor, so the new response shares no
    // nested object with the source.
    m_ResponseHeader = source.m_ResponseHeader != null ? new ResponseHeader(source.m_ResponseHeader) : null;
    m_Alias = source.m_Alias != null ? new Alias(source.m_Alias) : null;
    m_PaymentMeans = source.m_PaymentMeans != null ? new PaymentMeans(source.m_PaymentMeans) : null;
  }

  /** Constructor using JSON node */
  public Response_InsertAlias(JsonNode source)
  {
    // Unlike the response classes here that have optional members, this constructor makes no
    // jsonHasChild checks, so every child named below is expected in the node.
    m_ResponseHeader = new ResponseHeader(jsonGetChild(source, "ResponseHeader"));
    m_Alias = new Alias(jsonGetChild(source, "Alias"));
    m_PaymentMeans = new PaymentMeans(jsonGetChild(source, "PaymentMeans"));
  }

  /**
   * @return the m_ResponseHeader
   */
  public ResponseHeader getResponseHeader()
  {
    return m_ResponseHeader;
  }

  /**
   * @param m_ResponseHeader the m_ResponseHeader to set
   */
  public void setResponseHeader(ResponseHeader m_ResponseHeader)
  {
    this.m_ResponseHeader = m_ResponseHeader;
  }

  /**
   * @return the m_Alias
   */
  public Alias getAlias()
  {
    return m_Alias;
  }

  /**
   * @param m_Alias the m_Alias to set
   */
  public void setAlias(Alias m_Alias)
  {
    this.m_Alias = m_Alias;
  }

  /**
   * @return the m_PaymentMeans
   */
  public PaymentMeans getPaymentMeans()
  {
    return m_PaymentMeans;
  }

  /**
   * @param m_PaymentMeans the m_PaymentMeans to set
   */
  public void setPaymentMeans(PaymentMeans m_PaymentMeans)
  {
    this.m_PaymentMeans = m_PaymentMeans;
  }

  /** {@inheritDoc} */
  @Override
  public JsonNode toJsonNode()
  {
    JsonNode result = new JsonNode("Response");

    jsonAddChild(result, "ResponseHeader", m_ResponseHeader);
    jsonAddChild(result, "Alias", m_Alias);
    jsonAddChild(result, "PaymentMeans", m_PaymentMeans);

    return result;
  }


  private ResponseHeader m_ResponseHeader = null;
  private Alias m_Alias = null;
  private PaymentMeans m_PaymentMeans = null;

}
