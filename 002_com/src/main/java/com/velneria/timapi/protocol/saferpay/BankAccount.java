package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Bank account container. Iban is required, while HolderName, Bic and BankName are optional and
 * stay null when absent.
 */
public class BankAccount extends SaferpayContainer
{
    /**
     * Constructor.
     */
    public BankAccount()
    {
        // empty
    }

    /**
     * Copy-Constructor.
     *
     * @param src The bank account which is to be copied.
     */
    public BankAccount(final BankAccount src)
    {
        // Base-class state is copied before the four String fields. Sharing the references is
        // harmless because Strings are immutable.
        super(src);
        // copy fields
        m_Iban = src.m_Iban;
        m_HolderName = src.m_HolderName;
        m_Bic = src.m_Bic;
        m_BankName = src.m_BankName;
    }

    /**
     * Constructor for building a bank account object based on a JSON node.
     *
     * @param parentNode The parent JSON node.
     */
    public BankAccount(final JsonNode parentNode)
    {
        // load required properties
        m_Iban = (String) jsonGetChild(parentNode, "Iban").getValue();
        // load optional properties
        if (jsonHasChild(parentNode, "HolderName"))
        {
            // Each optional child is read only if present. A missing child leaves its field null
            // rather than throwing.
            m_HolderName = (String) jsonGetChild(parentNode, "HolderName").getValue();
        }
        if (jsonHasChild(parentNode, "Bic"))
        {
            m_Bic = (String) jsonGetChild(parentNode, "Bic").getValue();
        }
        if (jsonHasChild(parentNode, "BankName"))
        {
            m_BankName = (String) jsonGetChild(parentNode, "BankName").getValue();
        }
    }

    /**
     * @return the IBAN of the bank account.
     */
    public String getIban()
    {
        return m_Iban;
    }

    /**
     * @param iban The IBAN of the bank account.
     */
    public void setIban(final String iban)
    {
        m_Iban = iban;
    }

    /**
     * @return the holder name of the bank account.
     */
    public String getHolderName()
    {
        return m_HolderName;
    }

    /**
     * @param holderName The holder name of the bank account.
     */
    public void setHolderName(final String holderName)
    {
        m_HolderName = holderName;
    }

    /**
     * @return the BIC of the bank account.
     */
    public String getBic()
    {
        return m_Bic;
    }

    /**
     * @param bic The BIC of the bank account.
     */
    public void setBic(final String bic)
    {
        m_Bic = bic;
    }

    /**
     * @return the bank name of the bank account.
     */
    public String getBankName()
    {
        return m_BankName;
    }

    /**
     * @param bankName The bank name of the bank account.
     */
    public void setBankName(final String bankName)
    {
        m_BankName = bankName;
    }

    /**
     * Iban is always written, even when null. The optional fields are written only when non-null,
     * mirroring the JSON constructor so absent fields stay absent after a round trip.
     */
    @Override
    public JsonNode toJsonNode()
    {
        // build JSON node
        final JsonNode rootNode = new JsonNode("BankAccount");
        // add required elements
        jsonAddChild(rootNode, "Iban", m_Iban);
        // add optional elements
        if (m_HolderName != null)
        {
            jsonAddChild(rootNode, "HolderName", m_HolderName);
        }
        if (m_Bic != null)
        {
            jsonAddChild(rootNode, "Bic", m_Bic);
        }
        if (m_BankName != null)
        {
            jsonAddChild(rootNode, "BankName", m_BankName);
        }
        // return node
        return rootNode;
    }

    /** International Bank Account Number. */
    private String m_Iban = null;

    /** Account holder's name. */
    private String m_HolderName = null;

    /** Bank Identifier Code. */
    private String m_Bic = null;

    /** Bank name. */
    private String m_BankName = null;

}
