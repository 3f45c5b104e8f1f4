/*
 * Holds a list of sixml:Item children and an optional numeric sixml:LoyaltyAuthResult child
 * element, converting both ways between XmlNode and objects. Items are parsed in document order
 * and written back in list order, before the LoyaltyAuthResult element.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * SIXML : Basket
 */
public class Basket extends SixmlContainer {

    public Basket() {
    }

    /**
     * Copy constructor (deep copy)
     *
     * @param other Other instance to copy
     */
    public Basket(Basket other) {
        super(other);

        // Each non-null Item is copied through its own copy constructor, and null entries stay
        // null, so list positions match the source.
        for (Item c : other.m_Item)
            m_Item.add(c != null ? new Item(c) : null);
        m_LoyaltyAuthResult = other.m_LoyaltyAuthResult;
    }

    public Basket(final XmlNode xml) {
        for (final XmlNode n : xmlGetChildren(xml, "sixml:Item"))
            m_Item.add(new Item(n));
        // Empty element text becomes 0 rather than null, so an empty element is written back with
        // the text 0. Text that is not a decimal long makes Long.parseLong throw
        // NumberFormatException.
        if (xmlHasChild(xml, "sixml:LoyaltyAuthResult"))
            m_LoyaltyAuthResult = !xmlGetChild(xml, "sixml:LoyaltyAuthResult").getTextContent().isEmpty() ? Long.parseLong(xmlGetChild(xml, "sixml:LoyaltyAuthResult").getTextContent()) : 0;
    }

    /**
     * Returns the backing list itself, and there is no setter, so callers add or remove items
     * through this list.
     */
    public List<Item> getItem() {
        return m_Item;
    }

    public Long getLoyaltyAuthResult() {
        return m_LoyaltyAuthResult;
    }

    public void setLoyaltyAuthResult(Long loyaltyAuthResult) {
        m_LoyaltyAuthResult = loyaltyAuthResult;
    }

    private final List<Item> m_Item = new ArrayList<>();
    private Long m_LoyaltyAuthResult = null;

    @Override
    public XmlNode toXmlNode() {
        XmlNode xml = new XmlNode("sixml:Basket");

        for (final Item v : m_Item)
            xmlAddChild(xml, "sixml:Item", v);
        if (m_LoyaltyAuthResult != null)
            xmlAddChild(xml, "sixml:LoyaltyAuthResult", m_LoyaltyAuthResult.toString());

        return xml;
    }
}
