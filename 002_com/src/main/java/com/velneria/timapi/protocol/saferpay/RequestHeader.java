/*
 * Builds the header that every request class here nests under the key RequestHeader: spec version,
 * request id, customer id, retry indicator and an optional ClientInfo. It can be copied, parsed
 * from a JsonNode or written back to one. The four scalar fields are always read and written,
 * while ClientInfo is read only when present and written only when non-null.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/* common header fields needed for all requests */
public class RequestHeader extends SaferpayContainer
{
	public RequestHeader(){}

	public RequestHeader(RequestHeader original)
	{
		super(original);
		m_SpecVersion = original.m_SpecVersion;
		m_RequestId = original.m_RequestId;
		m_CustomerId = original.m_CustomerId;
		m_RetryIndicator = original.m_RetryIndicator;
		// ClientInfo is rebuilt through its own copy constructor rather than shared, and a null
		// stays null. The strings and boxed numbers are immutable and are shared as they are.
		m_ClientInfo = original.m_ClientInfo != null ? new ClientInfo(original.m_ClientInfo) : null;
	}

	public RequestHeader(JsonNode jsonNode)
	{
		m_SpecVersion = (String)jsonGetChild(jsonNode,"SpecVersion").getValue();
		m_RequestId = (String)jsonGetChild(jsonNode,"RequestId").getValue();
		// CustomerId and RetryIndicator are cast to Long, unboxed and reboxed. A value that is
		// null or not a Long throws here rather than leaving the field null.
		m_CustomerId = ((Long)jsonGetChild(jsonNode,"CustomerId").getValue()).longValue();
		m_RetryIndicator = ((Long)jsonGetChild(jsonNode,"RetryIndicator").getValue()).longValue();
		if (jsonHasChild(jsonNode, "ClientInfo"))
			m_ClientInfo = new ClientInfo(jsonGetChild(jsonNode, "ClientInfo"));
	}

	public String getSpecVersion()
	{
		return m_SpecVersion;
	}

	public void setSpecVersion(String specVersion)
	{
		m_SpecVersion = specVersion;
	}

	public String getRequestId()
	{
		return m_RequestId;
	}

	public void setRequestId(String requestId)
	{
		m_RequestId = requestId;
	}

	public Long getCustomerId()
	{
		return m_CustomerId;
	}

	public void setCustomerId(Long customerId)
	{
		m_CustomerId = customerId;
	}

	public Long getRetryIndicator()
	{
		return m_RetryIndicator;
	}

	public void setRetryIndicator(Long retryIndicator)
	{
		m_RetryIndicator = retryIndicator;
	}

	public ClientInfo getClientInfo()
	{
		return m_ClientInfo;
	}

	public void setClientInfo(ClientInfo clientInfo)
	{
		m_ClientInfo = clientInfo;
	}

	private String m_SpecVersion = null;
	private String m_RequestId = null;
	private Long m_CustomerId = null;
	private Long m_RetryIndicator = null;
	private ClientInfo m_ClientInfo = null;

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jsonNode = new JsonNode("RequestHeader");
		jsonAddChild(jsonNode, "SpecVersion", m_SpecVersion);
		jsonAddChild(jsonNode, "RequestId", m_RequestId);
		jsonAddChild(jsonNode, "CustomerId", m_CustomerId);
		jsonAddChild(jsonNode, "RetryIndicator", m_RetryIndicator);
		if (m_ClientInfo != null)
			jsonAddChild(jsonNode, "ClientInfo", m_ClientInfo);
		return jsonNode;
	}
}
