/*
 * Holds the parsed reply to an authorize call and converts it between the protocol's JsonNode tree
 * and typed section objects. The JsonNode constructor reads three sections without any check and
 * four more only when their node is present. toJsonNode writes them back, in the same order, under
 * a node named "Response", and skips each optional section that is null. The copy constructor
 * rebuilds each section through that section's own copy constructor, so changes to a copy's
 * sections do not reach the original.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Response_Authorize extends SaferpayMessage
{
	public Response_Authorize()
	{
	}

	/**
	 * Each section is copied only when it is non-null, so an instance made with the no-argument
	 * constructor, whose fields all start null, can be copied without error.
	 */
	public Response_Authorize(Response_Authorize _obj)
	{
		super(_obj);
		m_ResponseHeader = _obj.m_ResponseHeader != null ? new ResponseHeader(_obj.m_ResponseHeader) : null;
		m_Transaction = _obj.m_Transaction != null ? new Transaction(_obj.m_Transaction) : null;
		m_PaymentMeans = _obj.m_PaymentMeans != null ? new PaymentMeans(_obj.m_PaymentMeans) : null;
		m_Payer = _obj.m_Payer != null ? new Payer(_obj.m_Payer) : null;
		m_RegistrationResult = _obj.m_RegistrationResult != null ? new RegistrationResult(_obj.m_RegistrationResult) : null;
		m_ThreeDs = _obj.m_ThreeDs != null ? new ThreeDs(_obj.m_ThreeDs) : null;
		m_Dcc = _obj.m_Dcc != null ? new Dcc(_obj.m_Dcc) : null;
	}

	/**
	 * ResponseHeader, Transaction and PaymentMeans are read with no presence check. Payer,
	 * RegistrationResult, ThreeDs and Dcc are each guarded by jsonHasChild and otherwise stay
	 * null.
	 */
	public Response_Authorize(JsonNode _node)
	{
		m_ResponseHeader = new ResponseHeader(jsonGetChild(_node, "ResponseHeader"));
		m_Transaction = new Transaction(jsonGetChild(_node, "Transaction"));
		m_PaymentMeans = new PaymentMeans(jsonGetChild(_node, "PaymentMeans"));
		if (jsonHasChild(_node, "Payer"))
			m_Payer = new Payer(jsonGetChild(_node, "Payer"));
		if (jsonHasChild(_node, "RegistrationResult"))
			m_RegistrationResult = new RegistrationResult(jsonGetChild(_node, "RegistrationResult"));
		if (jsonHasChild(_node, "ThreeDs"))
			m_ThreeDs = new ThreeDs(jsonGetChild(_node, "ThreeDs"));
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
	
	public RegistrationResult getRegistrationResult() { return m_RegistrationResult; }
	public void setRegistrationResult(RegistrationResult _value) { m_RegistrationResult = _value; }
	
	public ThreeDs getThreeDs() { return m_ThreeDs; }
	public void setThreeDs(ThreeDs _value) { m_ThreeDs = _value; }
	
	public Dcc getDcc() { return m_Dcc; }
	public void setDcc(Dcc _value) { m_Dcc = _value; }

	/**
	 * The three leading sections go to jsonAddChild whether or not they are null. For example, a
	 * response parsed without Payer and Dcc nodes skips both guarded calls here, so neither key is
	 * written back.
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
		if (m_ThreeDs != null)
			jsonAddChild(_node, "ThreeDs", m_ThreeDs);
		if (m_Dcc != null)
			jsonAddChild(_node, "Dcc", m_Dcc);
		return _node;
	}

	/**
	 * All sections start null. The JsonNode constructor sets the first three and sets the other
	 * four only when their node exists.
	 */
	private ResponseHeader m_ResponseHeader = null;
	private Transaction m_Transaction = null;
	private PaymentMeans m_PaymentMeans = null;
	private Payer m_Payer = null;
	private RegistrationResult m_RegistrationResult = null;
	private ThreeDs m_ThreeDs = null;
	private Dcc m_Dcc = null;
}
