/*
 * Wraps an ordered list of Statistic entries as a sixml:StatisticsList element. It builds one
 * entry per sixml:Statistic child in document order and writes them back in list order.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class StatisticsList extends SixmlContainer {

    public StatisticsList() {
        super();
    }   

    public StatisticsList(final StatisticsList input) {
        super(input);
        // Deep copy: each entry is duplicated with the Statistic copy constructor, and null
        // entries stay null at the same position.
        for(Statistic s: input.m_Statistic) {
            m_Statistic.add( s != null ? new Statistic(s) : null );
        }
    }   

    public StatisticsList(final XmlNode node) {
        super();
        for(XmlNode child : xmlGetChildren(node, "sixml:Statistic")) {
            m_Statistic.add(new Statistic(child));
        }
    }

    public List<Statistic> getStatistic() {
        // Returns the live list, so callers change what toXmlNode writes by adding or removing
        // entries here.
        return m_Statistic;
    }

    private final List<Statistic> m_Statistic = new ArrayList<Statistic>();

    public XmlNode toXmlNode()
    {
        XmlNode node = new XmlNode( "sixml:StatisticsList");
        for (final Statistic v: m_Statistic) {
            xmlAddChild(node, "sixml:Statistic", v);
        }
        return node;
    }

}
