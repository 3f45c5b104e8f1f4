/*
 * Holds the reply to a cancel request: a header, a transaction id, an optional order id and a
 * timestamp. Parsing and serializing both use the pattern yyyy-MM-dd'T'HH:mm:ss.SSSXXX for the
 * date, so values are read and written with one format.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;
import com.velneria.timapi.protocol.TimeDate;

public class Response_Cancel extends SaferpayMessage
{
	public Response_Cancel()
	{
	}

	/**
	 * Only the header is rebuilt. The two strings and the TimeDate are assigned directly, so the
	 * copy refers to the same TimeDate object as the source.
	 */
	public Response_Cancel(Response_Cancel _obj)
	{
		super(_obj);
		m_ResponseHeader = _obj.m_ResponseHeader != null ? new ResponseHeader(_obj.m_ResponseHeader) : null;
		m_TransactionId = _obj.m_TransactionId;
		m_OrderId = _obj.m_OrderId;
		m_Date = _obj.m_Date;
	}

	/**
	 * TransactionId and Date are read without a check, and only OrderId is guarded by
	 * jsonHasChild. Each value is cast to String, so each node must hold a string.
	 */
	public Response_Cancel(JsonNode _node)
	{
		m_ResponseHeader = new ResponseHeader(jsonGetChild(_node, "ResponseHeader"));
		m_TransactionId = (String) jsonGetChild(_node, "TransactionId").getValue();
		if (jsonHasChild(_node, "OrderId"))
			m_OrderId = (String) jsonGetChild(_node, "OrderId").getValue();
		m_Date = new TimeDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", (String) jsonGetChild(_node, "Date").getValue());
	}

	public ResponseHeader getResponseHeader() { return m_ResponseHeader; }
	public void setResponseHeader(ResponseHeader _value) { m_ResponseHeader = _value; }
	
	public String getTransactionId() { return m_TransactionId; }
	public void setTransactionId(String _value) { m_TransactionId = _value; }
	
	public String getOrderId() { return m_OrderId; }
	public void setOrderId(String _value) { m_OrderId = _value; }
	
	public TimeDate getDate() { return m_Date; }
	public void setDate(TimeDate _value) { m_Date = _value; }

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode _node = new JsonNode("Response");
		jsonAddChild(_node, "ResponseHeader", m_ResponseHeader);
		jsonAddChild(_node, "TransactionId", m_TransactionId);
		if (m_OrderId != null)
			jsonAddChild(_node, "OrderId", m_OrderId);
		// m_Date is formatted with no null check, so it must be set first. An instance made with
		// the no-argument constructor needs setDate before serializing.
		jsonAddChild(_node, "Date", m_Date.format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
		return _node;
	}

	private ResponseHeader m_ResponseHeader = null;
	private String m_TransactionId = null;
	private String m_OrderId = null;
	private TimeDate m_Date = null;
}
