/*
 * Represents the reply to a referenced authorization and maps between JsonNode form and typed
 * section objects in both directions. Its optional sections are Payer and Dcc, while
 * ResponseHeader, Transaction and PaymentMeans are read and written without a presence check. The
 * copy constructor gives an independent copy of each non-null section.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Response_AuthorizeReferenced extends SaferpayMessage
{
	public Response_AuthorizeReferenced()
	{
	}

	/**
	 * Uses each section's copy constructor, so a copy can be changed without altering this
	 * instance's sections, Payer and Dcc included.
	 */
	public Response_AuthorizeReferenced(Response_AuthorizeReferenced _obj)
	{
		super(_obj);
		m_ResponseHeader = _obj.m_ResponseHeader != null ? new ResponseHeader(_obj.m_ResponseHeader) : null;
		m_Transaction = _obj.m_Transaction != null ? new Transaction(_obj.m_Transaction) : null;
		m_PaymentMeans = _obj.m_PaymentMeans != null ? new PaymentMeans(_obj.m_PaymentMeans) : null;
		m_Payer = _obj.m_Payer != null ? new Payer(_obj.m_Payer) : null;
		m_Dcc = _obj.m_Dcc != null ? new Dcc(_obj.m_Dcc) : null;
	}

	/**
	 * A missing Payer or Dcc node leaves that field at its null default instead of building an
	 * empty section.
	 */
	public Response_AuthorizeReferenced(JsonNode _node)
	{
		m_ResponseHeader = new ResponseHeader(jsonGetChild(_node, "ResponseHeader"));
		m_Transaction = new Transaction(jsonGetChild(_node, "Transaction"));
		m_PaymentMeans = new PaymentMeans(jsonGetChild(_node, "PaymentMeans"));
		if (jsonHasChild(_node, "Payer"))
			m_Payer = new Payer(jsonGetChild(_node, "Payer"));
		if (jsonHasChild(_node, "Dcc"))
			m_Dcc = new Dcc(jsonGetChild(_node, "Dcc"));
	}

	public ResponseHeader getResponseHeader() { return m_ResponseHeader; }
	public void setResponseHeader(ResponseHeader _value) { m_ResponseHeader = _value; }
	
	public Transaction getTransaction() { return m_Transaction; }
	public void setTransaction(Transaction _value) { m_Transaction = _value; }
	
	public PaymentMeans getPaymentMeans() { return m_PaymentMeans; }
	public void setPaymentMeans(PaymentMeans _value) { m_PaymentMeans = _value; }
	
	public Payer getPayer() { return m_Payer; }
	public void setPayer(Payer _value) { m_Payer = _value; }
	
	public Dcc getDcc() { return m_Dcc; }
	public void setDcc(Dcc _value) { m_Dcc = _value; }

	/**
	 * Mirrors the JsonNode constructor, using the same keys in the same order and skipping Payer
	 * and Dcc when they are null.
	 */
	@Override
	public JsonNode toJsonNode()
	{
		JsonNode _node = new JsonNode("Response");
		jsonAddChild(_node, "ResponseHeader", m_ResponseHeader);
		jsonAddChild(_node, "Transaction", m_Transaction);
		jsonAddChild(_node, "PaymentMeans", m_PaymentMeans);
		if (m_Payer != null)
			jsonAddChild(_node, "Payer", m_Payer);
		if (m_Dcc != null)
			jsonAddChild(_node, "Dcc", m_Dcc);
		return _node;
	}

	/**
	 * Each field stays null until a constructor or setter assigns it.
	 */
	private ResponseHeader m_ResponseHeader = null;
	private Transaction m_Transaction = null;
	private PaymentMeans m_PaymentMeans = null;
	private Payer m_Payer = null;
	private Dcc m_Dcc = null;
}
