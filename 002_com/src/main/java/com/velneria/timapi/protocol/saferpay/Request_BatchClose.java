/*
 * Models a batch-close request holding only a RequestHeader and a TerminalId, both required. The
 * JSON constructor reads both without presence checks, and toJsonNode writes both under a root
 * named Request.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_BatchClose extends SaferpayMessage
{
	public Request_BatchClose(){}

	public Request_BatchClose(Request_BatchClose original)
	{
		super(original);
		// The header is copied with RequestHeader's copy constructor, so calling setters on the
		// copy's header leaves the original's header untouched. The Long id is shared because it
		// is immutable.
		m_RequestHeader = original.m_RequestHeader != null ? new RequestHeader(original.m_RequestHeader) : null;
		m_TerminalId = original.m_TerminalId;
	}

	public Request_BatchClose(JsonNode jsonNode)
	{
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonNode, "RequestHeader"));
		m_TerminalId = ((Long)jsonGetChild(jsonNode, "TerminalId").getValue()).longValue();
	}

	public RequestHeader getRequestHeader()
	{
		return m_RequestHeader;
	}

	public void setRequestHeader(RequestHeader requestHeader)
	{
		this.m_RequestHeader = requestHeader;
	}

	public Long getTerminalId()
	{
		return m_TerminalId;
	}

	public void setTerminalId(Long terminalId)
	{
		this.m_TerminalId = terminalId;
	}

	private RequestHeader m_RequestHeader = null;
	private Long m_TerminalId = null;

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jsonNode = new JsonNode("Request");
		jsonAddChild(jsonNode, "RequestHeader", m_RequestHeader);
		jsonAddChild(jsonNode, "TerminalId", m_TerminalId);
		return jsonNode;
	}
}
