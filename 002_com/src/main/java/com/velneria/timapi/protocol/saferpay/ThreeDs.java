/*
 * Holds a ThreeDs block: an authenticated flag, a liability-shift flag, an Xid string and an
 * optional verification value. The JSON constructor requires the first three children and reads
 * VerificationValue only when it is present. toJsonNode writes the first three with no null check,
 * and VerificationValue only when it is not null, all under a node named ThreeDs. The copy
 * constructor assigns every field directly.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

public class ThreeDs extends SaferpayContainer
{

  /** Default constructor */
  public ThreeDs()
  {
  }

  /** Copy constructor */
  public ThreeDs(ThreeDs source)
  {
    super(source);

    m_Authenticated = source.m_Authenticated;
    m_LiabilityShift = source.m_LiabilityShift;
    m_Xid = source.m_Xid;
    m_VerificationValue = source.m_VerificationValue;
  }

  /** Constructor using JSON node */
  public ThreeDs(JsonNode source)
  {
    // Both flags are required: the cast and booleanValue throw if the child's value is not a
    // Boolean or is null, and the result is boxed back into the Boolean field.
    m_Authenticated = ((Boolean)jsonGetChild(source, "Authenticated").getValue()).booleanValue();
    m_LiabilityShift = ((Boolean)jsonGetChild(source, "LiabilityShift").getValue()).booleanValue();
    m_Xid = (String)jsonGetChild(source, "Xid").getValue();
    // VerificationValue is the only optional member; without that child the field stays null.
    if(jsonHasChild(source, "VerificationValue")) {
      m_VerificationValue = (String)jsonGetChild(source, "VerificationValue").getValue();
    }

  }

  /**
   * @return the m_Authenticated
   */
  public Boolean getAuthenticated()
  {
    return m_Authenticated;
  }

  /**
   * @param m_Authenticated the m_Authenticated to set
   */
  public void setAuthenticated(Boolean m_Authenticated)
  {
    this.m_Authenticated = m_Authenticated;
  }

  /**
   * @return the m_LiabilityShift
   */
  public Boolean getLiabilityShift()
  {
    return m_LiabilityShift;
  }

  /**
   * @param m_LiabilityShift the m_LiabilityShift to set
   */
  public void setLiabilityShift(Boolean m_LiabilityShift)
  {
    this.m_LiabilityShift = m_LiabilityShift;
  }

  /**
   * @return the m_Xid
   */
  public String getXid()
  {
    return m_Xid;
  }

  /**
   * @param m_Xid the m_Xid to set
   */
  public void setXid(String m_Xid)
  {
    this.m_Xid = m_Xid;
  }

  /**
   * @return the m_VerificationValue
   */
  public String getVerificationValue()
  {
    return m_VerificationValue;
  }

  /**
   * @param m_VerificationValue the m_VerificationValue to set
   */
  public void setVerificationValue(String m_VerificationValue)
  {
    this.m_VerificationValue = m_VerificationValue;
  }

  /** {@inheritDoc} */
  @Override
  public JsonNode toJsonNode()
  {
    JsonNode result = new JsonNode("ThreeDs");

    jsonAddChild(result, "Authenticated", m_Authenticated);
    jsonAddChild(result, "LiabilityShift", m_LiabilityShift);
    jsonAddChild(result, "Xid", m_Xid);
    // Only the optional member is null-checked; the three required ones are passed to jsonAddChild
    // as they are.
    if(m_VerificationValue != null) {
      jsonAddChild(result, "VerificationValue", m_VerificationValue);
    }

    return result;
  }


  private Boolean m_Authenticated = null;
  private Boolean m_LiabilityShift = null;
  private String m_Xid = null;
  private String m_VerificationValue = null;

}
