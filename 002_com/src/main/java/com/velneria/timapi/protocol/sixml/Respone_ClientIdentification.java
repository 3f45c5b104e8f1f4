/*
 * Models a response to a client identification: the header attributes FunctionGroup, Function,
 * SequenceNumber and ResultCode, plus optional AmountSaldo, TransactionInformation, PpInfo and
 * CardData children. A new instance presets the function group and function, while one parsed from
 * an XmlNode takes them only from the node's attributes. toXmlNode writes a sixml:Response root
 * with the sixml namespace declaration, followed by only the non-null attributes and children. The
 * four header getters carry @Override, so calls made through the SixmlMessage type return these
 * fields.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Respone_ClientIdentification extends SixmlMessage {

	/**
	 * Presets, through the setters, the values that mark this message type: NonFinTransaction and
	 * ClientIdentification. The XML constructor does not do this, so a node without these
	 * attributes leaves them null.
	 */
	public Respone_ClientIdentification() {
		setFunctionGroup("NonFinTransaction");
		setFunction("ClientIdentification");
	}

	public Respone_ClientIdentification(Respone_ClientIdentification other) {
		// Nested objects are duplicated with their own copy constructors, so the copy holds its
		// own AmountSaldo, TransactionInformation, PpInfo and CardData objects. Strings and Long
		// values are immutable and are shared.
		super(other);
		m_FunctionGroup = other.m_FunctionGroup;
		m_Function = other.m_Function;
		m_SequenceNumber = other.m_SequenceNumber;
		m_ResultCode = other.m_ResultCode;
		m_AmountSaldo = (other.m_AmountSaldo != null) ? new AmountSaldo(other.m_AmountSaldo) : null;
		m_TransactionInformation = (other.m_TransactionInformation != null) ? new TransactionInformation(other.m_TransactionInformation) : null;
		m_PpInfo = (other.m_PpInfo != null) ? new PpInfo(other.m_PpInfo) : null;
		m_CardData = (other.m_CardData != null) ? new CardData(other.m_CardData) : null;
	}

	public Respone_ClientIdentification(XmlNode node) {
		if (xmlHasAttribute(node, "FunctionGroup")) {
			m_FunctionGroup = xmlGetAttribute(node, "FunctionGroup");
		}
		if (xmlHasAttribute(node, "Function")) {
			m_Function = xmlGetAttribute(node, "Function");
		}
		if (xmlHasAttribute(node, "SequenceNumber")) {
			// An empty attribute gives 0, not null, so SequenceNumber="" is stored as 0 and
			// written back as "0". The same rule holds for ResultCode below, and non-numeric text
			// makes Long.parseLong throw.
			m_SequenceNumber = !xmlGetAttribute(node, "SequenceNumber").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "SequenceNumber")) : 0;
		}
		if (xmlHasAttribute(node, "ResultCode")) {
			m_ResultCode = !xmlGetAttribute(node, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ResultCode")) : 0;
		}
		if (xmlHasChild(node, "sixml:AmountSaldo")) {
			m_AmountSaldo = new AmountSaldo(xmlGetChild(node, "sixml:AmountSaldo"));
		}
		if (xmlHasChild(node, "sixml:TransactionInformation")) {
			m_TransactionInformation = new TransactionInformation(xmlGetChild(node, "sixml:TransactionInformation"));
		}
		if (xmlHasChild(node, "sixml:PpInfo")) {
			m_PpInfo = new PpInfo(xmlGetChild(node, "sixml:PpInfo"));
		}
		if (xmlHasChild(node, "sixml:CardData")) {
			m_CardData = new CardData(xmlGetChild(node, "sixml:CardData"));
		}
	}

	@Override
	public XmlNode toXmlNode() {
		// The root is named sixml:Response rather than after the class. The namespace is declared
		// on this root because the root, its children and their names all use the sixml prefix.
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
		if (m_AmountSaldo != null) {
			xmlAddChild(node, "sixml:AmountSaldo", m_AmountSaldo);
		}
		if (m_TransactionInformation != null) {
			xmlAddChild(node, "sixml:TransactionInformation", m_TransactionInformation);
		}
		if (m_PpInfo != null) {
			xmlAddChild(node, "sixml:PpInfo", m_PpInfo);
		}
		if (m_CardData != null) {
			xmlAddChild(node, "sixml:CardData", m_CardData);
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

	public AmountSaldo getAmountSaldo() {
		return m_AmountSaldo;
	}

	public void setAmountSaldo(AmountSaldo value) {
		m_AmountSaldo = value;
	}

	public TransactionInformation getTransactionInformation() {
		return m_TransactionInformation;
	}

	public void setTransactionInformation(TransactionInformation value) {
		m_TransactionInformation = value;
	}

	public PpInfo getPpInfo() {
		return m_PpInfo;
	}

	public void setPpInfo(PpInfo value) {
		m_PpInfo = value;
	}

	public CardData getCardData() {
		return m_CardData;
	}

	public void setCardData(CardData value) {
		m_CardData = value;
	}

	/**
	 * All fields start as null, and toXmlNode leaves a null field out of its output instead of
	 * writing it empty.
	 */
	private String m_FunctionGroup = null;
	private String m_Function = null;
	private Long m_SequenceNumber = null;
	private Long m_ResultCode = null;
	private AmountSaldo m_AmountSaldo = null;
	private TransactionInformation m_TransactionInformation = null;
	private PpInfo m_PpInfo = null;
	private CardData m_CardData = null;
}
