/*
 * Wraps the reply to a batch close, which carries only a ResponseHeader. The class parses that
 * header from a JsonNode, deep-copies it, and writes it back under a node named "Response".
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Response_BatchClose extends SaferpayMessage
{
	public Response_BatchClose()
	{
	}

	public Response_BatchClose(Response_BatchClose _obj)
	{
		super(_obj);
		m_ResponseHeader = _obj.m_ResponseHeader != null ? new ResponseHeader(_obj.m_ResponseHeader) : null;
	}

	/**
	 * The header is read with no jsonHasChild check. This differs from how the other replies
	 * handle their optional sections.
	 */
	public Response_BatchClose(JsonNode _node)
	{
		m_ResponseHeader = new ResponseHeader(jsonGetChild(_node, "ResponseHeader"));
	}

	public ResponseHeader getResponseHeader() { return m_ResponseHeader; }
	public void setResponseHeader(ResponseHeader _value) { m_ResponseHeader = _value; }

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode _node = new JsonNode("Response");
		jsonAddChild(_node, "ResponseHeader", m_ResponseHeader);
		return _node;
	}

	private ResponseHeader m_ResponseHeader = null;
}
