package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * This object is holding the screenshot information.
 */
public class ScreenshotInformation extends SixmlContainer
{
  /**
   * Standard constructor.
   */
  public ScreenshotInformation()
  {
  }

  /**
   * Copy constructor.
   * 
   * @param other Source object
   */
  public ScreenshotInformation(ScreenshotInformation other)
  {
    // Lets the base class copy its own state first.
    super(other);

    // The byte array is shared, not cloned, so writing into it through either object affects both.
    m_value = other.m_value;
    m_ImageFileFormat = other.m_ImageFileFormat;
    m_ImageWidth = other.m_ImageWidth;
    m_ImageHeight = other.m_ImageHeight;
  }

  /**
   * XML constructor.
   * 
   * @param xmlNode XML structure
   */
  public ScreenshotInformation(XmlNode xmlNode)
  {
    // Parse XML
    m_value = ConversionHelper.hexStringToByte(xmlNode.getTextContent());

    if (xmlHasAttribute(xmlNode, "ImageFileFormat"))
      m_ImageFileFormat = xmlGetAttribute(xmlNode, "ImageFileFormat");

    // An empty attribute becomes 0. Non-numeric text makes Long.parseLong throw.
    if (xmlHasAttribute(xmlNode, "ImageWidth"))
      m_ImageWidth = !xmlGetAttribute(xmlNode, "ImageWidth").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "ImageWidth")) : 0;

    if (xmlHasAttribute(xmlNode, "ImageHeight"))
      m_ImageHeight = !xmlGetAttribute(xmlNode, "ImageHeight").isEmpty() ? Long.parseLong(xmlGetAttribute(xmlNode, "ImageHeight")) : 0;
  }

  /**
   * Get value.
   * 
   * @return value - Screenshot binary data in Ascii-Hex coding (format: "hex")
   */
  public byte[] getValue()
  {
    return m_value;
  }

  /**
   * Set value.
   * 
   * @param value value - Screenshot binary data in Ascii-Hex coding (format: "hex")
   */
  public void setValue(byte[] value)
  {
    m_value = value;
  }

  /**
   * Starts as an empty array rather than null, so toXmlNode always has bytes to encode.
   */
  private byte[] m_value = new byte[0];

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
   * Get ImageWidth.
   * 
   * @return ImageWidth - Screenshot image width
   */
  public Long getImageWidth()
  {
    return m_ImageWidth;
  }

  /**
   * Set ImageWidth.
   * 
   * @param imageWidth ImageWidth - Screenshot image width
   */
  public void setImageWidth(Long imageWidth)
  {
    m_ImageWidth = imageWidth;
  }

  private Long m_ImageWidth = null;

  /**
   * Get ImageHeight.
   * 
   * @return ImageHeight - Screenshot image height
   */
  public Long getImageHeight()
  {
    return m_ImageHeight;
  }

  /**
   * Set ImageHeight.
   * 
   * @param imageHeight ImageHeight - Screenshot image height
   */
  public void setImageHeight(Long imageHeight)
  {
    m_ImageHeight = imageHeight;
  }

  private Long m_ImageHeight = null;

  /**
   * Write XML structure.
   * 
   * @return XML structure
   */
  @Override
  public XmlNode toXmlNode()
  {
    XmlNode xmlNode = new XmlNode("sixml:ScreenshotInformation");
    // The data is always written as text, even when empty, using the hex encoding that the XML
    // constructor decodes.
    xmlNode.setTextContent(ConversionHelper.byteToHexString(m_value));

    if (m_ImageFileFormat != null)
      xmlSetAttribute(xmlNode, "ImageFileFormat", m_ImageFileFormat);

    // Width and height are written only when set. Null omits them, while 0 is written.
    if (m_ImageWidth != null)
      xmlSetAttribute(xmlNode, "ImageWidth", m_ImageWidth.toString());

    if (m_ImageHeight != null)
      xmlSetAttribute(xmlNode, "ImageHeight", m_ImageHeight.toString());

    return xmlNode;
  }
}
