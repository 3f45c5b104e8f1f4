package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * This object is holding the setting information.
 */
public class Setting extends SixmlContainer
{
  /**
   * Standard constructor.
   */
  public Setting()
  {
  }

  /**
   * Copy constructor.
   * 
   * @param other Source object
   */
  public Setting(Setting other)
  {
    super(other);

    // Both fields are immutable strings, so copying the references is enough.
    m_value = other.m_value;
    m_SettingType = other.m_SettingType;
  }

  /**
   * XML constructor.
   * 
   * @param xmlNode XML structure
   */
  public Setting(XmlNode xmlNode)
  {
    // Parse XML
    m_value = xmlNode.getTextContent();

    // The value was already taken from the element text. The type stays null when the attribute is
    // missing.
    if (xmlHasAttribute(xmlNode, "SettingType"))
      m_SettingType = xmlGetAttribute(xmlNode, "SettingType");
  }

  /**
   * Get value.
   * 
   * @return value - Actual value of the setting
   */
  public String getValue()
  {
    return m_value;
  }

  /**
   * Set value.
   * 
   * @param value value - Actual value of the setting
   */
  public void setValue(String value)
  {
    m_value = value;
  }

  /**
   * Defaults to an empty string, so an unset value is written as an empty element rather than
   * omitted.
   */
  private String m_value = "";

  /**
   * Get SettingType.
   * 
   * @return SettingType - Value type of the setting
   */
  public String getSettingType()
  {
    return m_SettingType;
  }

  /**
   * Set SettingType.
   * 
   * @param settingType SettingType - Value type of the setting
   */
  public void setSettingType(String settingType)
  {
    m_SettingType = settingType;
  }

  private String m_SettingType = null;

  /**
   * Write XML structure.
   * 
   * @return XML structure
   */
  @Override
  public XmlNode toXmlNode()
  {
    XmlNode xmlNode = new XmlNode("sixml:Setting");
    // The value is always written, unlike SettingType, which is omitted when null.
    xmlNode.setTextContent(m_value);

    if (m_SettingType != null)
      xmlSetAttribute(xmlNode, "SettingType", m_SettingType);

    return xmlNode;
  }
}
