/*
 * A JAXB adapter that converts Date to and from text with milliseconds and an ISO offset, using
 * one formatter per adapter instance.
 */
package si.quasara.edavki.bon.service.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateTimeAdapter extends XmlAdapter<String, Date> {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    @Override
    public String marshal(Date v) throws Exception {
        // SimpleDateFormat keeps mutable state, so each use locks the shared instance to keep
        // concurrent calls apart.
        synchronized (dateFormat) {
            return dateFormat.format(v);
        }
    }

    @Override
    public Date unmarshal(String v) throws Exception {
        synchronized (dateFormat) {
            return dateFormat.parse(v);
        }
    }
}
