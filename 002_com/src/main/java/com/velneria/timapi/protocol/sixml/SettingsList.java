package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * a container for n Settings.
 */
public class SettingsList extends SixmlContainer
{
  /**
   * Standard constructor.
   */
  public SettingsList()
  {
  }

  /**
   * Copy constructor.
   * 
   * @param other Source object
   */
  public SettingsList(SettingsList other)
  {
    super(other);

    // Each entry is deep-copied in order. Null entries are kept as null at the same positions.
    for (Setting item : other.m_Setting)
      m_Setting.add(item != null ? new Setting(item) : null);
  }

  /**
   * XML constructor.
   * 
   * @param xmlNode XML structure
   */
  public SettingsList(XmlNode xmlNode)
  {
    // Parse XML
    for (XmlNode xmlItem : xmlGetChildren(xmlNode, "sixml:Setting"))
      m_Setting.add(new Setting(xmlItem));
  }

  /**
   * Get Setting.
   * 
   * @return Setting - This object is holding the setting information
   */
  public List<Setting> getSetting()
  {
    // Returns the live list, not a copy. Callers add and remove settings through it, since there
    // is no setter.
    return m_Setting;
  }

  private final List<Setting> m_Setting = new ArrayList<>();

  /**
   * Write XML structure.
   * 
   * @return XML structure
   */
  @Override
  public XmlNode toXmlNode()
  {
    XmlNode xmlNode = new XmlNode("sixml:SettingsList");

    // Settings are written in list order. An empty list gives an empty SettingsList element.
    for (Setting item : m_Setting)
      xmlAddChild(xmlNode, "sixml:Setting", item);

    return xmlNode;
  }
}
