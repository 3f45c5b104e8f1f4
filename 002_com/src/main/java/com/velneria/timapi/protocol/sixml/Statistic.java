/*
 * Models a sixml:Statistic element whose text body is kept verbatim as a string, with its single
 * optional StatisticType attribute carried alongside. The XML constructor and toXmlNode mirror
 * each other, so a parsed element serializes back with the same text and type.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class Statistic extends SixmlContainer {

    public Statistic() {
        super();
    }   

    public Statistic(final Statistic input) {
        super(input);
        m_value = input.m_value;
        m_StatisticType = input.m_StatisticType; 
    }   

    public Statistic(final XmlNode node) {
        super();
        m_value = node.getTextContent() ;
        if ( xmlHasAttribute(node, "StatisticType" )) {
            m_StatisticType = xmlGetAttribute(node, "StatisticType" );
        }
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(final String value) {
        this.m_value = value;
    }


    public String getStatisticType() {
        return m_StatisticType;
    }

    public void setStatisticType(final String value) {
        this.m_StatisticType = value;
    }


    private String m_value = ""; 
    /**
     * Null means the StatisticType attribute is left off on output.
     */
    private String m_StatisticType = null;

    public XmlNode toXmlNode()
    {
        XmlNode node = new XmlNode( "sixml:Statistic");
        node.setTextContent(m_value);
        if (null != m_StatisticType) {
            xmlSetAttribute(node, "StatisticType", m_StatisticType);
        }
        return node;
    }

}
