/*
 * Models a direct authorize request: the header, terminal id, Payment and PaymentMeans are
 * required, and RegisterAlias and Payer are optional. Each nested container is copied through its
 * own copy constructor and parsed from the same-named child node. toJsonNode writes them back
 * under those names, adding the two optional ones only when they are set.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_AuthorizeDirect extends SaferpayMessage
{
	public Request_AuthorizeDirect()
	{}

	public Request_AuthorizeDirect(Request_AuthorizeDirect original)
	{
		super(original);
		// Each nested container is rebuilt with its copy constructor, and a null one stays null.
		// Only TerminalId, an immutable Long, is shared.
		m_RequestHeader = original.m_RequestHeader != null ? new RequestHeader(original.m_RequestHeader) : null;
		m_TerminalId = original.m_TerminalId;
		m_Payment = original.m_Payment != null ? new Payment(original.m_Payment) : null;
		m_PaymentMeans = original.m_PaymentMeans != null ? new PaymentMeans(original.m_PaymentMeans) : null;
		m_RegisterAlias = original.m_RegisterAlias != null ? new RegisterAlias(original.m_RegisterAlias) : null;
		m_Payer = original.m_Payer != null ? new Payer(original.m_Payer) : null;
	}

	public Request_AuthorizeDirect(JsonNode jsonNode)
	{
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonNode, "RequestHeader"));
		// TerminalId is cast to Long, unboxed and reboxed into the field; a null or non-Long value
		// throws here.
		m_TerminalId = ((Long)jsonGetChild(jsonNode,"TerminalId").getValue()).longValue();
		// Payment and PaymentMeans are parsed without a presence check, unlike RegisterAlias and
		// Payer below.
		m_Payment = new Payment(jsonGetChild(jsonNode, "Payment"));
		m_PaymentMeans = new PaymentMeans(jsonGetChild(jsonNode, "PaymentMeans"));
		if (jsonHasChild(jsonNode,"RegisterAlias"))
			m_RegisterAlias = new RegisterAlias(jsonGetChild(jsonNode, "RegisterAlias"));
		if (jsonHasChild(jsonNode,"Payer"))
			m_Payer = new Payer(jsonGetChild(jsonNode, "Payer"));
	}

	public RequestHeader getRequestHeader()
	{
		return m_RequestHeader;
	}

	public void setRequestHeader(RequestHeader requestHeader)
	{
		m_RequestHeader = requestHeader;
	}

	public Long getTerminalId()
	{
		return m_TerminalId;
	}

	public void setTerminalId(Long terminalId)
	{
		m_TerminalId = terminalId;
	}

	public Payment getPayment()
	{
		return m_Payment;
	}

	public void setPayment(Payment payment)
	{
		m_Payment = payment;
	}

	public PaymentMeans getPaymentMeans()
	{
		return m_PaymentMeans;
	}

	public void setPaymentMeans(PaymentMeans paymentMeans)
	{
		m_PaymentMeans = paymentMeans;
	}

	public RegisterAlias getRegisterAlias()
	{
		return m_RegisterAlias;
	}

	public void setRegisterAlias(RegisterAlias registerAlias)
	{
		m_RegisterAlias = registerAlias;
	}

	public Payer getPayer()
	{
		return m_Payer;
	}

	public void setPayer(Payer payer)
	{
		m_Payer = payer;
	}

	private RequestHeader m_RequestHeader = null;
	private Long m_TerminalId = null;
	private Payment m_Payment = null;
	private PaymentMeans m_PaymentMeans = null;
	private RegisterAlias m_RegisterAlias = null;
	private Payer m_Payer = null;

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jsonNode = new JsonNode("Request");
		// The four required children are added without null checks, in the same order the JSON
		// constructor reads them.
		jsonAddChild(jsonNode, "RequestHeader", m_RequestHeader);
		jsonAddChild(jsonNode, "TerminalId", m_TerminalId);
		jsonAddChild(jsonNode, "Payment", m_Payment);
		jsonAddChild(jsonNode, "PaymentMeans", m_PaymentMeans);
		if (m_RegisterAlias != null)
			jsonAddChild(jsonNode, "RegisterAlias", m_RegisterAlias);
		if (m_Payer != null)
			jsonAddChild(jsonNode, "Payer", m_Payer);
		return jsonNode;
	}
}
