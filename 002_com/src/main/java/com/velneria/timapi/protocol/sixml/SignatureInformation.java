/*
 * Holds a binary signature with optional image and reason details, and converts it to and from a
 * sixml:SignatureInformation XML element. The signature bytes travel as hex text in the element
 * body. Image file format, width, height and reason are attributes that are read only when present
 * and written only when non-null. The empty, copy and XML constructors each give a separate
 * object, except that the copy constructor shares the byte array.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

public class SignatureInformation extends SixmlContainer {

    public SignatureInformation() {
        super();
    }   

    public SignatureInformation(final SignatureInformation input) {
        super(input);
        // The array reference is shared with the source, so later changes to its bytes show in
        // both objects; setValue replaces the reference instead.
        m_value = input.m_value;
        m_ImageFileFormat = input.m_ImageFileFormat; 
        m_ImageWidth = input.m_ImageWidth; 
        m_ImageHeight = input.m_ImageHeight; 
        m_Reason = input.m_Reason; 
    }   

    public SignatureInformation(final XmlNode node) {
        super();
        m_value = ConversionHelper.hexStringToByte( node.getTextContent() );
        if ( xmlHasAttribute(node, "ImageFileFormat" )) {
            m_ImageFileFormat = xmlGetAttribute(node, "ImageFileFormat" );
        }
        if ( xmlHasAttribute(node, "ImageWidth" )) {
            // An empty attribute becomes 0 and is later written back as "0", so ImageWidth=""
            // yields 0 while ImageWidth="320" yields 320. Non-numeric or out-of-range text makes
            // Long.parseLong throw NumberFormatException.
            m_ImageWidth = xmlGetAttribute(node, "ImageWidth" ).isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "ImageWidth" ));
        }
        if ( xmlHasAttribute(node, "ImageHeight" )) {
            m_ImageHeight = xmlGetAttribute(node, "ImageHeight" ).isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "ImageHeight" ));
        }
        if ( xmlHasAttribute(node, "Reason" )) {
            m_Reason = xmlGetAttribute(node, "Reason" );
        }
    }

    public byte[] getValue() {
        return m_value;
    }

    public void setValue(final byte[] value) {
        this.m_value = value;
    }


    public String getImageFileFormat() {
        return m_ImageFileFormat;
    }

    public void setImageFileFormat(final String value) {
        this.m_ImageFileFormat = value;
    }


    public Long getImageWidth() {
        return m_ImageWidth;
    }

    public void setImageWidth(final Long value) {
        this.m_ImageWidth = value;
    }


    public Long getImageHeight() {
        return m_ImageHeight;
    }

    public void setImageHeight(final Long value) {
        this.m_ImageHeight = value;
    }


    public String getReason() {
        return m_Reason;
    }

    public void setReason(final String value) {
        this.m_Reason = value;
    }


    private byte[] m_value = new byte[0]; 
    /**
     * Null marks an attribute that was absent or never set, and toXmlNode leaves it off.
     */
    private String m_ImageFileFormat = null;
    private Long m_ImageWidth = null;
    private Long m_ImageHeight = null;
    private String m_Reason = null;

    public XmlNode toXmlNode()
    {
        XmlNode node = new XmlNode( "sixml:SignatureInformation");
        node.setTextContent( ConversionHelper.byteToHexString( m_value ));
        if (null != m_ImageFileFormat) {
            xmlSetAttribute(node, "ImageFileFormat", m_ImageFileFormat);
        }
        if (null != m_ImageWidth) {
            xmlSetAttribute(node, "ImageWidth", m_ImageWidth.toString());
        }
        if (null != m_ImageHeight) {
            xmlSetAttribute(node, "ImageHeight", m_ImageHeight.toString());
        }
        if (null != m_Reason) {
            xmlSetAttribute(node, "Reason", m_Reason);
        }
        return node;
    }

}
