/*
 * Calls the invoicing web API through a RESTEasy proxy of ERacuniApi; the Jackson XML provider
 * writes and reads the bodies as XML. The constructor hashes the password once into a RequestLogin
 * that the client keeps for its whole life. Each list call wraps that login and a method name in a
 * Request and returns the list taken from the reply.
 */
package si.quasara.eracuni;

import com.fasterxml.jackson.jaxrs.xml.JacksonXMLProvider;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;

import si.quasara.eracuni.dto.Partner;
import si.quasara.eracuni.dto.Product;
import si.quasara.eracuni.dto.Request;
import si.quasara.eracuni.dto.RequestLogin;
import si.quasara.eracuni.dto.RequestMethod;
import si.quasara.eracuni.service.ERacuniApi;

/**
 * Client of the eRačuni web API. Every request logs in with the user name, the MD5 of the password
 * and the API token.
 */
public class ERacuniClient {

    /**
     * Root used by the three-argument constructor; the tests pass their own local root through the
     * four-argument one.
     */
    public static final String BASE_URL = "https://e-racuni.com/";

    private final ERacuniApi api;
    private final RequestLogin login;

    public ERacuniClient(String username, String password, String token) {
        this(BASE_URL, username, password, token);
    }

    public ERacuniClient(String baseUrl, String username, String password, String token) {
        // The plain password is not kept; only its MD5 hex digest goes into the login, and the
        // test finds it in the md5pass attribute.
        this.login = new RequestLogin(username, DigestUtils.md5Hex(password), token);
        this.api = new ResteasyClientBuilderImpl()
                .register(new JacksonXMLProvider())
                .build()
                .target(baseUrl)
                .proxy(ERacuniApi.class);
    }

    public List<Partner> getPartners() {
        // The method name picks the API operation; PartnerList is the name the test expects in the
        // sent body.
        return api.getPartners(new Request(login, new RequestMethod("PartnerList"))).getPartners();
    }

    public List<Product> getProducts() {
        return api.getProducts(new Request(login, new RequestMethod("ProductList"))).getProducts();
    }
}
