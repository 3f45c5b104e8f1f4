/*
 * Request body for the Post operation. It holds one required statement string, which JAXB writes
 * as the only child element of the Post root element and reads back through the field.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"statement"})
@XmlRootElement(name = "Post")
public class Post {
    @XmlElement(required = true)
    protected String statement;

    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }
}
