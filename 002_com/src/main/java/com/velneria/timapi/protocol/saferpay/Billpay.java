package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Container for Billpay options. DelayInDays is its only field and is optional.
 */
public class Billpay extends SaferpayContainer
{
    /**
     * Constructor.
     */
    public Billpay()
    {
        // empty
    }

    /**
     * Copy-Constructor.
     *
     * @param src The Billpay details which is to be copied.
     */
    public Billpay(final Billpay src)
    {
        super(src);
        // copy fields
        m_DelayInDays = src.m_DelayInDays;
    }

    /**
     * Constructor for building an object, based on a given JSON node.
     *
     * @param parentNode The parent JSON node.
     */
    public Billpay(final JsonNode parentNode)
    {
        // load optional elements
        if (jsonHasChild(parentNode, "DelayInDays"))
        {
            // The child value must be a Long, so another numeric type such as Integer throws
            // ClassCastException. It is unboxed and then reboxed into the Long field.
            m_DelayInDays = ((Long) jsonGetChild(parentNode, "DelayInDays").getValue()).longValue();
        }
    }

    /**
     * @return the days to delay.
     */
    public Long getDelayInDays()
    {
        return m_DelayInDays;
    }

    /**
     * @param delayInDays the days to delay to set
     */
    public void setDelayInDays(final Long delayInDays)
    {
        m_DelayInDays = delayInDays;
    }

    @Override
    public JsonNode toJsonNode()
    {
        // build JSON node
        final JsonNode rootNode = new JsonNode("Billpay");
        // add properties
        if (m_DelayInDays != null)
        {
            // Omitted when null, so a default instance serializes to an empty "Billpay" node.
            jsonAddChild(rootNode, "DelayInDays", m_DelayInDays);
        }
        // return root node
        return rootNode;
    }

    /** The delay (in days). */
    private Long m_DelayInDays = null;

}
