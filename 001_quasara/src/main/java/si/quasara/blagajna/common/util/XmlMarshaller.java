/*
 * Marshals any object with a fresh JAXBContext built from the object's runtime class, so a
 * subclass is written with its own annotations. The output is indented, and a JAXBException comes
 * back unchecked with the class name.
 */
package si.quasara.blagajna.common.util;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Turns a JAXB-annotated object into UTF-8 XML text.
 */
public class XmlMarshaller<T> {

    public String marshal(T object) {
        try {
            // A null object fails with NullPointerException at getClass, before any JAXB work.
            Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
            // Since the output is a String, this only names UTF-8 in the XML declaration; turning
            // the text into bytes is left to the caller.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            StringWriter writer = new StringWriter();
            marshaller.marshal(object, writer);
            return writer.toString();
        } catch (JAXBException ex) {
            throw new RuntimeException("Cannot marshal " + object.getClass().getName(), ex);
        }
    }
}
