/*
 * Holds one product of the product list reply. Jackson XML fills the four annotated fields from
 * child elements of the same names, and the getters expose them read-only.
 */
package si.quasara.eracuni.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.math.BigDecimal;

/**
 * Unknown product elements are skipped, like those of Partner.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {

    @JacksonXmlProperty(localName = "productCode")
    private String productCode;

    @JacksonXmlProperty(localName = "name")
    private String name;

    @JacksonXmlProperty(localName = "unit")
    private String unit;

    /**
     * Parsed as BigDecimal, so the price keeps its exact decimal value and scale; 2.40 stays 2.40
     * instead of becoming a binary double.
     */
    @JacksonXmlProperty(localName = "price")
    private BigDecimal price;

    public String getProductCode() {
        return productCode;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
