package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Saferpay alias container. Id is required and VerificationCode is optional. It can be built from
 * a JsonNode and written back with toJsonNode.
 */
public class Alias extends SaferpayContainer
{
    /**
     * Constructor.
     */
    public Alias()
    {
        // empty
    }

    /**
     * Copy-Constructor.
     *
     * @param src The alias which is to be copied.
     */
    public Alias(final Alias src)
    {
        // Base-class state is copied first, then the fields. The Strings are immutable, so sharing
        // the references keeps the copy independent.
        super(src);
        // copy fields
        m_Id = src.m_Id;
        m_VerificationCode = src.m_VerificationCode;
    }

    /**
     * Constructor for constructing an alias object of a JSON node.
     *
     * @param parentNode The parent node.
     */
    public Alias(final JsonNode parentNode)
    {
        // load required properties
        m_Id = (String) jsonGetChild(parentNode, "Id").getValue();
        // load optional properties
        if (jsonHasChild(parentNode, "VerificationCode"))
        {
            // An absent VerificationCode leaves the field null, so toJsonNode omits it again on
            // output.
            m_VerificationCode = (String) jsonGetChild(parentNode, "VerificationCode").getValue();
        }
    }

    /**
     * @return the ID of the alias.
     */
    public String getId()
    {
        return m_Id;
    }

    /**
     * @param id The ID to be set.
     */
    public void setId(final String id)
    {
        m_Id = id;
    }

    /**
     * @return the verification code of the alias.
     */
    public String getVerificationCode()
    {
        return m_VerificationCode;
    }

    /**
     * @param verificationCode the verification code to set
     */
    public void setVerificationCode(final String verificationCode)
    {
        m_VerificationCode = verificationCode;
    }

    /**
     * Id is always written, even when it is null. VerificationCode is written only when it is set.
     */
    @Override
    public JsonNode toJsonNode()
    {
        // create JSON node
        final JsonNode rootNode = new JsonNode("Alias");
        // add required elements
        jsonAddChild(rootNode, "Id", m_Id);
        // add optional elements
        if (m_VerificationCode != null)
        {
            jsonAddChild(rootNode, "VerificationCode", m_VerificationCode);
        }
        // return node
        return rootNode;
    }

    /** The ID of the alias. */
    private String m_Id = null;

    /** The optional verification code of the alias. */
    private String m_VerificationCode = null;

}
