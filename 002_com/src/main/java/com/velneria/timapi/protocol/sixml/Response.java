/*
 * Models a generic SIXML Response header: FunctionGroup, Function, SequenceNumber, ResultCode, a
 * TimeStamp and a Repeat count, with no child elements. Like the other message classes, it can be
 * built empty, copied, or parsed from an XmlNode. toXmlNode writes a sixml:Response root with the
 * namespace declaration and only the attributes that are set. Unlike the client identification
 * response, the default constructor leaves every field null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

public class Response extends SixmlMessage {

	public Response() {
	}

	/**
	 * Every field is copied by reference, so the TimeStamp TimeDate object is shared with the
	 * source rather than duplicated.
	 */
	public Response(Response other) {
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_TimeStamp = other.m_TimeStamp;
		m_Repeat = other.m_Repeat;
	}

	public Response(XmlNode node) {
		if (xmlHasAttribute(node, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		if (xmlHasAttribute(node, "Function")) {
			m_Function = xmlGetAttribute(node, "Function");
		}
		if (xmlHasAttribute(node, "SequenceNumber")) {
			m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
		}
		if (xmlHasAttribute(node, "ResultCode")) {
			m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0;
		}
		if (xmlHasAttribute(node, "TimeStamp")) {
			// TimeStamp is parsed with the pattern yyyyMMdd'T'HHmmssZ, the same pattern toXmlNode
			// uses to format it, so a value read here is written back in that layout.
			m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TimeStamp"));
		}
		if (xmlHasAttribute(node, "Repeat")) {
			// Repeat follows the numeric rule of the other attributes. An absent attribute leaves
			// null, an empty one gives 0, and anything else goes through Long.parseLong, which
			// throws on non-numeric text.
			m_Repeat = !xmlGetAttribute(node, "Repeat").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "Repeat")) : 0;
		}
	}

	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:Response");
		xmlSetAttribute(node, "xmlns:sixml", "http://www.six-payment-services.com/");
		if (m_FunctionGroup != null) {
			xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
		}
		if (m_Function != null) {
			xmlSetAttribute(node, "Function", m_Function);
		}
		if (m_SequenceNumber != null) {
			xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
		}
		if (m_ResultCode != null) {
			xmlSetAttribute(node, "ResultCode", m_ResultCode.toString());
		}
		if (m_TimeStamp != null) {
			xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		if (m_Repeat != null) {
			xmlSetAttribute(node, "Repeat", m_Repeat.toString());
		}
		return node;
	}

	@Override
	public String getFunctionGroup() {
		return m_FunctionGroup;
	}

	public void setFunctionGroup(String value) {
		m_FunctionGroup = value;
	}

	@Override
	public String getFunction() {
		return m_Function;
	}

	public void setFunction(String value) {
		m_Function = value;
	}

	@Override
	public Long getSequenceNumber() {
		return m_SequenceNumber;
	}

	public void setSequenceNumber(Long value) {
		m_SequenceNumber = value;
	}

	@Override
	public Long getResultCode() {
		return m_ResultCode;
	}

	public void setResultCode(Long value) {
		m_ResultCode = value;
	}

	public TimeDate getTimeStamp() {
		return m_TimeStamp;
	}

	public void setTimeStamp(TimeDate value) {
		m_TimeStamp = value;
	}

	public Long getRepeat() {
		return m_Repeat;
	}

	public void setRepeat(Long value) {
		m_Repeat = value;
	}

	/**
	 * Null means the value is not present. toXmlNode skips null fields instead of writing empty
	 * attributes.
	 */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private TimeDate m_TimeStamp = null;
	private Long m_Repeat = null;
}
