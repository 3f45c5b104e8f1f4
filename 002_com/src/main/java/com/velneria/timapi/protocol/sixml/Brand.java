/*
 * Models the sixml:Brand element, which has five optional attributes, a repeated sixml:Application
 * child and an optional sixml:CurrencyList child. The XmlNode constructor hands each child element
 * to the Application or CurrencyList constructor. toXmlNode rebuilds the tree in a fixed order:
 * attributes first, then each Application in list order, then the CurrencyList. Fields left null
 * are skipped on output, so a parsed Brand writes back only the attributes and children it read.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * SIXML : Brand
 */
public class Brand extends SixmlContainer {

    public Brand() {
    }

    /**
     * Copy constructor
     *
     * @param other Other instance to copy
     */
    public Brand(Brand other) {
        super(other);

        m_BrandName = other.m_BrandName;
        m_DccAvailable = other.m_DccAvailable;
        m_PaymentProtocol = other.m_PaymentProtocol;
        m_AcqId = other.m_AcqId;
        // The TimeDate is assigned directly, so the copy and the source refer to the same TimeDate
        // object.
        m_LastInitDate = other.m_LastInitDate;
        // Applications are copied one by one through Application's copy constructor, and null
        // entries stay null. CurrencyList is likewise copied through its own copy constructor when
        // present.
        for (Application c : other.m_Application)
            m_Application.add(c != null ? new Application(c) : null);
        m_CurrencyList = other.m_CurrencyList != null ? new CurrencyList(other.m_CurrencyList) : null;
    }

    public Brand(final XmlNode xml) {
        if (xmlHasAttribute(xml, "BrandName"))
            m_BrandName = xmlGetAttribute(xml, "BrandName");
        // Only "1" yields true. Any other value, including "true", yields false, because output
        // uses "1" and "0".
        if (xmlHasAttribute(xml, "DccAvailable"))
            m_DccAvailable = xmlGetAttribute(xml, "DccAvailable").equals("1");
        if (xmlHasAttribute(xml, "PaymentProtocol"))
            m_PaymentProtocol = xmlGetAttribute(xml, "PaymentProtocol");
        // An empty AcqId is stored as 0 instead of null, so it is written back as "0". Non-numeric
        // text makes Long.parseLong throw NumberFormatException.
        if (xmlHasAttribute(xml, "AcqId"))
            m_AcqId = !xmlGetAttribute(xml, "AcqId").isEmpty() ? Long.parseLong(xmlGetAttribute(xml, "AcqId")) : 0;
        // toXmlNode formats the date with the same pattern string, so reading and writing use one
        // layout; changing one without the other would break round trips.
        if (xmlHasAttribute(xml, "LastInitDate"))
            m_LastInitDate = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(xml, "LastInitDate"));
        for (final XmlNode n : xmlGetChildren(xml, "sixml:Application"))
            m_Application.add(new Application(n));
        if (xmlHasChild(xml, "sixml:CurrencyList"))
            m_CurrencyList = new CurrencyList(xmlGetChild(xml, "sixml:CurrencyList"));
    }

    public String getBrandName() {
        return m_BrandName;
    }

    public void setBrandName(String brandName) {
        m_BrandName = brandName;
    }

    public Boolean getDccAvailable() {
        return m_DccAvailable;
    }

    public void setDccAvailable(Boolean dccAvailable) {
        m_DccAvailable = dccAvailable;
    }

    public String getPaymentProtocol() {
        return m_PaymentProtocol;
    }

    public void setPaymentProtocol(String paymentProtocol) {
        m_PaymentProtocol = paymentProtocol;
    }

    public Long getAcqId() {
        return m_AcqId;
    }

    public void setAcqId(Long acqId) {
        m_AcqId = acqId;
    }

    public TimeDate getLastInitDate() {
        return m_LastInitDate;
    }

    public void setLastInitDate(TimeDate lastInitDate) {
        m_LastInitDate = lastInitDate;
    }

    /**
     * Returns the backing list itself, and there is no setter, so applications are added or
     * removed through this list.
     */
    public List<Application> getApplication() {
        return m_Application;
    }

    public CurrencyList getCurrencyList() {
        return m_CurrencyList;
    }

    public void setCurrencyList(CurrencyList currencyList) {
        m_CurrencyList = currencyList;
    }

    private String m_BrandName = null;
    private Boolean m_DccAvailable = null;
    private String m_PaymentProtocol = null;
    private Long m_AcqId = null;
    private TimeDate m_LastInitDate = null;
    private final List<Application> m_Application = new ArrayList<>();
    private CurrencyList m_CurrencyList = null;

    @Override
    public XmlNode toXmlNode() {
        XmlNode xml = new XmlNode("sixml:Brand");

        if (m_BrandName != null)
            xmlSetAttribute(xml, "BrandName", m_BrandName);
        if (m_DccAvailable != null)
            xmlSetAttribute(xml, "DccAvailable", m_DccAvailable ? "1" : "0");
        if (m_PaymentProtocol != null)
            xmlSetAttribute(xml, "PaymentProtocol", m_PaymentProtocol);
        if (m_AcqId != null)
            xmlSetAttribute(xml, "AcqId", m_AcqId.toString());
        if (m_LastInitDate != null)
            xmlSetAttribute(xml, "LastInitDate", m_LastInitDate.format("yyyyMMdd'T'HHmmssZ"));
        // Each Application is handed to xmlAddChild under the sixml:Application tag in list order,
        // after all attributes have been set.
        for (final Application v : m_Application)
            xmlAddChild(xml, "sixml:Application", v);
        if (m_CurrencyList != null)
            xmlAddChild(xml, "sixml:CurrencyList", m_CurrencyList);

        return xml;
    }
}
