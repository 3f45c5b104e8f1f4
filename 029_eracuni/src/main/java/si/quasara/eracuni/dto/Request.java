/*
 * Builds the outgoing XML envelope, a request root holding a login element and a method element.
 * It can be created with login only and given its method later through setMethod.
 */
package si.quasara.eracuni.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "request")
public class Request {

    @JacksonXmlProperty(localName = "login")
    private RequestLogin login;

    @JacksonXmlProperty(localName = "method")
    private RequestMethod method;

    /**
     * The method field stays null until setMethod is called or the two-argument constructor is
     * used.
     */
    public Request(RequestLogin login) {
        this.login = login;
    }

    /**
     * Delegates to the login-only constructor, then sets the method.
     */
    public Request(RequestLogin login, RequestMethod method) {
        this(login);
        this.method = method;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

}
