/*
 * Represents sixml:BrandBar, an element whose text content is the value and which may carry a
 * BrandMode attribute. It is converted to and from XmlNode.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * <p>
 * SIXML : BrandBar
 */
public class BrandBar extends SixmlContainer {

    public BrandBar() {
    }

    /**
     * Copy constructor (deep copy)
     *
     * @param other Other instance to copy
     */
    public BrandBar(BrandBar other) {
        super(other);

        m_value = other.m_value;
        m_BrandMode = other.m_BrandMode;
    }

    public BrandBar(final XmlNode xml) {
        // The text content is taken unconditionally, whereas BrandMode is read only when the
        // attribute exists.
        m_value = xml.getTextContent();
        if (xmlHasAttribute(xml, "BrandMode"))
            m_BrandMode = xmlGetAttribute(xml, "BrandMode");
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    public String getBrandMode() {
        return m_BrandMode;
    }

    public void setBrandMode(String brandMode) {
        m_BrandMode = brandMode;
    }

    /**
     * Defaults to an empty string rather than null, so toXmlNode always has text to set, even on a
     * default-constructed instance.
     */
    private String m_value = "";
    private String m_BrandMode = null;

    @Override
    public XmlNode toXmlNode() {
        XmlNode xml = new XmlNode("sixml:BrandBar");

        // Text content is always written, even when it is the empty default, unlike the optional
        // BrandMode attribute.
        xml.setTextContent(m_value);
        if (m_BrandMode != null)
            xmlSetAttribute(xml, "BrandMode", m_BrandMode);

        return xml;
    }
}
