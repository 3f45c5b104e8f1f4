/*
 * Represents a sixml:SubTransaction element made of an optional Function attribute, an optional
 * nested Amount child and optional integer Rate and RateExponent attributes. The XML constructor
 * reads each part only if it is present and leaves the field null otherwise. toXmlNode writes only
 * the non-null parts, so absent data stays absent across a round trip. The copy constructor
 * duplicates the Amount so that the copy can be changed on its own.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class SubTransaction extends SixmlContainer {

    public SubTransaction() {
        super();
    }   

    public SubTransaction(final SubTransaction input) {
        super(input);
        m_Function = input.m_Function; 
        // The nested Amount is cloned through its own copy constructor, while the String and Long
        // fields are immutable and can be shared.
        m_Amount = (input.m_Amount != null)? new Amount(input.m_Amount): null;
        m_Rate = input.m_Rate; 
        m_RateExponent = input.m_RateExponent; 
    }   

    public SubTransaction(final XmlNode node) {
        super();
        if ( xmlHasAttribute(node, "Function" )) {
            m_Function = xmlGetAttribute(node, "Function" );
        }
        if (xmlHasChild(node, "sixml:Amount" ))
        {
            XmlNode child = xmlGetChild(node, "sixml:Amount" );
            m_Amount = new Amount( child);
        }
        if ( xmlHasAttribute(node, "Rate" )) {
            // An empty Rate or RateExponent attribute is read as 0, so Rate="" is written back as
            // Rate="0". Text such as "1.5" makes Long.parseLong throw NumberFormatException.
            m_Rate = xmlGetAttribute(node, "Rate" ).isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "Rate" ));
        }
        if ( xmlHasAttribute(node, "RateExponent" )) {
            m_RateExponent = xmlGetAttribute(node, "RateExponent" ).isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "RateExponent" ));
        }
    }

    public String getFunction() {
        return m_Function;
    }

    public void setFunction(final String value) {
        this.m_Function = value;
    }


    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(final Amount value) {
        this.m_Amount = value;
    }


    public Long getRate() {
        return m_Rate;
    }

    public void setRate(final Long value) {
        this.m_Rate = value;
    }


    public Long getRateExponent() {
        return m_RateExponent;
    }

    public void setRateExponent(final Long value) {
        this.m_RateExponent = value;
    }


    private String m_Function = null;
    private Amount m_Amount = null;
    private Long m_Rate = null;
    private Long m_RateExponent = null;

    public XmlNode toXmlNode()
    {
        XmlNode node = new XmlNode( "sixml:SubTransaction");
        if (null != m_Function) {
            xmlSetAttribute(node, "Function", m_Function);
        }
        if (null != m_Amount) {
            xmlAddChild(node, "sixml:Amount", m_Amount);
        }
        if (null != m_Rate) {
            xmlSetAttribute(node, "Rate", m_Rate.toString());
        }
        if (null != m_RateExponent) {
            xmlSetAttribute(node, "RateExponent", m_RateExponent.toString());
        }
        return node;
    }

}
