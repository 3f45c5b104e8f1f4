/*
 * Represents the sixml:BatteryInformation element, which has two optional attributes: a numeric
 * battery level and a charging flag. One constructor reads them from an XmlNode, and toXmlNode
 * writes them back. Fields that are not set stay null and are left out of the output.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * <p>
 * SIXML : BatteryInformation
 */
public class BatteryInformation extends SixmlContainer {

    public BatteryInformation() {
    }

    /**
     * Copy constructor (deep copy)
     *
     * @param other Other instance to copy
     */
    public BatteryInformation(BatteryInformation other) {
        super(other);

        m_BatteryLevel = other.m_BatteryLevel;
        m_BatteryChargingFlag = other.m_BatteryChargingFlag;
    }

    public BatteryInformation(final XmlNode xml) {
        // An empty BatteryLevel attribute is read as 0, not null. A non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        if (xmlHasAttribute(xml, "BatteryLevel"))
            m_BatteryLevel = !xmlGetAttribute(xml, "BatteryLevel").isEmpty() ? Long.parseLong(xmlGetAttribute(xml, "BatteryLevel")) : 0;
        // Only the exact string "1" gives true. "0", "true" or any other value gives false.
        if (xmlHasAttribute(xml, "BatteryChargingFlag"))
            m_BatteryChargingFlag = xmlGetAttribute(xml, "BatteryChargingFlag").equals("1");
    }

    public Long getBatteryLevel() {
        return m_BatteryLevel;
    }

    public void setBatteryLevel(Long batteryLevel) {
        m_BatteryLevel = batteryLevel;
    }

    public Boolean getBatteryChargingFlag() {
        return m_BatteryChargingFlag;
    }

    public void setBatteryChargingFlag(Boolean batteryChargingFlag) {
        m_BatteryChargingFlag = batteryChargingFlag;
    }

    private Long m_BatteryLevel = null;
    private Boolean m_BatteryChargingFlag = null;

    @Override
    public XmlNode toXmlNode() {
        XmlNode xml = new XmlNode("sixml:BatteryInformation");

        if (m_BatteryLevel != null)
            xmlSetAttribute(xml, "BatteryLevel", m_BatteryLevel.toString());
        // The flag is written as "1" or "0", the same encoding the XML constructor accepts, so
        // true survives a parse-and-write round trip.
        if (m_BatteryChargingFlag != null)
            xmlSetAttribute(xml, "BatteryChargingFlag", m_BatteryChargingFlag ? "1" : "0");

        return xml;
    }
}
