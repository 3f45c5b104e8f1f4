/*
 * Turns XML text or bytes into an object of the class given at construction, using JAXB over a
 * StAX reader. The String form encodes to UTF-8 and calls the byte form, and checked JAXB and
 * stream errors come back as RuntimeException.
 */
package si.quasara.edavki.bon.utils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlUnmarshaller<T> {

    private Class<T> clazz;

    public XmlUnmarshaller(Class<T> clazz) {
        this.clazz = clazz;
    }

    public T unmarshal(String xmlString) {
        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run; a
            // null string throws NullPointerException here.
            return this.unmarshal(xmlString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public T unmarshal(byte[] xmlBytes) {
        try {
            // Each call builds a fresh JAXBContext for the class; nothing is cached.
            JAXBContext jc = JAXBContext.newInstance(this.clazz);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(xmlBytes));
            return (T)unmarshaller.unmarshal(reader);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }
}
