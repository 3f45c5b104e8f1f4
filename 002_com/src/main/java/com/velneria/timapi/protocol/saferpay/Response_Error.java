/*
 * Represents an error reply: a header, a behavior, an error name and message, plus an optional
 * transaction id, a list of detail strings and three processor fields. The JsonNode constructor
 * reads the four required entries without a check and each optional one behind jsonHasChild.
 * toJsonNode writes them back in the same order and leaves out optional fields that are null.
 * Unlike the other replies here, the root of the output node is named "Message".
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

import java.util.ArrayList;
import java.util.List;

public class Response_Error extends SaferpayMessage
{
	public Response_Error()
	{
	}

	/**
	 * The detail list is copied into a new ArrayList one element at a time. Adding to or removing
	 * from the copy's list therefore leaves the source's list unchanged, although the String
	 * elements themselves are shared.
	 */
	public Response_Error(Response_Error _obj)
	{
		super(_obj);

		m_ResponseHeader = _obj.m_ResponseHeader != null ? new ResponseHeader(_obj.m_ResponseHeader) : null;
		m_Behavior = _obj.m_Behavior;
		m_ErrorName = _obj.m_ErrorName;
		m_ErrorMessage = _obj.m_ErrorMessage;
		m_TransactionId = _obj.m_TransactionId;
		// A null detail list stays null in the copy, so ErrorDetail remains absent when the copy
		// is serialized.
		if (_obj.m_ErrorDetail != null)
		{
			m_ErrorDetail = new ArrayList<String>();
			for (String _detail : _obj.m_ErrorDetail)
				m_ErrorDetail.add(_detail);
		}
		m_ProcessorName = _obj.m_ProcessorName;
		m_ProcessorResult = _obj.m_ProcessorResult;
		m_ProcessorMessage = _obj.m_ProcessorMessage;
	}

	public Response_Error(JsonNode _node)
	{
		m_ResponseHeader = new ResponseHeader(jsonGetChild(_node, "ResponseHeader"));
		m_Behavior = (String) jsonGetChild(_node, "Behavior").getValue();
		m_ErrorName = (String) jsonGetChild(_node, "ErrorName").getValue();
		m_ErrorMessage = (String) jsonGetChild(_node, "ErrorMessage").getValue();
		if (jsonHasChild(_node, "TransactionId"))
			m_TransactionId = (String) jsonGetChild(_node, "TransactionId").getValue();
		// ErrorDetail is read as a list, and each child's value becomes one entry. A node with
		// three children gives a list of three strings, and an empty node gives an empty list
		// rather than null.
		if (jsonHasChild(_node, "ErrorDetail")) {
			m_ErrorDetail = new ArrayList<String>();
			for (JsonNode _child : jsonGetChild(_node, "ErrorDetail").getChildren())
				m_ErrorDetail.add((String) _child.getValue());
		}
		if (jsonHasChild(_node, "ProcessorName"))
			m_ProcessorName = (String) jsonGetChild(_node, "ProcessorName").getValue();
		if (jsonHasChild(_node, "ProcessorResult"))
			m_ProcessorResult = (String) jsonGetChild(_node, "ProcessorResult").getValue();
		if (jsonHasChild(_node, "ProcessorMessage"))
			m_ProcessorMessage = (String) jsonGetChild(_node, "ProcessorMessage").getValue();
	}

	public ResponseHeader getResponseHeader() { return m_ResponseHeader; }
	public void setResponseHeader(ResponseHeader _value) { m_ResponseHeader = _value; }
	
	public String getBehavior() { return m_Behavior; }
	public void setBehavior(String _value) { m_Behavior = _value; }
	
	public String getErrorName() { return m_ErrorName; }
	public void setErrorName(String _value) { m_ErrorName = _value; }
	
	public String getErrorMessage() { return m_ErrorMessage; }
	public void setErrorMessage(String _value) { m_ErrorMessage = _value; }
	
	public String getTransactionId() { return m_TransactionId; }
	public void setTransactionId(String _value) { m_TransactionId = _value; }
	
	/**
	 * Returns the stored list itself, so changes made through it show up in later calls to
	 * toJsonNode.
	 */
	public List<String> getErrorDetail() { return m_ErrorDetail; }
	public void setErrorDetail(List<String> _value) { m_ErrorDetail = _value; }
	
	public String getProcessorName() { return m_ProcessorName; }
	public void setProcessorName(String _value) { m_ProcessorName = _value; }
	
	public String getProcessorResult() { return m_ProcessorResult; }
	public void setProcessorResult(String _value) { m_ProcessorResult = _value; }
	
	public String getProcessorMessage() { return m_ProcessorMessage; }
	public void setProcessorMessage(String _value) { m_ProcessorMessage = _value; }

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode _node = new JsonNode("Message");
		jsonAddChild(_node, "ResponseHeader", m_ResponseHeader);
		jsonAddChild(_node, "Behavior", m_Behavior);
		jsonAddChild(_node, "ErrorName", m_ErrorName);
		jsonAddChild(_node, "ErrorMessage", m_ErrorMessage);
		if (m_TransactionId != null)
			jsonAddChild(_node, "TransactionId", m_TransactionId);
		// The detail node is built directly and marked as non-dictionary, each string is added to
		// it as a list item through jsonAddListChild, and the node is then appended straight to
		// the children. A non-null but empty list still produces an ErrorDetail node.
		if (m_ErrorDetail != null) {
			JsonNode _child = new JsonNode("ErrorDetail");
			_child.setIsDictionary(false);
			for (String _detail : m_ErrorDetail)
				jsonAddListChild(_child, _detail);
			_node.getChildren().add(_child);
		}
		if (m_ProcessorName != null)
			jsonAddChild(_node, "ProcessorName", m_ProcessorName);
		if (m_ProcessorResult != null)
			jsonAddChild(_node, "ProcessorResult", m_ProcessorResult);
		if (m_ProcessorMessage != null)
			jsonAddChild(_node, "ProcessorMessage", m_ProcessorMessage);
		return _node;
	}

	private ResponseHeader	m_ResponseHeader = null;
	private String			m_Behavior = null;
	private String			m_ErrorName = null;
	private String			m_ErrorMessage = null;
	private String			m_TransactionId = null;
	private List<String>	m_ErrorDetail = null;
	private String			m_ProcessorName = null;
	private String			m_ProcessorResult = null;
	private String			m_ProcessorMessage = null;
}
