/*
 * Models the reply to a direct authorization: it parses a JsonNode into typed sections, writes
 * them back through toJsonNode, and supports deep copying. Compared with the authorize reply it
 * has no ThreeDs or Dcc sections, so only Payer and RegistrationResult are optional. Parsing and
 * serializing both handle the sections in the order ResponseHeader, Transaction, PaymentMeans,
 * then the optional ones.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Response_AuthorizeDirect extends SaferpayMessage
{
	public Response_AuthorizeDirect()
	{
	}

	/**
	 * Null sections stay null in the copy. Non-null ones are rebuilt by their own copy
	 * constructors rather than shared.
	 */
	public Response_AuthorizeDirect(Response_AuthorizeDirect _obj)
	{
		super(_obj);
		m_ResponseHeader = _obj.m_ResponseHeader != null ? new ResponseHeader(_obj.m_ResponseHeader) : null;
		m_Transaction = _obj.m_Transaction != null ? new Transaction(_obj.m_Transaction) : null;
		m_PaymentMeans = _obj.m_PaymentMeans != null ? new PaymentMeans(_obj.m_PaymentMeans) : null;
		m_Payer = _obj.m_Payer != null ? new Payer(_obj.m_Payer) : null;
		m_RegistrationResult = _obj.m_RegistrationResult != null ? new RegistrationResult(_obj.m_RegistrationResult) : null;
	}

	/**
	 * Payer and RegistrationResult stay null when their node is absent, and toJsonNode later
	 * relies on that null to leave them out.
	 */
	public Response_AuthorizeDirect(JsonNode _node)
	{
		m_ResponseHeader = new ResponseHeader(jsonGetChild(_node, "ResponseHeader"));
		m_Transaction = new Transaction(jsonGetChild(_node, "Transaction"));
		m_PaymentMeans = new PaymentMeans(jsonGetChild(_node, "PaymentMeans"));
		if (jsonHasChild(_node, "Payer"))
			m_Payer = new Payer(jsonGetChild(_node, "Payer"));
		if (jsonHasChild(_node, "RegistrationResult"))
			m_RegistrationResult = new RegistrationResult(jsonGetChild(_node, "RegistrationResult"));
	}

	public ResponseHeader getResponseHeader() { return m_ResponseHeader; }
	public void setResponseHeader(ResponseHeader _value) { m_ResponseHeader = _value; }
	
	public Transaction getTransaction() { return m_Transaction; }
	public void setTransaction(Transaction _value) { m_Transaction = _value; }
	
	public PaymentMeans getPaymentMeans() { return m_PaymentMeans; }
	public void setPaymentMeans(PaymentMeans _value) { m_PaymentMeans = _value; }
	
	public Payer getPayer() { return m_Payer; }
	public void setPayer(Payer _value) { m_Payer = _value; }
	
	public RegistrationResult getRegistrationResult() { return m_RegistrationResult; }
	public void setRegistrationResult(RegistrationResult _value) { m_RegistrationResult = _value; }

	/**
	 * The output node is named "Response". Optional sections are written only when non-null, so
	 * parsing and then serializing keeps absent sections absent.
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
		if (m_RegistrationResult != null)
			jsonAddChild(_node, "RegistrationResult", m_RegistrationResult);
		return _node;
	}

	private ResponseHeader m_ResponseHeader = null;
	private Transaction m_Transaction = null;
	private PaymentMeans m_PaymentMeans = null;
	private Payer m_Payer = null;
	private RegistrationResult m_RegistrationResult = null;
}
