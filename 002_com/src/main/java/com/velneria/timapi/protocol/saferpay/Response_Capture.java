/*
 * Models the reply to a capture: a header, a capture id, a status string, and an optional date and
 * invoice. The JsonNode constructor and toJsonNode use the same keys and the same date pattern,
 * yyyy-MM-dd'T'HH:mm:ss.SSSXXX, so parsed values serialize back under the keys they came from.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;
import com.velneria.timapi.protocol.TimeDate;

public class Response_Capture extends SaferpayMessage
{
	public Response_Capture()
	{
	}

	/**
	 * ResponseHeader and Invoice are rebuilt through their copy constructors. The id, the status
	 * and the TimeDate are assigned by reference.
	 */
	public Response_Capture(Response_Capture _obj)
	{
		super(_obj);
		m_ResponseHeader = _obj.m_ResponseHeader != null ? new ResponseHeader(_obj.m_ResponseHeader) : null;
		m_CaptureId = _obj.m_CaptureId;
		m_Status = _obj.m_Status;
		m_Date = _obj.m_Date;
		m_Invoice = _obj.m_Invoice != null ? new Invoice(_obj.m_Invoice) : null;
	}

	/**
	 * Unlike the cancel reply, Date is optional here and stays null when its node is absent.
	 * CaptureId and Status are read without a check and cast to String.
	 */
	public Response_Capture(JsonNode _node)
	{
		m_ResponseHeader = new ResponseHeader(jsonGetChild(_node, "ResponseHeader"));
		m_CaptureId = (String) jsonGetChild(_node, "CaptureId").getValue();
		m_Status = (String) jsonGetChild(_node, "Status").getValue();
		if (jsonHasChild(_node, "Date"))
			m_Date = new TimeDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", (String) jsonGetChild(_node, "Date").getValue());
		if (jsonHasChild(_node, "Invoice"))
			m_Invoice = new Invoice(jsonGetChild(_node, "Invoice"));
	}

	public ResponseHeader getResponseHeader() { return m_ResponseHeader; }
	public void setResponseHeader(ResponseHeader _value) { m_ResponseHeader = _value; }
	
	public String getCaptureId() { return m_CaptureId; }
	public void setCaptureId(String _value) { m_CaptureId = _value; }

	public String getStatus() { return m_Status; }
	public void setStatus(String _value) { m_Status = _value; }
	
	public TimeDate getDate() { return m_Date; }
	public void setDate(TimeDate _value) { m_Date = _value; }

	public Invoice getInvoice() { return m_Invoice; }
	public void setInvoice(Invoice _value) { m_Invoice = _value; }

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode _node = new JsonNode("Response");
		jsonAddChild(_node, "ResponseHeader", m_ResponseHeader);
		jsonAddChild(_node, "CaptureId", m_CaptureId);
		jsonAddChild(_node, "Status", m_Status);
		// This null check lets an instance without a date serialize, because the format call is
		// skipped.
		if (m_Date != null)
			jsonAddChild(_node, "Date", m_Date.format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
		if (m_Invoice != null)
			jsonAddChild(_node, "Invoice", m_Invoice);
		return _node;
	}

	private ResponseHeader	m_ResponseHeader = null;
	private String			m_CaptureId = null;
	private String 		m_Status = null;
	private TimeDate		m_Date = null;
	private Invoice			m_Invoice = null;
}
