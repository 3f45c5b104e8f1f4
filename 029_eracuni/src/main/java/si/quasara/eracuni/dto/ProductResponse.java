/*
 * Reads a product-listing response: the status attribute comes from Response, and each unwrapped
 * Product element directly under the root becomes one list entry.
 */
package si.quasara.eracuni.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class ProductResponse extends Response {

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "Product")
    private List<Product> products;

    public List<Product> getProducts() {
        return products;
    }

}
