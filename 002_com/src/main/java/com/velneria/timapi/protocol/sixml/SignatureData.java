package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * The SignatureData object is containing all sign pad relevant information.
 */
public class SignatureData extends SixmlContainer
{
  /**
   * Standard constructor.
   */
  public SignatureData()
  {
  }

  /**
   * Copy constructor.
   * 
   * @param other Source object
   */
  public SignatureData(SignatureData other)
  {
    // Lets the base class copy its own state first.
    super(other);

    // Scalar fields are immutable wrappers and strings, so their references are copied.
    m_ResourceId = other.m_ResourceId;
    m_Timeout = other.m_Timeout;
    m_Theme = other.m_Theme;
    m_ImageFileFormat = other.m_ImageFileFormat;
    m_ImageHeight = other.m_ImageHeight;
    m_ImageWidth = other.m_ImageWidth;
    m_BackgroundColor = other.m_BackgroundColor;
    m_WatermarkColor = other.m_WatermarkColor;
    m_SignatureColor = other.m_SignatureColor;
    m_Language = other.m_Language;
    // Only the watermark list is deep-copied. A null list stays null.
    m_WatermarkItemList = other.m_WatermarkItemList != null ? new WatermarkItemList(other.m_WatermarkItemList) : null;
  }

  /**
   * XML constructor.
   * 
   * @param xmlNode XML structure
   */
  public SignatureData(XmlNode xmlNode)
  {
    // Parse XML
    if (xmlHasAttribute(xmlNode, "ResourceId"))
      m_ResourceId = !xmlGetAttribute(xmlNode, "ResourceId").isEmpty() ? Integer.parseInt(xmlGetAttribute(xmlNode, "ResourceId")) : 0;

    // An empty attribute becomes 0, here and for ResourceId above. ResourceId is parsed as an int,
    // so a value outside the int range throws, while Timeout accepts the full long range.
    if (xmlHasAttribute(xmlNode, "Timeout"))
      m_Timeout = !xmlGetAttribute(xmlNode, "Timeout").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "Timeout")) : 0;

    if (xmlHasAttribute(xmlNode, "Theme"))
      m_Theme = xmlGetAttribute(xmlNode, "Theme");

    if (xmlHasAttribute(xmlNode, "ImageFileFormat"))
      m_ImageFileFormat = xmlGetAttribute(xmlNode, "ImageFileFormat");

    // Height and width follow the same rule: an empty attribute means 0.
    if (xmlHasAttribute(xmlNode, "ImageHeight"))
      m_ImageHeight = !xmlGetAttribute(xmlNode, "ImageHeight").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "ImageHeight")) : 0;

    if (xmlHasAttribute(xmlNode, "ImageWidth"))
      m_ImageWidth = !xmlGetAttribute(xmlNode, "ImageWidth").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "ImageWidth")) : 0;

    // Colors are kept as raw attribute text, with no parsing or checks.
    if (xmlHasAttribute(xmlNode, "BackgroundColor"))
      m_BackgroundColor = xmlGetAttribute(xmlNode, "BackgroundColor");

    if (xmlHasAttribute(xmlNode, "WatermarkColor"))
      m_WatermarkColor = xmlGetAttribute(xmlNode, "WatermarkColor");

    if (xmlHasAttribute(xmlNode, "SignatureColor"))
      m_SignatureColor = xmlGetAttribute(xmlNode, "SignatureColor");

    // Language is a child element rather than an attribute like the other scalar fields, and it is
    // read from the element's text content.
    if (xmlHasChild(xmlNode, "sixml:Language"))
      m_Language = xmlGetChild(xmlNode, "sixml:Language").getTextContent();

    // A missing list leaves the field null rather than an empty list.
    if (xmlHasChild(xmlNode, "sixml:WatermarkItemList"))
      m_WatermarkItemList = new WatermarkItemList(xmlGetChild(xmlNode, "sixml:WatermarkItemList"));
  }

  /**
   * Get ResourceId.
   * 
   * @return ResourceId - The resource ID
   */
  public Integer getResourceId()
  {
    return m_ResourceId;
  }

  /**
   * Set ResourceId.
   * 
   * @param resourceId ResourceId - The resource ID
   */
  public void setResourceId(Integer resourceId)
  {
    m_ResourceId = resourceId;
  }

  /**
   * Held as an Integer, unlike the Long used for the other numeric fields.
   */
  private Integer m_ResourceId = null;

  /**
   * Get Timeout.
   * 
   * @return Timeout - The timeout
   */
  public Long getTimeout()
  {
    return m_Timeout;
  }

  /**
   * Set Timeout.
   * 
   * @param timeout Timeout - The timeout
   */
  public void setTimeout(Long timeout)
  {
    m_Timeout = timeout;
  }

  private Long m_Timeout = null;

  /**
   * Get Theme.
   * 
   * @return Theme - The theme for the signature dialog
   */
  public String getTheme()
  {
    return m_Theme;
  }

  /**
   * Set Theme.
   * 
   * @param theme Theme - The theme for the signature dialog
   */
  public void setTheme(String theme)
  {
    m_Theme = theme;
  }

  private String m_Theme = null;

  /**
   * Get ImageFileFormat.
   * 
   * @return ImageFileFormat - The image file format
   */
  public String getImageFileFormat()
  {
    return m_ImageFileFormat;
  }

  /**
   * Set ImageFileFormat.
   * 
   * @param imageFileFormat ImageFileFormat - The image file format
   */
  public void setImageFileFormat(String imageFileFormat)
  {
    m_ImageFileFormat = imageFileFormat;
  }

  private String m_ImageFileFormat = null;

  /**
   * Get ImageHeight.
   * 
   * @return ImageHeight - The image file height
   */
  public Long getImageHeight()
  {
    return m_ImageHeight;
  }

  /**
   * Set ImageHeight.
   * 
   * @param imageHeight ImageHeight - The image file height
   */
  public void setImageHeight(Long imageHeight)
  {
    m_ImageHeight = imageHeight;
  }

  private Long m_ImageHeight = null;

  /**
   * Get ImageWidth.
   * 
   * @return ImageWidth - The image file width
   */
  public Long getImageWidth()
  {
    return m_ImageWidth;
  }

  /**
   * Set ImageWidth.
   * 
   * @param imageWidth ImageWidth - The image file width
   */
  public void setImageWidth(Long imageWidth)
  {
    m_ImageWidth = imageWidth;
  }

  private Long m_ImageWidth = null;

  /**
   * Get BackgroundColor.
   * 
   * @return BackgroundColor - The background color
   */
  public String getBackgroundColor()
  {
    return m_BackgroundColor;
  }

  /**
   * Set BackgroundColor.
   * 
   * @param backgroundColor BackgroundColor - The background color
   */
  public void setBackgroundColor(String backgroundColor)
  {
    m_BackgroundColor = backgroundColor;
  }

  private String m_BackgroundColor = null;

  /**
   * Get WatermarkColor.
   * 
   * @return WatermarkColor - The watermark color
   */
  public String getWatermarkColor()
  {
    return m_WatermarkColor;
  }

  /**
   * Set WatermarkColor.
   * 
   * @param watermarkColor WatermarkColor - The watermark color
   */
  public void setWatermarkColor(String watermarkColor)
  {
    m_WatermarkColor = watermarkColor;
  }

  private String m_WatermarkColor = null;

  /**
   * Get SignatureColor.
   * 
   * @return SignatureColor - The signature color
   */
  public String getSignatureColor()
  {
    return m_SignatureColor;
  }

  /**
   * Set SignatureColor.
   * 
   * @param signatureColor SignatureColor - The signature color
   */
  public void setSignatureColor(String signatureColor)
  {
    m_SignatureColor = signatureColor;
  }

  private String m_SignatureColor = null;

  /**
   * Get Language.
   * 
   * @return Language - The language
   */
  public String getLanguage()
  {
    return m_Language;
  }

  /**
   * Set Language.
   * 
   * @param language Language - The language
   */
  public void setLanguage(String language)
  {
    m_Language = language;
  }

  private String m_Language = null;

  /**
   * Get WatermarkItemList.
   * 
   * @return WatermarkItemList - This object is a container for n WatermarkItems
   */
  public WatermarkItemList getWatermarkItemList()
  {
    return m_WatermarkItemList;
  }

  /**
   * Set WatermarkItemList.
   * 
   * @param watermarkItemList WatermarkItemList - This object is a container for n WatermarkItems
   */
  public void setWatermarkItemList(WatermarkItemList watermarkItemList)
  {
    // Stored by reference, so later changes to the passed list show up here.
    m_WatermarkItemList = watermarkItemList;
  }

  private WatermarkItemList m_WatermarkItemList = null;

  /**
   * Write XML structure.
   * 
   * @return XML structure
   */
  @Override
  public XmlNode toXmlNode()
  {
    // Unlike the response root, this element does not declare xmlns:sixml itself.
    XmlNode xmlNode = new XmlNode("sixml:SignatureData");

    // Null fields are omitted. Numbers are written in decimal via toString.
    if (m_ResourceId != null)
      xmlSetAttribute(xmlNode, "ResourceId", m_ResourceId.toString());

    if (m_Timeout != null)
      xmlSetAttribute(xmlNode, "Timeout", m_Timeout.toString());

    if (m_Theme != null)
      xmlSetAttribute(xmlNode, "Theme", m_Theme);

    if (m_ImageFileFormat != null)
      xmlSetAttribute(xmlNode, "ImageFileFormat", m_ImageFileFormat);

    if (m_ImageHeight != null)
      xmlSetAttribute(xmlNode, "ImageHeight", m_ImageHeight.toString());

    if (m_ImageWidth != null)
      xmlSetAttribute(xmlNode, "ImageWidth", m_ImageWidth.toString());

    if (m_BackgroundColor != null)
      xmlSetAttribute(xmlNode, "BackgroundColor", m_BackgroundColor);

    if (m_WatermarkColor != null)
      xmlSetAttribute(xmlNode, "WatermarkColor", m_WatermarkColor);

    if (m_SignatureColor != null)
      xmlSetAttribute(xmlNode, "SignatureColor", m_SignatureColor);

    // Written as a child element to match how the XML constructor reads it.
    if (m_Language != null)
      xmlAddChild(xmlNode, "sixml:Language", m_Language);

    if (m_WatermarkItemList != null)
      xmlAddChild(xmlNode, "sixml:WatermarkItemList", m_WatermarkItemList);

    return xmlNode;
  }
}
