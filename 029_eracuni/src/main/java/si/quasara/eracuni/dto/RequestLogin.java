/*
 * Carries the credential values written as username, md5pass and token attributes on the login
 * element. They are set once in the constructor and have no setters.
 */
package si.quasara.eracuni.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class RequestLogin {

    @JacksonXmlProperty(localName = "username", isAttribute = true)
    private String username;

    @JacksonXmlProperty(localName = "md5pass", isAttribute = true)
    private String md5pass;

    @JacksonXmlProperty(localName = "token", isAttribute = true)
    private String token;

    public RequestLogin(String username, String md5pass, String token) {
        this.username = username;
        this.md5pass = md5pass;
        this.token = token;
    }

}
