/*
 * Holds the reply to an initialize request: a response header, a token, its expiration time, a
 * required redirect flag, and an optional liability-shift flag and redirect. The JSON constructor
 * reads each part from the child of the same name. toJsonNode writes the parts back under a node
 * named Response and skips the two optional ones when they are null, so absent fields stay absent
 * after a parse and write. The copy constructor makes new header and redirect objects but shares
 * the token, expiration and flags with the source.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;
import com.velneria.timapi.protocol.TimeDate;

public class Response_Initialize extends SaferpayMessage
{

  /** Default constructor */
  public Response_Initialize()
  {
  }

  /** Copy constructor */
  public Response_Initialize(Response_Initialize source)
  {
    // The base-class copy constructor runs before this class's own fields are copied.
    super(source);

    // Nested objects get fresh copies, so a later change to one response's header or redirect does
    // not show in the other; a null field in the source stays null.
    m_ResponseHeader = source.m_ResponseHeader != null ? new ResponseHeader(source.m_ResponseHeader) : null;
    m_Token = source.m_Token;
    // Both objects now refer to the same TimeDate instance.
    m_Expiration = source.m_Expiration;
    m_LiabilityShift = source.m_LiabilityShift;
    m_RedirectRequired = source.m_RedirectRequired;
    m_Redirect = source.m_Redirect != null ? new Redirect(source.m_Redirect) : null;
  }

  /** Constructor using JSON node */
  public Response_Initialize(JsonNode source)
  {
    m_ResponseHeader = new ResponseHeader(jsonGetChild(source, "ResponseHeader"));
    m_Token = (String)jsonGetChild(source, "Token").getValue();
    // The same pattern string is used here for parsing and in toJsonNode for formatting, so the
    // value round-trips; a child value that is not a String makes the cast throw
    // ClassCastException.
    m_Expiration = new TimeDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", (String)jsonGetChild(source, "Expiration").getValue());
    // LiabilityShift is optional; when the child is absent the field keeps its null default, and
    // toJsonNode then leaves it out.
    if(jsonHasChild(source, "LiabilityShift")) {
      // The value is unwrapped by the cast and booleanValue, then boxed back into the Boolean
      // field; a non-Boolean value fails the cast, and a null value throws NullPointerException.
      m_LiabilityShift = ((Boolean)jsonGetChild(source, "LiabilityShift").getValue()).booleanValue();
    }

    m_RedirectRequired = ((Boolean)jsonGetChild(source, "RedirectRequired").getValue()).booleanValue();
    if(jsonHasChild(source, "Redirect")) {
      m_Redirect = new Redirect(jsonGetChild(source, "Redirect"));
    }

  }

  /**
   * @return the m_ResponseHeader
   */
  public ResponseHeader getResponseHeader()
  {
    return m_ResponseHeader;
  }

  /**
   * @param m_ResponseHeader the m_ResponseHeader to set
   */
  public void setResponseHeader(ResponseHeader m_ResponseHeader)
  {
    this.m_ResponseHeader = m_ResponseHeader;
  }

  /**
   * @return the m_Token
   */
  public String getToken()
  {
    return m_Token;
  }

  /**
   * @param m_Token the m_Token to set
   */
  public void setToken(String m_Token)
  {
    this.m_Token = m_Token;
  }

  /**
   * @return the m_Expiration
   */
  public TimeDate getExpiration()
  {
    return m_Expiration;
  }

  /**
   * @param m_Expiration the m_Expiration to set
   */
  public void setExpiration(TimeDate m_Expiration)
  {
    this.m_Expiration = m_Expiration;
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
   * @return the m_RedirectRequired
   */
  public Boolean getRedirectRequired()
  {
    return m_RedirectRequired;
  }

  /**
   * @param m_RedirectRequired the m_RedirectRequired to set
   */
  public void setRedirectRequired(Boolean m_RedirectRequired)
  {
    this.m_RedirectRequired = m_RedirectRequired;
  }

  /**
   * @return the m_Redirect
   */
  public Redirect getRedirect()
  {
    return m_Redirect;
  }

  /**
   * @param m_Redirect the m_Redirect to set
   */
  public void setRedirect(Redirect m_Redirect)
  {
    this.m_Redirect = m_Redirect;
  }

  /** {@inheritDoc} */
  @Override
  public JsonNode toJsonNode()
  {
    JsonNode result = new JsonNode("Response");

    jsonAddChild(result, "ResponseHeader", m_ResponseHeader);
    jsonAddChild(result, "Token", m_Token);
    // Expiration must be set before this is called: format is invoked on it with no null check, so
    // a null field throws NullPointerException here.
    jsonAddChild(result, "Expiration", m_Expiration.format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
    if(m_LiabilityShift != null) {
      jsonAddChild(result, "LiabilityShift", m_LiabilityShift);
    }

    jsonAddChild(result, "RedirectRequired", m_RedirectRequired);
    if(m_Redirect != null) {
      jsonAddChild(result, "Redirect", m_Redirect);
    }

    return result;
  }


  private ResponseHeader m_ResponseHeader = null;
  private String m_Token = null;
  private TimeDate m_Expiration = null;
  private Boolean m_LiabilityShift = null;
  private Boolean m_RedirectRequired = null;
  private Redirect m_Redirect = null;

}
