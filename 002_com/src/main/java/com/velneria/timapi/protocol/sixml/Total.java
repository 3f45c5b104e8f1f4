/*
 * Represents one sixml:Total element: a currency, an exponent, a count and several amount sums
 * held as optional attributes, plus an ordered list of TrxDetail children. Parsing sets each
 * attribute field only when that attribute is present and builds one TrxDetail per sixml:TrxDetail
 * child in document order. toXmlNode writes the non-null attributes and appends every list entry.
 * The copy constructor shares the immutable String and Long values but fills a new TrxDetail list
 * with fresh copies, so the two lists are separate.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class Total extends SixmlContainer {

    public Total() {
        super();
    }   

    public Total(final Total input) {
        super(input);
        m_Currency = input.m_Currency; 
        m_Exponent = input.m_Exponent; 
        m_Count = input.m_Count; 
        m_AmountSum = input.m_AmountSum; 
        for(TrxDetail s: input.m_TrxDetail) {
            // A null entry in the source list stays null instead of being copied, which keeps the
            // list's size and order.
            m_TrxDetail.add( s != null ? new TrxDetail(s) : null );
        }
        m_AmountSumOther = input.m_AmountSumOther; 
        m_AmountSumTip = input.m_AmountSumTip; 
    }   

    public Total(final XmlNode node) {
        super();
        if ( xmlHasAttribute(node, "Currency" )) {
            m_Currency = xmlGetAttribute(node, "Currency" );
        }
        if ( xmlHasAttribute(node, "Exponent" )) {
            // Every numeric attribute follows the same rule. A present but empty value yields 0,
            // so Exponent="" gives 0 and is later written as Exponent="0". Digits such as
            // Count="12" give 12. Anything Long.parseLong rejects, such as "12.50" or a number
            // beyond the long range, throws NumberFormatException and aborts the constructor.
            m_Exponent = xmlGetAttribute(node, "Exponent" ).isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "Exponent" ));
        }
        if ( xmlHasAttribute(node, "Count" )) {
            m_Count = xmlGetAttribute(node, "Count" ).isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "Count" ));
        }
        if ( xmlHasAttribute(node, "AmountSum" )) {
            m_AmountSum = xmlGetAttribute(node, "AmountSum" ).isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "AmountSum" ));
        }
        // Children are collected separately from the attribute reads, so placing this loop between
        // the attributes does not change the result.
        for(XmlNode child : xmlGetChildren(node, "sixml:TrxDetail")) {
            m_TrxDetail.add(new TrxDetail(child));
        }
        if ( xmlHasAttribute(node, "AmountSumOther" )) {
            m_AmountSumOther = xmlGetAttribute(node, "AmountSumOther" ).isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "AmountSumOther" ));
        }
        if ( xmlHasAttribute(node, "AmountSumTip" )) {
            m_AmountSumTip = xmlGetAttribute(node, "AmountSumTip" ).isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "AmountSumTip" ));
        }
    }

    public String getCurrency() {
        return m_Currency;
    }

    public void setCurrency(final String value) {
        this.m_Currency = value;
    }


    public Long getExponent() {
        return m_Exponent;
    }

    public void setExponent(final Long value) {
        this.m_Exponent = value;
    }


    public Long getCount() {
        return m_Count;
    }

    public void setCount(final Long value) {
        this.m_Count = value;
    }


    public Long getAmountSum() {
        return m_AmountSum;
    }

    public void setAmountSum(final Long value) {
        this.m_AmountSum = value;
    }


    public List<TrxDetail> getTrxDetail() {
        // Returns the live list; with no setter, entries are added or removed through it.
        return m_TrxDetail;
    }


    public Long getAmountSumOther() {
        return m_AmountSumOther;
    }

    public void setAmountSumOther(final Long value) {
        this.m_AmountSumOther = value;
    }


    public Long getAmountSumTip() {
        return m_AmountSumTip;
    }

    public void setAmountSumTip(final Long value) {
        this.m_AmountSumTip = value;
    }


    private String m_Currency = null;
    private Long m_Exponent = null;
    private Long m_Count = null;
    private Long m_AmountSum = null;
    /**
     * Final and never null: the list starts empty and is changed only in place.
     */
    private final List<TrxDetail> m_TrxDetail = new ArrayList<TrxDetail>();
    private Long m_AmountSumOther = null;
    private Long m_AmountSumTip = null;

    public XmlNode toXmlNode()
    {
        XmlNode node = new XmlNode( "sixml:Total");
        if (null != m_Currency) {
            xmlSetAttribute(node, "Currency", m_Currency);
        }
        if (null != m_Exponent) {
            xmlSetAttribute(node, "Exponent", m_Exponent.toString());
        }
        if (null != m_Count) {
            xmlSetAttribute(node, "Count", m_Count.toString());
        }
        if (null != m_AmountSum) {
            xmlSetAttribute(node, "AmountSum", m_AmountSum.toString());
        }
        for (final TrxDetail v: m_TrxDetail) {
            xmlAddChild(node, "sixml:TrxDetail", v);
        }
        if (null != m_AmountSumOther) {
            xmlSetAttribute(node, "AmountSumOther", m_AmountSumOther.toString());
        }
        if (null != m_AmountSumTip) {
            xmlSetAttribute(node, "AmountSumTip", m_AmountSumTip.toString());
        }
        return node;
    }

}
