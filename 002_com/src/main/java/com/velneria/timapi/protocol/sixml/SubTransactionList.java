/*
 * Holds an ordered list of SubTransaction entries as a sixml:SubTransactionList element. Parsing
 * creates one entry per sixml:SubTransaction child, and serialization writes one child per list
 * entry in list order.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class SubTransactionList extends SixmlContainer {

    public SubTransactionList() {
        super();
    }   

    public SubTransactionList(final SubTransactionList input) {
        super(input);
        for(SubTransaction s: input.m_SubTransaction) {
            // Each entry is deep-copied, including its Amount, while null entries stay null at the
            // same index.
            m_SubTransaction.add( s != null ? new SubTransaction(s) : null );
        }
    }   

    public SubTransactionList(final XmlNode node) {
        super();
        for(XmlNode child : xmlGetChildren(node, "sixml:SubTransaction")) {
            m_SubTransaction.add(new SubTransaction(child));
        }
    }

    public List<SubTransaction> getSubTransaction() {
        // Returns the live list, which is the only way to add entries because there is no setter.
        return m_SubTransaction;
    }

    private final List<SubTransaction> m_SubTransaction = new ArrayList<SubTransaction>();

    public XmlNode toXmlNode()
    {
        XmlNode node = new XmlNode( "sixml:SubTransactionList");
        for (final SubTransaction v: m_SubTransaction) {
            xmlAddChild(node, "sixml:SubTransaction", v);
        }
        return node;
    }

}
