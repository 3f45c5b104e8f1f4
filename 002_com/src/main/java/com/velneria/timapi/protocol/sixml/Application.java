/*
 * Maps one sixml:Application element to and from a Java object that holds two optional string
 * attributes, Aid and ApplicationLabel. The XmlNode constructor reads the element, and toXmlNode
 * builds it again. In both directions a null field means the attribute is absent.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * <p>
 * SIXML : Application
 */
public class Application extends SixmlContainer {

    public Application() {
    }

    /**
     * Copy constructor (deep copy)
     *
     * @param other Other instance to copy
     */
    public Application(Application other) {
        super(other);

        m_Aid = other.m_Aid;
        m_ApplicationLabel = other.m_ApplicationLabel;
    }

    /**
     * Attributes missing from the node leave their field null, so a later toXmlNode leaves them
     * out again and the output keeps the same attribute set.
     */
    public Application(final XmlNode xml) {
        if (xmlHasAttribute(xml, "Aid"))
            m_Aid = xmlGetAttribute(xml, "Aid");
        if (xmlHasAttribute(xml, "ApplicationLabel"))
            m_ApplicationLabel = xmlGetAttribute(xml, "ApplicationLabel");
    }

    public String getAid() {
        return m_Aid;
    }

    public void setAid(String aid) {
        m_Aid = aid;
    }

    public String getApplicationLabel() {
        return m_ApplicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        m_ApplicationLabel = applicationLabel;
    }

    private String m_Aid = null;
    private String m_ApplicationLabel = null;

    @Override
    public XmlNode toXmlNode() {
        XmlNode xml = new XmlNode("sixml:Application");

        if (m_Aid != null)
            xmlSetAttribute(xml, "Aid", m_Aid);
        if (m_ApplicationLabel != null)
            xmlSetAttribute(xml, "ApplicationLabel", m_ApplicationLabel);

        return xml;
    }
}
