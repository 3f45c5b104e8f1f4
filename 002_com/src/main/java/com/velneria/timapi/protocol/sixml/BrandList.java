/*
 * Wraps a list of sixml:Brand elements. A whole brand set can be parsed from one sixml:BrandList
 * node, deep-copied, or rebuilt into XML with the brands in list order.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * SIXML : BrandList
 */
public class BrandList extends SixmlContainer {

    public BrandList() {
    }

    /**
     * Copy constructor (deep copy)
     *
     * @param other Other instance to copy
     */
    public BrandList(BrandList other) {
        super(other);

        // Each Brand goes through Brand's copy constructor, which in turn copies its applications
        // and currency list; null entries are kept as null.
        for (Brand c : other.m_Brand)
            m_Brand.add(c != null ? new Brand(c) : null);
    }

    public BrandList(final XmlNode xml) {
        for (final XmlNode n : xmlGetChildren(xml, "sixml:Brand"))
            m_Brand.add(new Brand(n));
    }

    /**
     * The live backing list. With no setter, callers change the brand set through it.
     */
    public List<Brand> getBrand() {
        return m_Brand;
    }

    private final List<Brand> m_Brand = new ArrayList<>();

    @Override
    public XmlNode toXmlNode() {
        XmlNode xml = new XmlNode("sixml:BrandList");

        for (final Brand v : m_Brand)
            xmlAddChild(xml, "sixml:Brand", v);

        return xml;
    }
}
