/*
 * Holds the reply to a refund request: a response header, the transaction, the payment means and
 * an optional Dcc block. The three required parts are read from children of the same name with no
 * presence check. Dcc is read only when that child exists and is written back only when it is
 * non-null. toJsonNode puts everything under a node named Response, and the copy constructor makes
 * a separate copy of each nested object that is not null.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Response_Refund extends SaferpayMessage
{

  /** Default constructor */
  public Response_Refund()
  {
  }

  /** Copy constructor */
  public Response_Refund(Response_Refund source)
  {
    super(source);

    m_ResponseHeader = source.m_ResponseHeader != null ? new ResponseHeader(source.m_ResponseHeader) : null;
    m_Transaction = source.m_Transaction != null ? new Transaction(source.m_Transaction) : null;
    m_PaymentMeans = source.m_PaymentMeans != null ? new PaymentMeans(source.m_PaymentMeans) : null;
    // The null check lets a response that was parsed without Dcc still be copied.
    m_Dcc = source.m_Dcc != null ? new Dcc(source.m_Dcc) : null;
  }

  /** Constructor using JSON node */
  public Response_Refund(JsonNode source)
  {
    m_ResponseHeader = new ResponseHeader(jsonGetChild(source, "ResponseHeader"));
    m_Transaction = new Transaction(jsonGetChild(source, "Transaction"));
    m_PaymentMeans = new PaymentMeans(jsonGetChild(source, "PaymentMeans"));
    // When the node has no Dcc child, m_Dcc keeps its null default.
    if(jsonHasChild(source, "Dcc")) {
      m_Dcc = new Dcc(jsonGetChild(source, "Dcc"));
    }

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
   * @return the m_Transaction
   */
  public Transaction getTransaction()
  {
    return m_Transaction;
  }

  /**
   * @param m_Transaction the m_Transaction to set
   */
  public void setTransaction(Transaction m_Transaction)
  {
    this.m_Transaction = m_Transaction;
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

  /**
   * @return the m_Dcc
   */
  public Dcc getDcc()
  {
    return m_Dcc;
  }

  /**
   * @param m_Dcc the m_Dcc to set
   */
  public void setDcc(Dcc m_Dcc)
  {
    this.m_Dcc = m_Dcc;
  }

  /** {@inheritDoc} */
  @Override
  public JsonNode toJsonNode()
  {
    JsonNode result = new JsonNode("Response");

    jsonAddChild(result, "ResponseHeader", m_ResponseHeader);
    jsonAddChild(result, "Transaction", m_Transaction);
    jsonAddChild(result, "PaymentMeans", m_PaymentMeans);
    // Leaving out a null Dcc makes the written form match the input that the JSON constructor
    // accepted.
    if(m_Dcc != null) {
      jsonAddChild(result, "Dcc", m_Dcc);
    }

    return result;
  }


  private ResponseHeader m_ResponseHeader = null;
  private Transaction m_Transaction = null;
  private PaymentMeans m_PaymentMeans = null;
  private Dcc m_Dcc = null;

}
