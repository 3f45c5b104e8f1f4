package si.quasara.blagajna.common.util.export.normasoft;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON document of products to import: the list of products under "products". Jackson reads and
 * writes the field directly and ignores getters and setters.
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
class Products {

    private List<Product> products = new ArrayList<>();

    List<Product> getProducts() {
        return products;
    }
}
