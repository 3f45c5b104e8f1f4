/*
 * Turns any JAXB-annotated object into an indented UTF-8 XML string.
 */
package si.quasara.edavki.bon.utils;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Counterpart of XmlUnmarshaller: writes a JAXB-annotated object as formatted UTF-8 XML text.
 */
public class XmlMarshaller<T> {

    public String marshal(T object) {
        try {
            // The context is built from the object's runtime class on each call. A null object
            // therefore throws NullPointerException here, and every call creates a new context.
            JAXBContext jc = JAXBContext.newInstance(object.getClass());
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            marshaller.marshal(object, writer);
            return writer.toString();
        } catch (JAXBException e) {
            // JAXB failures are rethrown unchecked with the original as cause, so callers need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }
}
