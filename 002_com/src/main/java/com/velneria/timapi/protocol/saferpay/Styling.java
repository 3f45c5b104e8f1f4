/*
 * Holds optional styling settings: a CSS URL, a content-security flag and a theme name. Every
 * field is optional in both directions. The JSON constructor sets a field only when its child
 * exists, and toJsonNode adds a child only for a field that is not null. So a Styling built with
 * the default constructor is written as an empty node named Styling. Copying assigns each field
 * directly, because Strings and Booleans are immutable.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

public class Styling extends SaferpayContainer
{

  /** Default constructor */
  public Styling()
  {
  }

  /** Copy constructor */
  public Styling(Styling source)
  {
    super(source);

    m_CssUrl = source.m_CssUrl;
    m_ContentSecurityEnabled = source.m_ContentSecurityEnabled;
    m_Theme = source.m_Theme;
  }

  /** Constructor using JSON node */
  public Styling(JsonNode source)
  {
    if(jsonHasChild(source, "CssUrl")) {
      m_CssUrl = (String)jsonGetChild(source, "CssUrl").getValue();
    }

    if(jsonHasChild(source, "ContentSecurityEnabled")) {
      // The Boolean value is unwrapped and then boxed again; if the child is present but its value
      // is not a Boolean, the cast throws ClassCastException.
      m_ContentSecurityEnabled = ((Boolean)jsonGetChild(source, "ContentSecurityEnabled").getValue()).booleanValue();
    }

    if(jsonHasChild(source, "Theme")) {
      m_Theme = (String)jsonGetChild(source, "Theme").getValue();
    }

  }

  /**
   * @return the m_CssUrl
   */
  public String getCssUrl()
  {
    return m_CssUrl;
  }

  /**
   * @param m_CssUrl the m_CssUrl to set
   */
  public void setCssUrl(String m_CssUrl)
  {
    this.m_CssUrl = m_CssUrl;
  }

  /**
   * @return the m_ContentSecurityEnabled
   */
  public Boolean getContentSecurityEnabled()
  {
    return m_ContentSecurityEnabled;
  }

  /**
   * @param m_ContentSecurityEnabled the m_ContentSecurityEnabled to set
   */
  public void setContentSecurityEnabled(Boolean m_ContentSecurityEnabled)
  {
    this.m_ContentSecurityEnabled = m_ContentSecurityEnabled;
  }

  /**
   * @return the m_Theme
   */
  public String getTheme()
  {
    return m_Theme;
  }

  /**
   * @param m_Theme the m_Theme to set
   */
  public void setTheme(String m_Theme)
  {
    this.m_Theme = m_Theme;
  }

  /** {@inheritDoc} */
  @Override
  public JsonNode toJsonNode()
  {
    JsonNode result = new JsonNode("Styling");

    if(m_CssUrl != null) {
      jsonAddChild(result, "CssUrl", m_CssUrl);
    }

    // A null flag means the setting was never given, which is not the same as false, so it is left
    // out rather than written.
    if(m_ContentSecurityEnabled != null) {
      jsonAddChild(result, "ContentSecurityEnabled", m_ContentSecurityEnabled);
    }

    if(m_Theme != null) {
      jsonAddChild(result, "Theme", m_Theme);
    }

    return result;
  }


  private String m_CssUrl = null;
  private Boolean m_ContentSecurityEnabled = null;
  private String m_Theme = null;

}
